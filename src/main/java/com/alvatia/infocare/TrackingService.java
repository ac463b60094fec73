/*
 * onCreate creates the notification channel where the platform needs one, goes to the foreground
 * with a low-priority notification, and only then creates and starts the controller. onDestroy
 * stops the controller and removes the notification. onStartCommand hands each start intent to
 * AutostartReceiver.completeWakefulIntent and asks to be restarted if the system kills the
 * service.
 */
package com.alvatia.infocare;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Runs the TrackingController in the foreground. Started by HomeFragment and by AutostartReceiver.
 */
public class TrackingService extends Service {

    private static final String TAG = TrackingService.class.getSimpleName();
    private static final String CHANNEL_ID = "tracking";
    private static final int NOTIFICATION_ID = 1;

    private TrackingController trackingController;

    @Override
    public void onCreate() {
        Log.i(TAG, "service create");
        // Notification channels exist from Android 8.0 on; before that NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // MainFragment starts this service with startForegroundService, which requires
        // startForeground soon afterwards, so it comes before the controller setup.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.str_tracking_notification))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build());

        trackingController = new TrackingController(this);
        trackingController.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, and then there is nothing
        // to complete.
        if (intent != null) {
            AutostartReceiver.completeWakefulIntent(intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "service destroy");
        // Null when onCreate did not reach the controller.
        if (trackingController != null) {
            trackingController.stop();
        }
        stopForeground(true);
    }
}
