/*
 * Stand-in for the phone that runs Texts: registers the SMS and contacts stand-ins, makes Texts
 * the default SMS app, adds the contacts of -Dcontacts ("number=name;...") and delivers the texts
 * of -Dtexts ("number=body;...") through the real SmsReceiver as SMS_DELIVER broadcasts, then
 * starts the launcher activity and prints the texts on its screen.
 */
package dev.texts.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class Start {

  public static Context phone() {
    Context c = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(SmsStore.class, "sms");
    Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(c.getPackageName());
    return c;
  }

  public static void contact(String number, String name) {
    ContentValues v = new ContentValues();
    v.put(Phone.NUMBER, number);
    v.put(Phone.DISPLAY_NAME, name);
    RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
  }

  // An SMS-DELIVER PDU as the network hands it to the phone: no SMSC, the sender, 7-bit body.
  public static void deliver(String address, String body) throws Exception {
    ByteArrayOutputStream pdu = new ByteArrayOutputStream();
    pdu.write(0);
    pdu.write(4);
    pdu.write(U.digits(address).length());
    pdu.writeBytes(PhoneNumberUtils.networkPortionToCalledPartyBCD(address));
    pdu.writeBytes(new byte[] {0, 0, 0x10, 0x10, 0x10, 0, 0, 0, 0});
    pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(body));
    Intent i = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
    i.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    i.putExtra("pdus", new Object[] {pdu.toByteArray()});
    i.putExtra("format", "3gpp");
    RuntimeEnvironment.getApplication().sendBroadcast(i);
    ShadowLooper.idleMainLooper();
  }

  public static void print(View v) {
    if (v instanceof TextView) System.out.println(((TextView) v).getText());
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
  }

  @Test
  public void run() throws Exception {
    phone();
    for (String e : System.getProperty("contacts", "").split(";")) {
      if (e.contains("=")) contact(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
    }
    for (String e : System.getProperty("texts", "").split(";")) {
      if (e.contains("=")) deliver(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
    }
    print(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView());
  }
}
