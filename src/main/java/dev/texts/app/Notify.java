/*
 * Posts the notification for an incoming text: titled with the sender's name, showing the body,
 * and opening ThreadActivity on that sender's conversation when tapped. Notifications are tagged
 * with the number's key, so a sender's new text replaces its own earlier one only.
 */
package dev.texts.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Notify {

  static final String CHANNEL = "texts";

  public static void show(Context c, String name, String body, String address) {
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent i = new Intent(c, ThreadActivity.class);
    i.putExtra("address", address);
    i.putExtra("name", name);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    String tag = U.key(address);
    PendingIntent pi = PendingIntent.getActivity(c, tag.hashCode(), i,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(
          new NotificationChannel(CHANNEL, "Texts", NotificationManager.IMPORTANCE_HIGH));
      b = new Notification.Builder(c, CHANNEL);
    } else {
      b = new Notification.Builder(c);
    }
    b.setSmallIcon(android.R.drawable.sym_action_chat)
        .setContentTitle(name)
        .setContentText(body)
        .setAutoCancel(true)
        .setContentIntent(pi);
    nm.notify(tag, 1, b.build());
  }
}
