/*
 * Builds a folder-browsing dialog that yields a file name. onCreateDialog reads the start folder,
 * default name, format and title from the arguments, binds an adapter to the shared entries list
 * and calls showFolder. Each tap on a list entry either climbs to the parent or descends into the
 * named subfolder, and every move rebuilds entries through showFolder. On OK, selectFile completes
 * the name with the format's extension, creates the current folder and passes the file to the
 * activity. That activity must implement ExportListener, or the cast in selectFile fails.
 */
package com.obrerio.filebrowser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrerio.cellmap.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user pick a folder and a file name; OK hands the file, the type and the extension to
 * the hosting activity as an ExportListener.
 */
public class FileBrowserDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * The folder now shown, replaced by every showFolder call; OK always uses the last folder
     * browsed to, not the start folder.
     */
    private File folder;
    private String format;
    /**
     * The adapter's backing list, cleared and refilled in place by showFolder; the adapter only
     * redraws after notifyDataSetChanged.
     */
    private final List<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView folderView;
    private EditText nameView;

    public static FileBrowserDialog newInstance(String fileName, String directory, String format,
                                                ExportType type, String title) {
        FileBrowserDialog dialog = new FileBrowserDialog();
        Bundle args = new Bundle();
        args.putString("file", fileName);
        args.putString("dir", directory);
        args.putString("format", format);
        args.putSerializable("type", type);
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        format = getArguments().getString("format");
        String title = getArguments().getString("title");
        folder = new File(getArguments().getString("dir"));

        View theView = getActivity().getLayoutInflater().inflate(R.layout.file_browser, null);
        folderView = (TextView) theView.findViewById(R.id.folder);
        nameView = (EditText) theView.findViewById(R.id.fileName);
        nameView.setText(getArguments().getString("file"));
        ListView list = (ListView) theView.findViewById(R.id.folders);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, entries);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Must come after folderView and adapter are assigned, because showFolder writes to both.
        showFolder(folder);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title != null ? title : getString(R.string.fb_title))
                .setView(theView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectFile();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String entry = entries.get(position);
        // The up entry is recognised by its display text; showFolder adds it only when the current
        // folder has a parent.
        if (entry.equals(getString(R.string.fb_up))) {
            showFolder(folder.getParentFile());
        } else {
            showFolder(new File(folder, entry));
        }
    }

    private void showFolder(File dir) {
        folder = dir;
        folderView.setText(dir.getAbsolutePath());
        entries.clear();
        // listFiles returns null for a missing or unreadable folder; the list is then left with
        // only the up entry, if there is one.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file.getName());
                }
            }
        }
        // Sort the folder names first and insert the up entry afterwards, so it always sits at
        // position 0 above the sorted names.
        Collections.sort(entries);
        if (dir.getParentFile() != null) {
            entries.add(0, getString(R.string.fb_up));
        }
        adapter.notifyDataSetChanged();
    }

    private void selectFile() {
        // Example: format "csv" gives ".csv"; a typed "cells" becomes "cells.csv", while
        // "cells.csv" is left unchanged.
        String extension = "." + format;
        String name = nameView.getText().toString();
        if (!name.endsWith(extension)) {
            name = name + extension;
        }
        // Creates the folder and any missing parents before the activity writes into it; the
        // boolean result is ignored, so an existing folder is no problem.
        folder.mkdirs();
        ((ExportListener) getActivity()).onFileSelected(new File(folder, name),
                (ExportType) getArguments().getSerializable("type"), extension);
    }
}
