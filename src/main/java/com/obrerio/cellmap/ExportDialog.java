/*
 * Lets the user choose an export format from a spinner and, on OK, opens a FileBrowserDialog in
 * export mode with the file name, directory and the chosen extension. The spinner listener records
 * the chosen position, and exportFile maps that position to an extension.
 */
package com.obrerio.cellmap;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.obrerio.filebrowser.ExportType;
import com.obrerio.filebrowser.FileBrowserDialog;

public class ExportDialog extends DialogFragment implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Spinner position of the chosen format; 0 until the listener reports a selection.
	 */
	private int exportFormat = 0;
	private String directory;
	private String fileName;

	public static ExportDialog newInstance(String fileName, String directory) {
		ExportDialog dialog = new ExportDialog();
		Bundle args = new Bundle();
		args.putString("file", fileName);
		args.putString("dir", directory);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both values are read from the arguments set in newInstance, so they survive fragment
		// recreation.
		fileName = getArguments().getString("file");
		directory = getArguments().getString("dir");

		final LayoutInflater layoutInflater = getActivity()
				.getLayoutInflater();
		View theView = layoutInflater.inflate(R.layout.export, null);
		Spinner exportSpinner = (Spinner) theView
				.findViewById(R.id.spinner_export);
		// The spinner reports its first selection once laid out, which sets exportFormat to the
		// position shown.
		exportSpinner.setOnItemSelectedListener(this);

		return new AlertDialog.Builder(getActivity())
				.setView(theView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exportFile();
					}
				})
				.create();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		exportFormat = pos;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void exportFile() {
		String format;
		// Position 0 gives "csv", 1 gives "kml" and any other position "txt".
		switch (exportFormat) {
		case 0:
			format = "csv";
			break;
		case 1:
			format = "kml";
			break;
		default:
			format = "txt";
			break;
		}

		FileBrowserDialog explorerDialog = FileBrowserDialog.newInstance(fileName, directory, format,
				ExportType.EXPORT, null);
		// The file browser is shown through the same fragment manager as a new dialog once this
		// one is closing on OK.
		explorerDialog.show(getFragmentManager(), "filebrowser");
	}
}
