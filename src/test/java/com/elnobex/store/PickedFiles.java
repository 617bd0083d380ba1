/*
 * Serves device files as content URIs whose path is the file's absolute path, so a file can be
 * read through a ContentResolver. query answers the display name and size of that file, getType
 * guesses a MIME type from its name, and openFile opens it for reading; insert, delete and update
 * all throw.
 */
package com.elnobex.store;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * The phone's documents provider: a picked or shared file is handed to the app as
 * content://phone.files/PATH, which tells its name, size and type and opens it for reading.
 */
public class PickedFiles extends ContentProvider {
    static final String AUTHORITY = "phone.files";

    /**
     * The absolute path goes into the URI path unchanged, so file() turns the URI back into the
     * same File.
     */
    static Uri uri(File f) { return new Uri.Builder().scheme("content").authority(AUTHORITY).path(f.getAbsolutePath()).build(); }

    private static File file(Uri u) { return new File(u.getPath()); }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
        File f = file(u);
        // With no projection the single row carries the name, then the size; any other requested
        // column gets null.
        if (proj == null) proj = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[proj.length];
        for (int i = 0; i < proj.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(proj[i]) ? f.getName() : OpenableColumns.SIZE.equals(proj[i]) ? f.length() : null;
        MatrixCursor c = new MatrixCursor(proj);
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri u) {
        String t = URLConnection.guessContentTypeFromName(file(u).getName());
        // A name with no recognised extension falls back to the generic binary type.
        return t != null ? t : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // The file opens read-only whatever mode is asked for; a missing file surfaces as
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
