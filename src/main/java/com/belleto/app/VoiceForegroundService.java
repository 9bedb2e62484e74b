/*
 * On every start command, posts an ongoing low-importance call notification and moves the service
 * to the foreground. On Android 10 and later it is tagged as a phone-call service.
 */
package com.belleto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps the process alive for a call. It is started with
 * startForegroundService, so it goes to the foreground at once, and runs until stopped.
 */
public class VoiceForegroundService extends Service {

  private static final String CHANNEL = "voice_call";
  private static final int NOTIFICATION_ID = 5099;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Notification channels exist only from Android 8. Creating an existing channel again does not
    // reset its importance, so repeating it on each start is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "Voice call", NotificationManager.IMPORTANCE_LOW));
    }
    Notification n = new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle("belleTo")
      .setContentText("Call in progress")
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setOngoing(true)
      .build();
    // The startForeground overload that takes a service type exists only from Android 10 (Q).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    } else {
      startForeground(NOTIFICATION_ID, n);
    }
    // If the process is killed, the service is not recreated until it is started again. onBind
    // returns null, so the service cannot be bound.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
