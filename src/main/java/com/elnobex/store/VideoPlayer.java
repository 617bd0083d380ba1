/*
 * Shows a video in a fullscreen dialog through one static entry point; the shorter overload calls
 * it with a start of 0 and no callback. Relative URLs are resolved against the backend host, and
 * backend URLs get the session cookie. A spinner shows until the player is prepared, which then
 * seeks to the start offset and plays. Close and download buttons float over the video. On dismiss
 * the position and play state are read before playback stops, then passed to the optional
 * callback.
 */
package com.elnobex.store;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;

/**
 * Fullscreen video player dialog: VideoView + MediaController, a download button
 * (MediaSave), progress-position return, and session-cookie passthrough for
 * videos served by the app's own backend.
 */
public final class VideoPlayer {

    /** Called when the player closes, with the last playback position and play state. */
    public interface Closed {
        /**
         * positionMs is 0 and wasPlaying is false when reading the view threw during dismissal.
         */
        void closed(int positionMs, boolean wasPlaying);
    }

    private VideoPlayer() {}

    public static void show(final MainActivity activity, String videoUrl, final String dlPath) {
        show(activity, videoUrl, dlPath, 0, null);
    }

    public static void show(final MainActivity activity, String videoUrl, final String dlPath,
                            final int startMs, final Closed cb) {
        // Relative streaming paths are resolved against the backend host.
        String resolved = videoUrl;
        // Any URL not starting with "http" (so https is kept too) is prefixed with the backend
        // base. For example, "v/1.mp4" and "/v/1.mp4" both become BASE + "/v/1.mp4".
        if (!resolved.startsWith("http")) {
            resolved = Net.BASE + (resolved.startsWith("/") ? "" : "/") + resolved;
        }
        final String videoUrlFinal = resolved;

        final Dialog dl = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout lay = new FrameLayout(activity);
        lay.setBackgroundColor(Theme.bg(0xFF000000));

        final VideoView vv = new VideoView(activity);
        lay.addView(vv, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        final ProgressBar pb = new ProgressBar(activity);
        lay.addView(pb, new FrameLayout.LayoutParams(UI.dp(activity, 40), UI.dp(activity, 40), Gravity.CENTER));

        MediaController mc = new MediaController(activity);
        mc.setAnchorView(vv);
        vv.setMediaController(mc);

        // Requests to the backend host carry the session cookie.
        HashMap<String, String> headers = new HashMap<String, String>();
        // The cookie is added only when Net.own accepts the URL, so other hosts never receive it.
        // An empty cookie adds no header, and the map is passed even when empty.
        if (Net.own(videoUrlFinal)) {
            String cookie = Me.cookieHeader();
            if (cookie.length() > 0) headers.put("Cookie", cookie);
        }
        vv.setVideoURI(Uri.parse(videoUrlFinal), headers);
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                pb.setVisibility(View.GONE);
                // Seeks only for a positive offset, then starts, so a start of 0 plays from the
                // beginning.
                if (startMs > 0) vv.seekTo(startMs);
                vv.start();
            }
        });
        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                pb.setVisibility(View.GONE);
                activity.toast("⚠ تعذر تشغيل الفيديو، يمكنك تحميله");
                // Returning true marks the error as handled, so VideoView shows none of its own
                // error UI. The dialog stays open so the download button can still be used.
                return true;
            }
        });

        // Close button.
        TextView closeBtn = UI.text(activity, "✕", 20, 0xFFFFFFFF, false);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setBackground(UI.oval(0x55000000));
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                UI.dp(activity, 44), UI.dp(activity, 44), Gravity.TOP | Gravity.RIGHT);
        clp.topMargin = UI.dp(activity, 18); clp.rightMargin = UI.dp(activity, 18);
        lay.addView(closeBtn, clp);
        closeBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { dl.dismiss(); }
        });
        // Download button.
        FrameLayout dlBtn = new FrameLayout(activity);
        dlBtn.setBackground(UI.oval(0x55000000));
        // An up-arrow icon turned 180 degrees so it points down for download.
        ImageView dlIco = Icons.image(activity, "ic_arrow_up", 0xFFFFFFFF, 20); dlIco.setRotation(180f);
        dlBtn.addView(dlIco, new FrameLayout.LayoutParams(UI.dp(activity, 20), UI.dp(activity, 20), Gravity.CENTER));
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(
                UI.dp(activity, 44), UI.dp(activity, 44), Gravity.TOP | Gravity.LEFT);
        dlp.topMargin = UI.dp(activity, 18); dlp.leftMargin = UI.dp(activity, 18);
        lay.addView(dlBtn, dlp);
        dlBtn.setOnClickListener(new android.view.View.OnClickListener() {
            // Saves from dlPath rather than from the resolved streaming URL.
            @Override public void onClick(android.view.View v) { MediaSave.save(activity, dlPath, ""); }
        });

        dl.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override public void onDismiss(android.content.DialogInterface d) {
                int pos = 0; boolean playing = false;
                // The position and play state must be read before stopPlayback, which releases the
                // player. Any RuntimeException leaves the defaults of 0 and false.
                try { pos = vv.getCurrentPosition(); playing = vv.isPlaying(); } catch (RuntimeException ignored) {}
                try { vv.stopPlayback(); } catch (RuntimeException ignored) {}
                if (cb != null) cb.closed(pos, playing);
            }
        });
        dl.setContentView(lay);
        dl.show();
    }
}
