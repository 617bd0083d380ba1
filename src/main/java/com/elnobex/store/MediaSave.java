package com.elnobex.store;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Downloads a posted photo/video/audio (or any file) and saves it under its
 * original filename into the matching public collection (Pictures, Movies,
 * Music or Downloads, in a "Elnobex" folder), or into the app's own
 * downloads folder before API 29.
 */
public final class MediaSave {

    private MediaSave() {}

    /** Last path segment of a URL (strips any "?query"). */
    private static String lastSegment(String u) {
        String s = u;
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /**
     * Download {@code path} and save it under a friendly name.
     *
     * @param path      location of the file to download
     * @param suggested optional desired name (may be null -- falls back to
     *                  the original filename; ".bin" is added when no
     *                  extension is known)
     */
    public static void save(final MainActivity activity, final String path, String suggested) {
        // An empty path means there is nothing to fetch, so no toast is shown and no background
        // job starts.
        if (path == null || path.length() == 0) return;

        String orig = lastSegment(path);
        // The extension keeps its dot and comes from the last dot only, so "a.tar.gz" gives ".gz".
        // It is empty when the segment has no dot.
        String origExt = orig.lastIndexOf('.') >= 0 ? orig.substring(orig.lastIndexOf('.')) : "";
        // The literal text "null" counts as no suggestion.
        String name = (suggested == null || suggested.length() == 0 || "null".equals(suggested))
                ? orig : suggested;

        // The match ignores case, so "Photo.JPG" is not given a second ".jpg". A suggested
        // "Invoice" for "x.pdf" becomes "Invoice.pdf".
        if (origExt.length() > 0
                && !name.toLowerCase(Locale.US).endsWith(origExt.toLowerCase(Locale.US))) {
            name += origExt;
        } else if (origExt.length() == 0 && name.indexOf('.') < 0) {
            name += ".bin";
        }

        final String finalName = FwdProvider.safe(name);
        activity.toast("⏳ جارٍ التحميل…");

        Bg.go(activity, new Bg.Job<String>() {
            @Override public String run() throws Exception {
                // The temp copy shares the final name with a "dl_" prefix. The finally block
                // removes it whether copyOut returns or throws.
                File tmp = new File(FwdProvider.dir(activity), "dl_" + finalName);
                Net.download(path, tmp);
                try {
                    return copyOut(activity, tmp, finalName);
                } finally {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }
            }
        }, new Bg.Ok<String>() {
            @Override public void ok(String folder) {
                activity.toast("✅ تم الحفظ في " + folder);
            }
        }, new Bg.Fail() {
            @Override public void fail(String m) { activity.toast("⚠ تعذر التحميل"); }
        });
    }

    /** Copies the downloaded file into storage; returns the folder name shown to the user. */
    private static String copyOut(MainActivity activity, File tmp, String name) throws Exception {
        // The extension is taken without its dot and in lower case, for MimeTypeMap. "Clip.MP4"
        // gives "mp4", which gives "video/mp4".
        String ext = name.lastIndexOf('.') >= 0
                ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) mime = "application/octet-stream";

        boolean isImage = mime.startsWith("image/");
        boolean isVideo = mime.startsWith("video/");
        boolean isAudio = mime.startsWith("audio/");
        // This label is what the success toast shows. The branch for API levels below 29 replaces
        // it.
        String shownTo = isImage ? "المعرض"
                : isVideo ? "الفيديوهات"
                : isAudio ? "الموسيقى" : "التنزيلات";

        InputStream in = new FileInputStream(tmp);
        OutputStream out = null;
        Uri dest = null;
        boolean ok = false;
        try {
            // From API 29 the file goes through MediaStore with RELATIVE_PATH, a column that only
            // exists from API 29. Example target: "Pictures/Elnobex".
            if (Build.VERSION.SDK_INT >= 29) {
                Uri collection;
                String rel;
                if (isImage) { collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; rel = Environment.DIRECTORY_PICTURES; }
                else if (isVideo) { collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; rel = Environment.DIRECTORY_MOVIES; }
                else if (isAudio) { collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; rel = Environment.DIRECTORY_MUSIC; }
                else { collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI; rel = Environment.DIRECTORY_DOWNLOADS; }
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel + "/Elnobex");
                dest = activity.getContentResolver().insert(collection, cv);
                // A null row becomes an exception, so Bg reports a failure instead of a false
                // success.
                if (dest == null) throw new IOException("insert");
                out = activity.getContentResolver().openOutputStream(dest);
            } else {
                File dst = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // getExternalFilesDir returns null when shared storage is unavailable. Internal
                // files are used then.
                if (dst == null) dst = activity.getFilesDir();
                //noinspection ResultOfMethodCallIgnored
                dst.mkdirs();
                out = new FileOutputStream(new File(dst, name));
                shownTo = "مجلد التنزيلات الخاص بالتطبيق";
            }
            // The copy uses a 16 KiB buffer and stops when read returns -1 at end of stream.
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            out.close();
            ok = true;
        } finally {
            in.close();
            try {
                if (out != null) out.close();
            } finally {
                if (!ok && dest != null) activity.getContentResolver().delete(dest, null, null);
            }
        }
        return shownTo;
    }
}
