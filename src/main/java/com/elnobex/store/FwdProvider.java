/*
 * Exposes files in one cache subfolder through content URIs, with static helpers that callers use
 * to stage a file. dir gives the folder, a helper cleans a file name, and uriFor turns that name
 * into a URI under AUTH. Incoming URIs are mapped back to a file by fileFor, which openFile and
 * query rely on, while getType works from the name's extension alone. insert, delete and update do
 * nothing.
 */
package com.elnobex.store;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/** Serves files staged in the app's cache dir under "fwd/" to other apps via content:// URIs. */
public final class FwdProvider extends ContentProvider {
    /**
     * Authority used by uriFor; it has to match the authority this provider is registered under.
     */
    public static final String AUTH = "com.elnobex.store.fwd";

    /**
     * mkdirs runs on every call, so the folder exists before a caller writes into it.
     */
    public static File dir(Context c) { File d = new File(c.getCacheDir(), "fwd"); d.mkdirs(); return d; }

    public static String safe(String name) {
        // Null or empty names become "file". Each run of path separators, reserved characters or
        // whitespace becomes one underscore, so "a b/c.pdf" becomes "a_b_c.pdf".
        String n = name == null || name.length() == 0 ? "file" : name.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        // Names over 80 characters keep their last 80, so the extension survives; a 100-character
        // name loses its first 20.
        if (n.length() > 80) n = n.substring(n.length() - 80);
        return n;
    }

    public static Uri uriFor(String name) {
        // appendPath encodes the name as a single path segment.
        return new Uri.Builder().scheme("content").authority(AUTH).appendPath(name).build();
    }

    private File fileFor(Uri uri) {
        String seg = uri.getLastPathSegment();
        // Only a plain name is accepted, so the result is always a direct child of the fwd folder.
        // Anything else yields null, which callers report as not found.
        if (seg == null || seg.contains("/") || seg.contains("..")) return null;
        return new File(dir(getContext()), seg);
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileFor(uri);
        if (f == null) throw new FileNotFoundException();
        // Any mode containing w creates the file if needed and truncates it, opened read-write.
        // Other modes need an existing file and open it read-only.
        if (mode != null && mode.contains("w")) return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        if (!f.exists()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        File f = fileFor(uri);
        if (f == null || !f.exists()) return null;
        // With no projection, the row reports the display name and byte size; requested columns
        // other than those two are left null.
        if (proj == null) proj = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor mc = new MatrixCursor(proj);
        Object[] row = new Object[proj.length];
        for (int i = 0; i < proj.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(proj[i])) row[i] = f.length();
        }
        mc.addRow(row);
        return mc;
    }

    @Override public String getType(Uri uri) {
        String seg = uri.getLastPathSegment();
        if (seg != null) {
            int dot = seg.lastIndexOf('.');
            if (dot >= 0) {
                // The extension is lowercased with Locale.US for the MIME lookup, so "x.tar.gz" is
                // looked up as gz. Unknown or missing extensions fall back to
                // application/octet-stream.
                String ext = seg.substring(dot + 1).toLowerCase(Locale.US);
                String t = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (t != null) return t;
            }
        }
        return "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
