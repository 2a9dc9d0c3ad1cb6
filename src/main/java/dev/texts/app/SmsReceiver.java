/*
 * Handles incoming-SMS broadcasts: the parts are joined into one body dated at the later of now
 * and the newest part timestamp, written to the inbox and shown as a notification when this app is
 * the default SMS app. A dev.texts.NEW broadcast restricted to this package is then sent.
 */
package dev.texts.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.HashMap;

public class SmsReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context c, Intent intent) {
    try {
      String action = intent.getAction();
      if (!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)
          && !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
        return;
      }
      SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
      if (parts == null || parts.length == 0) return;
      // The sender comes from the first part only; a null address skips the insert and
      // notification, but the refresh broadcast is still sent.
      String address = parts[0].getDisplayOriginatingAddress();
      StringBuilder body = new StringBuilder();
      long date = System.currentTimeMillis();
      for (SmsMessage p : parts) {
        if (p == null) continue;
        body.append(p.getMessageBody() == null ? "" : p.getMessageBody());
        date = Math.max(date, p.getTimestampMillis());
      }
      // Only the default SMS app writes incoming messages to the provider
      if (U.isDefault(c)) {
        if (address != null) {
          Sms.insertInbox(c, address, body.toString(), date);
          HashMap<String, String> names = U.contacts(c);
          Notify.show(c, U.nameFor(names, address), body.toString(), address);
        }
      }
      Intent refresh = new Intent("dev.texts.NEW");
      refresh.setPackage(c.getPackageName());
      c.sendBroadcast(refresh);
    } catch (Exception e) {
    }
  }
}
