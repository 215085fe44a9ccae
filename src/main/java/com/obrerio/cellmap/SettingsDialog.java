/*
 * Edits the app settings in a dialog: it loads AppSettings, shows each value in a spinner or
 * checkbox, and copies spinner choices into the settings object as they change. Checkbox states
 * are read only when OK is pressed, after which everything is saved; Cancel leaves the stored
 * preferences as they were, since nothing is written before OK.
 */
package com.obrerio.cellmap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

public class SettingsDialog extends DialogFragment implements
		AdapterView.OnItemSelectedListener {
	private Spinner formatSpinner;
	private Spinner unitsSpinner;
	private CheckBox showCachedBox;
	private CheckBox plotPathBox;
	private CheckBox showCompassBox;
	private CheckBox screenOnBox;
	private AppSettings settings;

	public static SettingsDialog newInstance() {
		return new SettingsDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fresh copy is loaded from preferences each time the dialog is created, so an earlier
		// cancelled edit leaves no trace.
		settings = new AppSettings(getContext());

		View theView = getActivity().getLayoutInflater().inflate(R.layout.settings, null);

		formatSpinner = (Spinner) theView.findViewById(R.id.format);
		formatSpinner.setOnItemSelectedListener(this);
		// Format position 1 means hex and 0 decimal; units position 0 means metric and 1 the other
		// units.
		if (settings.hexDisplay) {
			formatSpinner.setSelection(1);
		}

		unitsSpinner = (Spinner) theView.findViewById(R.id.units);
		// The listener is attached before the selection is set, and the spinner reports its
		// initial selection after layout, which writes back the same value just loaded.
		unitsSpinner.setOnItemSelectedListener(this);
		if (!settings.metric) {
			unitsSpinner.setSelection(1);
		}

		showCachedBox = (CheckBox) theView.findViewById(R.id.showCached);
		showCachedBox.setChecked(settings.showCached);

		plotPathBox = (CheckBox) theView.findViewById(R.id.plotPath);
		plotPathBox.setChecked(settings.plotPath);

		showCompassBox = (CheckBox) theView.findViewById(R.id.showCompass);
		showCompassBox.setChecked(settings.showCompass);

		screenOnBox = (CheckBox) theView.findViewById(R.id.screenOn);
		screenOnBox.setChecked(settings.screenOn);

		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.settings))
				.setView(theView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveSettings();
					}
				}).setNegativeButton(R.string.cancel, null).create();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// The reporting spinner is matched by identity, since both share this listener.
		if (parent == formatSpinner) {
			settings.hexDisplay = pos == 1;
		}

		if (parent == unitsSpinner) {
			settings.metric = pos == 0;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void saveSettings() {
		// Only the checkboxes are read here; spinner values are already in settings from
		// onItemSelected.
		settings.showCached = showCachedBox.isChecked();
		settings.plotPath = plotPathBox.isChecked();
		settings.showCompass = showCompassBox.isChecked();
		settings.screenOn = screenOnBox.isChecked();
		// save also sets the stored firstRun flag to false.
		settings.save();
	}
}
