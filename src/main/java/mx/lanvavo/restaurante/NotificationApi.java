/*
 * Holds calls available only from API 26: a notification builder bound to a channel, channel
 * creation, and starting a foreground service. Callers gate them by SDK version, as AlertService
 * does.
 */
package mx.lanvavo.restaurante;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

final class NotificationApi {
  private NotificationApi() {}

  static Notification.Builder builder(Context c, String channel) {
    return new Notification.Builder(c, channel);
  }

  static NotificationChannel channel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  static ComponentName foregroundService(MainActivity a, Intent i) {
    return a.startForegroundService(i);
  }
}
