package com.elnobex.store;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The phone's microphone (robolectric.properties names it): a take is a short sound, the app's
 * own audio/start.wav, written to the recorder's output file when the recording stops.
 */
@Implements(MediaRecorder.class)
public class Mic extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (InputStream in = Phone.app().getAssets().open("audio/start.wav");
             FileOutputStream out = new FileOutputStream(getOutputPath())) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
