/*
 * Purpose of a chosen file; EXPORT is the only value.
 */
package com.obrerio.filebrowser;

/**
 * What a file chosen in the browser is for.
 */
public enum ExportType {
    EXPORT
}
