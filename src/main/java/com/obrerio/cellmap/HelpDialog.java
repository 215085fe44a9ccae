/*
 * Shows the help text from a raw HTML resource in a scrollable dialog with working links and a
 * single OK button.
 */
package com.obrerio.cellmap;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class HelpDialog extends DialogFragment {
	public static HelpDialog newInstance() {
		return new HelpDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LayoutInflater layoutInflater = getActivity()
				.getLayoutInflater();
		View theView = layoutInflater.inflate(R.layout.help, null);
		TextView text = (TextView) theView.findViewById(R.id.helpText);
		text.setClickable(true);
		// The raw resource is HTML, so fromHtml turns its tags into styled text and link spans.
		text.setText(Html.fromHtml(AppUtils.readRawResource(getContext(),
				R.raw.help_v2)));
		// LinkMovementMethod makes the link spans respond to taps; plain setText alone does not.
		text.setMovementMethod(LinkMovementMethod.getInstance());

		return new AlertDialog.Builder(getActivity())
				.setView(theView)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
