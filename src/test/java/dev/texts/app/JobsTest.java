package dev.texts.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

  Context c;

  @Before
  public void phone() {
    c = Start.phone();
  }

  static List<String> screen(Activity a) {
    ArrayList<String> out = new ArrayList<>();
    // Start.texts walks the tree depth-first from the content root, so the list follows layout
    // order and index comparisons mean above and below.
    for (TextView t : Start.texts(a.findViewById(android.R.id.content), new ArrayList<>())) {
      out.add(t.getText().toString());
    }
    return out;
  }

  static TextView find(Activity a, String text) {
    for (TextView t : Start.texts(a.findViewById(android.R.id.content), new ArrayList<>())) {
      if (t.getText().toString().equals(text)) return t;
    }
    // The failure message carries the whole screen, so a wrong label shows what was there instead.
    throw new AssertionError("no " + text + " in " + screen(a));
  }

  static ThreadActivity open(Intent i) {
    // setup() drives create, start and resume, so anything the activity loads in onCreate or
    // onResume is already on screen.
    return Robolectric.buildActivity(ThreadActivity.class, i).setup().get();
  }

  /**
   * Assumes a bubble's TextView sits two levels below the row whose gravity places it; the mask
   * keeps only the START or END bits and drops vertical gravity.
   */
  static int side(Activity a, String bubble) {
    return ((LinearLayout) find(a, bubble).getParent().getParent()).getGravity()
        & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
  }

  ThreadActivity open(String address) {
    return open(new Intent(c, ThreadActivity.class).putExtra("address", address));
  }

  List<Notification> notes() {
    return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
  }

  void send(ThreadActivity a, String text) {
    a.input.setText(text);
    find(a, "Send").performClick();
    // Runs whatever the click posted to the main looper, such as dialogs, toasts and broadcasts,
    // before the caller checks results.
    ShadowLooper.idleMainLooper();
  }

  boolean refreshed() {
    // Robolectric records every broadcast the application sends, so this sees the refresh even if
    // no receiver is registered.
    for (Intent i : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if ("dev.texts.NEW".equals(i.getAction())) return true;
    }
    return false;
  }

  @Test
  public void receiveStoresJoinedPartsAndNotifies() throws Exception {
    Start.contact("0712345678", "Alice");
    // The sender carries the country code while the contact is stored as 0712345678; the title is
    // still Alice because numbers match on their last nine digits. Two PDUs are sent and must be
    // stored as one joined message.
    Start.deliver("+254712345678", "Hello ", "there");
    List<Sms.Msg> in = Sms.messages(c, 0, Long.MAX_VALUE, Sms.RECEIVED, 10);
    assertEquals(1, in.size());
    assertEquals("Hello there", in.get(0).body);
    assertEquals("+254712345678", in.get(0).address);
    Notification n = notes().get(0);
    assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hello there", n.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(refreshed());
  }

  @Test
  public void notDefaultStoresNothingButRefreshes() throws Exception {
    // With another app as default, delivery stores nothing and posts no notification, yet still
    // broadcasts the refresh.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage("other.app");
    Start.deliver("5550102000", "Hi");
    assertTrue(Sms.messages(c, 0, Long.MAX_VALUE, Sms.ALL, 10).isEmpty());
    assertTrue(notes().isEmpty());
    assertTrue(refreshed());
  }

  @Test
  public void eachSenderKeepsOneNotification() throws Exception {
    Start.deliver("5550102000", "one");
    Start.deliver("5550102000", "two");
    Start.deliver("254712345678", "three");
    // Two texts from 5550102000 share a tag, so the second replaces the first; the third sender
    // adds one, giving 2.
    assertEquals(2, notes().size());
  }

  @Test
  public void notificationOpensTheSendersConversation() throws Exception {
    Start.deliver("254712345678", "Hi from Bob");
    // getSavedIntent gives the Intent wrapped in the notification's PendingIntent, which is then
    // launched as the user's tap would.
    Intent i = shadowOf(notes().get(0).contentIntent).getSavedIntent();
    ThreadActivity a = open(i);
    assertTrue(screen(a).containsAll(Arrays.asList("0712345678", "Hi from Bob")));
  }

  @Test
  public void listsThreadsNewestFirstAndOpensTapped() throws Exception {
    Start.contact("5550102000", "Bob");
    Sms.insertInbox(c, "5550102000", "old", 1000);
    Sms.insertInbox(c, "254712345678", "newer", 2000);
    // Bob's thread holds 1000 and 3000 and the other holds 2000, so Bob's newest date wins the top
    // row, with body "newest" and "2 messages".
    Sms.insertSent(c, "5550102000", "newest", 3000);
    Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    List<String> s = screen(a);
    assertTrue(s.indexOf("Bob") < s.indexOf("0712345678"));
    assertTrue(s.containsAll(Arrays.asList("newest", "2 messages", "newer", "1 message")));

    ((View) find(a, "0712345678").getParent().getParent()).performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(ThreadActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("254712345678", next.getStringExtra("address"));
    assertEquals("0712345678", next.getStringExtra("name"));
    // A range of exactly 2000 to 2000 picks the single message dated 2000, giving the thread id
    // the row must pass on.
    assertEquals(Sms.messages(c, 2000, 2000, Sms.ALL, 1).get(0).threadId,
        next.getLongExtra("thread", -1));

    // The delivery's refresh broadcast reaches the resumed list, which reloads without another
    // resume.
    Start.deliver("5550109999", "while open");
    assertTrue(screen(a).contains("while open"));
  }

  @Test
  public void emptyConversationList() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(screen(a).contains("No conversations yet."));
  }

  @Test
  public void readsByExtrasOldestFirstSentOnTheRight() {
    // Inserted out of date order, so the screen order below comes from sorting by date, not from
    // insertion.
    Sms.insertSent(c, "5550102000", "second", 2000);
    Sms.insertInbox(c, "5550102000", "first", 1000);
    Sms.insertInbox(c, "5550109999", "elsewhere", 1500);
    // The only SENT row gives the thread id for 5550102000.
    long thread = Sms.messages(c, 0, 5000, Sms.SENT, 1).get(0).threadId;
    ThreadActivity a = open(new Intent(c, ThreadActivity.class).putExtra("thread", thread)
        .putExtra("address", "5550102000").putExtra("name", "Bob"));
    List<String> s = screen(a);
    assertTrue(s.indexOf("first") < s.indexOf("second"));
    // A message of another address and thread must not leak into this one.
    assertFalse(s.contains("elsewhere"));
    assertEquals(Gravity.END, side(a, "second"));
    assertEquals(Gravity.START, side(a, "first"));
  }

  @Test
  public void readsBySendtoUriAndShowsEmpty() {
    Sms.insertInbox(c, "5550102000", "hello", 1000);
    // The smsto: URI carries the address; resolveActivity checks that the manifest routes SENDTO
    // to ThreadActivity.
    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550102000?body=hi"));
    assertEquals(ThreadActivity.class.getName(),
        c.getPackageManager().resolveActivity(i, 0).activityInfo.name);
    assertTrue(screen(open(i)).contains("hello"));
    // An address with no stored rows shows the placeholder instead of an empty list.
    assertTrue(screen(open("5550100000")).contains("No messages in this conversation yet."));
  }

  @Test
  public void sendsTrimmedShortAndLongReplies() {
    ThreadActivity a = open("5550102000");
    send(a, "  hi there  ");
    SmsManager sm = SmsManager.getDefault();
    // Surrounding spaces are trimmed before sending, and the input clears after a successful send.
    assertEquals("hi there", shadowOf(sm).getLastSentTextMessageParams().getText());
    assertEquals("", a.input.getText().toString());
    assertTrue(screen(a).contains("hi there"));

    char[] big = new char[200];
    Arrays.fill(big, 'x');
    // 200 GSM characters exceed one 160-character SMS; at 153 per part they divide into 153 plus
    // 47, two parts, yet only one SENT row is stored per send.
    send(a, new String(big));
    assertEquals(2, shadowOf(sm).getLastSentMultipartTextMessageParams().getParts().size());
    assertEquals(2, Sms.messages(c, 0, Long.MAX_VALUE, Sms.SENT, 10).size());

    // This Cyrillic letter is outside the GSM 7-bit alphabet, so 100 of them force a 16-bit
    // encoding and several parts, which must join back to the original text.
    Arrays.fill(big, '\u0436');
    send(a, new String(big, 0, 100));
    assertEquals(new String(big, 0, 100),
        String.join("", shadowOf(sm).getLastSentMultipartTextMessageParams().getParts()));
  }

  @Test
  public void sendWithEmptyInputNotDefaultOrFailure() {
    ThreadActivity a = open("5550102000");
    send(a, "   ");
    // Whitespace-only input sends nothing and raises no dialog.
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

    ShadowTelephony.ShadowSms.setDefaultSmsPackage("other.app");
    send(a, "hi");
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent i = shadowOf(a).getNextStartedActivity();
    // Confirming the dialog asks the system to make this package the default SMS app, and nothing
    // is stored meanwhile.
    assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, i.getAction());
    assertEquals(c.getPackageName(), i.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    assertTrue(Sms.messages(c, 0, Long.MAX_VALUE, Sms.ALL, 10).isEmpty());

    ShadowTelephony.ShadowSms.setDefaultSmsPackage(c.getPackageName());
    // No extras means no address, so sending fails with the toast and the typed text is kept for a
    // retry.
    ThreadActivity nowhere = open(new Intent(c, ThreadActivity.class));
    send(nowhere, "hi");
    assertEquals("Could not send. Check the signal and try again.", ShadowToast.getTextOfLatestToast());
    assertEquals("hi", nowhere.input.getText().toString());
  }

  @Test
  public void deletesTheThreadAfterConfirming() {
    Sms.insertInbox(c, "5550102000", "a", 1000);
    Sms.insertSent(c, "5550102000", "b", 2000);
    // A third message of another address checks that deletion is limited to this thread.
    Sms.insertInbox(c, "5550109999", "keep", 3000);
    ThreadActivity a = open("5550102000");
    find(a, "Delete").performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    List<Sms.Msg> left = Sms.messages(c, 0, Long.MAX_VALUE, Sms.ALL, 10);
    assertEquals(1, left.size());
    assertEquals("keep", left.get(0).body);
    assertEquals("Conversation deleted", ShadowToast.getTextOfLatestToast());
    assertTrue(a.isFinishing());
  }

  @Test
  public void deleteIdsCountsEachRow() {
    Sms.insertInbox(c, "5550102000", "a", 1000);
    Sms.insertInbox(c, "5550102000", "b", 2000);
    ArrayList<Long> ids = new ArrayList<>();
    for (Sms.Msg m : Sms.messages(c, 0, 5000, Sms.ALL, 10)) ids.add(m.id);
    // Id 999 matches no row, so the count is 2, not 3; an empty list deletes nothing and gives 0.
    ids.add(999L);
    assertEquals(2, Sms.deleteIds(c, ids));
    assertEquals(0, Sms.deleteIds(c, new ArrayList<Long>()));
  }

  @Test
  public void messagesByRangeDirectionAndLimit() {
    Sms.insertInbox(c, "5550102000", "in1", 1000);
    Sms.insertSent(c, "5550102000", "out2", 2000);
    Sms.insertInbox(c, "5550102000", "in3", 3000);
    Sms.insertInbox(c, "5550102000", "in4", 4000);
    // Both range ends are inclusive, 2000 and 3000, and results come newest first.
    List<Sms.Msg> all = Sms.messages(c, 2000, 3000, Sms.ALL, 10);
    assertEquals("in3", all.get(0).body);
    assertEquals("out2", all.get(1).body);
    assertEquals(2, all.size());
    assertEquals("out2", Sms.messages(c, 0, 5000, Sms.SENT, 10).get(0).body);
    assertEquals(3, Sms.messages(c, 0, 5000, Sms.RECEIVED, 10).size());
    assertEquals(2, Sms.messages(c, 0, 5000, Sms.ALL, 2).size());
    // A limit of 0 gives an empty list rather than everything.
    assertTrue(Sms.messages(c, 0, 5000, Sms.ALL, 0).isEmpty());
  }

  @Test
  public void conversationsLimitCapsScannedRows() {
    Sms.insertInbox(c, "A", "a4", 4000);
    Sms.insertInbox(c, "B", "b3", 3000);
    Sms.insertInbox(c, "A", "a2", 2000);
    Sms.insertInbox(c, "A", "a1", 1000);
    // The limit 3 scans only a4, b3 and a2, so A's count is 2, not 3, and a1 is never seen.
    ArrayList<Sms.Conv> cs = Sms.conversations(c, new java.util.HashMap<String, String>(), 3);
    assertEquals(2, cs.size());
    assertEquals("a4", cs.get(0).body);
    assertEquals(2, cs.get(0).count);
    assertEquals("b3", cs.get(1).body);
  }

  @Test
  public void numbersMatchOnTheirLastNineDigits() {
    // Spaces and the +254 prefix still match 0712345678 on the last nine digits.
    Start.contact("+254 712 345 678", "Alice");
    Start.contact("12345", "Short");
    java.util.HashMap<String, String> names = U.contacts(c);
    assertEquals("Alice", U.nameFor(names, "0712345678"));
    // A contact number shorter than nine digits is not matched, so the number itself comes back.
    assertEquals("12345", U.nameFor(names, "12345"));
    assertEquals("Unknown", U.pretty(""));
    // A 100-character body comes back as a 93-character snippet.
    assertEquals(93, U.snippet(new String(new char[100]).replace('\0', 'x')).length());
  }
}
