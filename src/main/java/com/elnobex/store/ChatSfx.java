/*
 * Plays short one-shot sounds from the app's assets without blocking the caller. Each call to play
 * builds its own MediaPlayer, keeps it in the shared LIVE set, prepares it asynchronously and
 * starts it once it is ready. A setup failure, a start failure, completion and a playback error
 * each go through done, which drops the player from LIVE and releases it.
 */
package com.elnobex.store;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** مؤثرات المحادثة القصيرة من مجلد assets (إرسال/وصول، قراءة، كتابة). */
final class ChatSfx {

    private ChatSfx() {}

    /** مرجع للمشغّلات العاملة كي لا يجمعها جامع القمامة قبل انتهائها. */
    private static final Set<MediaPlayer> LIVE = Collections.synchronizedSet(new HashSet<MediaPlayer>());

    /** يشغّل ملف assets مرّة دون انتظار؛ يصمت إن تعذّر. */
    static void play(Context c, String asset) {
        // Plain play uses the sonification usage; NotifSound passes the notification usage through
        // the overload instead.
        play(c, asset, AudioAttributes.USAGE_ASSISTANCE_SONIFICATION);
    }

    /** نفسه باستعمال صوتي محدّد (للإشعارات مثلاً). */
    static void play(Context c, String asset, int usage) {
        MediaPlayer mp = new MediaPlayer();
        // Registered before the try block so that a failure anywhere in setup can still reach done
        // and release this player.
        LIVE.add(mp);
        try {
            AssetFileDescriptor fd = c.getAssets().openFd(asset);
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer p) {
                    try { p.start(); } catch (Exception e) { done(p); }
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) { done(p); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer p, int what, int extra) {
                    done(p);
                    // Returning true marks the error as handled, so the completion listener is not
                    // also invoked and done runs once for this failure.
                    return true;
                }
            });
            mp.prepareAsync();
        } catch (Exception e) {
            done(mp);
        }
    }

    private static void done(MediaPlayer p) {
        LIVE.remove(p);
        try { p.release(); } catch (Exception ignored) {}
    }
}
