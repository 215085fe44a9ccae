/*
 * Asks the user to confirm clearing the cached cell locations, showing how many there are; OK
 * calls resetCells on the host activity and Cancel just closes.
 */
package com.obrerio.cellmap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class ClearCacheDialog extends DialogFragment {
	public static ClearCacheDialog newInstance(int cached) {
		ClearCacheDialog dialog = new ClearCacheDialog();
		Bundle args = new Bundle();
		// The count travels in the arguments bundle, so it survives the fragment being recreated.
		args.putInt("count", cached);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int cached = getArguments().getInt("count");
		// The count sits between the two string resources with a space on each side, so 12 gives
		// the clear text, " 12 " and the rest.
		String msg = getString(R.string.clear) + " " + Integer.toString(cached) + " "
				+ getString(R.string.locations_from_the_cache_);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.warning)
				.setIcon(R.drawable.icon)
				.setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// The cast only works when the host activity is an ActivityCellInfo.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ActivityCellInfo) getActivity()).resetCells();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
