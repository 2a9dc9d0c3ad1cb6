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
import android.os.Binder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.ISms;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class Start {

  public static Context phone() {
    Context c = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(SmsStore.class, "sms");
    Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(c.getPackageName());
    // The phone's SMS service, which Robolectric lacks; SmsManager asks it only for the preferred
    // subscription (1) and whether IMS is used (no) before it divides a long text
    ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
        ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (p, m, a) ->
            m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false
                : m.getName().equals("asBinder") ? new Binder() : null));
    return c;
  }

  public static void contact(String number, String name) {
    ContentValues v = new ContentValues();
    v.put(Phone.NUMBER, number);
    v.put(Phone.DISPLAY_NAME, name);
    RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
  }

  // One SMS-DELIVER PDU a part, as the network hands them to the phone: no SMSC, the sender, a
  // 7-bit body.
  public static void deliver(String address, String... parts) throws Exception {
    Object[] pdus = new Object[parts.length];
    for (int p = 0; p < parts.length; p++) {
      ByteArrayOutputStream pdu = new ByteArrayOutputStream();
      pdu.write(0);
      pdu.write(4);
      pdu.write(U.digits(address).length());
      pdu.writeBytes(PhoneNumberUtils.networkPortionToCalledPartyBCD(address));
      pdu.writeBytes(new byte[] {0, 0, 0x10, 0x10, 0x10, 0, 0, 0, 0});
      pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(parts[p]));
      pdus[p] = pdu.toByteArray();
    }
    Intent i = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
    i.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    i.putExtra("pdus", pdus);
    i.putExtra("format", "3gpp");
    RuntimeEnvironment.getApplication().sendBroadcast(i);
    ShadowLooper.idleMainLooper();
  }

  // The views that show text on a screen, top to bottom
  public static ArrayList<TextView> texts(View v, ArrayList<TextView> out) {
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
    return out;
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
    View screen = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
    for (TextView t : texts(screen, new ArrayList<>())) System.out.println(t.getText());
  }
}
