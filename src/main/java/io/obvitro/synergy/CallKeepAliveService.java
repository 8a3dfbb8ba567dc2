/*
 * Runs a foreground service with a microphone-type notification and a partial wake lock, so an
 * active call keeps running while the app is in the background. It reports the outcome of each
 * start to a static listener that the plugin sets. On Android O and newer, a low-importance
 * channel is created first because the notification must belong to one. Any failure is logged,
 * reported as a failure message, clears the listener and stops the service. onDestroy releases the
 * wake lock.
 */
package io.obvitro.synergy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Keeps the microphone available after the activity leaves the foreground. This service never
 * captures microphone data itself.
 */
public class CallKeepAliveService extends Service {
  public interface Listener {
    void onStarted();
    void onStartFailed(String message);
  }

  /**
   * Static so the plugin can set it before any service instance exists; volatile so a write from
   * another thread is seen by the next read.
   */
  static volatile Listener listener;
  private static final String CHANNEL = "active_call";
  /**
   * Differs from the 42 used by the screen-sharing service, so the two foreground notifications
   * have separate ids.
   */
  private static final int NOTIFICATION_ID = 43;
  private PowerManager.WakeLock wakeLock;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        final var notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(
          new NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW)
        );
      }

      // From Android Q, the foreground type is passed explicitly as microphone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          notification(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        );
      } else {
        startForeground(NOTIFICATION_ID, notification());
      }

      // Guarded because onStartCommand runs again for each start request; the lock is acquired
      // once, with no timeout, and held until onDestroy.
      if (wakeLock == null) {
        final var power = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Synergy:ActiveCall");
        wakeLock.acquire();
      }

      // Copied to a local so the null check and the call use the same value even if the plugin
      // clears the field meanwhile.
      final var current = listener;
      if (current != null) current.onStarted();
      return START_NOT_STICKY;
    } catch (final RuntimeException error) {
      Log.e("SynergyCall", "Could not start microphone foreground service", error);
      final var current = listener;
      if (current != null) {
        current.onStartFailed("Android could not keep the microphone active in the background.");
      }
      listener = null;
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  @Override
  public void onDestroy() {
    // isHeld is checked because releasing a lock that is not held throws.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    super.onDestroy();
  }

  private Notification notification() {
    // SINGLE_TOP with CLEAR_TOP makes a tap on the notification bring back the existing activity
    // instead of stacking a new one.
    final var open = new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    final var content = PendingIntent.getActivity(
      this,
      1,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    final var builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CHANNEL)
      : new Notification.Builder(this);
    return builder
      .setContentTitle("Synergy call in progress")
      .setContentText("Your microphone stays available while you use other apps.")
      .setSmallIcon(R.drawable.ic_stat_synergy)
      .setOngoing(true)
      .setContentIntent(content)
      .build();
  }
}
