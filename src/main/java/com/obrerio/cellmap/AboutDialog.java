/*
 * Shows a modal about box: it inflates the about layout, adds a small version line under the app
 * name, fills the licence text from a raw resource, and wraps the view in an AlertDialog with a
 * single OK button that just closes it.
 */
package com.obrerio.cellmap;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class AboutDialog extends DialogFragment {
	public static AboutDialog newInstance() {
		return new AboutDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LayoutInflater layoutInflater = getActivity()
				.getLayoutInflater();
		// The parent is null because the AlertDialog, not a container, becomes the view's owner
		// through setView.
		View theView = layoutInflater.inflate(R.layout.about, null);
		TextView name = (TextView) theView.findViewById(R.id.name);
		TextView eula = (TextView) theView.findViewById(R.id.eula);
		// Html.fromHtml turns the markup into styled text, so the version shows on its own line in
		// a smaller size after the existing name text.
		name.append(Html.fromHtml("<br/><small>v1.7.2</small>"));
		eula.setText(AppUtils.readRawResource(getContext(), R.raw.eula));
		return new AlertDialog.Builder(getActivity())
				.setView(theView)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
