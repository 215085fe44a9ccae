/*
 * Callback that the file browser's OK button calls on the hosting activity.
 */
package com.obrerio.filebrowser;

import java.io.File;

/**
 * Implemented by the activity that hosts a FileBrowserDialog; told the chosen file on OK.
 */
public interface ExportListener {
    void onFileSelected(File file, ExportType type, String extension);
}
