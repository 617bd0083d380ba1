/*
 * Keeps a foreground notification up during a call, titled with the "name" extra, whose tap brings
 * CallActivity back to the front with the resume action. On API 30 and later it declares the
 * microphone type, plus camera when the "video" extra is true. It offers no binding, and
 * START_NOT_STICKY means the system does not recreate it after killing it.
 */
package com.elnobex.store;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that lasts as long as the call, so the microphone
 * (and the camera for video calls) keeps working while the app is in the
 * background.
 */
public class CallService extends Service {
    private static final int ID = 7002;
    private static final String CHANNEL = "kh_call_active";

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent in, int flags, int start) {
        // A null intent gives an empty title and the microphone-only service type.
        String name = in == null ? null : in.getStringExtra("name");
        boolean video = in != null && in.getBooleanExtra("video", false);
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, which is also the only level where the builder below is
        // given the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance: the ongoing-call notification makes no sound.
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.call_channel_active),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent back = new Intent(this, CallActivity.class)
                .setAction("elnobex.RESUME")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent; FLAG_IMMUTABLE,
        // available from API 23, is added there.
        PendingIntent pi = PendingIntent.getActivity(this, 5004, back,
                Build.VERSION.SDK_INT >= 23
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        Notification n = b
                .setSmallIcon(Build.VERSION.SDK_INT >= 23
                        ? R.drawable.ic_phone : R.drawable.ic_launcher)
                .setContentTitle(name == null ? "" : name)
                .setContentText(getString(R.string.call_ongoing))
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 30) {
            // Microphone always; camera as well for video calls.
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (video) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            startForeground(ID, n, type);
        } else {
            startForeground(ID, n);
        }
        return START_NOT_STICKY;
    }
}
