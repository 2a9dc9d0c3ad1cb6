/*
 * The start screen: lists one row per conversation, newest first, with the contact name or pretty
 * number, a snippet of the newest body, its date and the message count. Tapping a row opens
 * ThreadActivity on that thread. The list reloads on every resume and on each dev.texts.NEW
 * broadcast while the screen is shown; on start it asks for the permissions not yet held.
 */
package dev.texts.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class MainActivity extends Activity {

  LinearLayout list;
  /**
   * Registered in onResume and unregistered in onPause; the two must stay paired, since
   * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
   */
  BroadcastReceiver refresh = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent i) {
      load();
    }
  };

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout shell = U.col(this);
    shell.setBackgroundColor(U.BG);
    shell.setPadding(U.pad(this), U.dp(this, 12), U.pad(this), U.dp(this, 8));
    setContentView(shell);
    shell.addView(U.text(this, "Texts", 22, U.TXT, true));
    ScrollView sv = new ScrollView(this);
    list = U.col(this);
    sv.addView(list);
    shell.addView(sv, U.lp(-1, -1, this, 12));

    ArrayList<String> ask = new ArrayList<>();
    ask.add(Manifest.permission.READ_SMS);
    ask.add(Manifest.permission.SEND_SMS);
    ask.add(Manifest.permission.RECEIVE_SMS);
    ask.add(Manifest.permission.READ_CONTACTS);
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems are not asked
    // for it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ask.add(Manifest.permission.POST_NOTIFICATIONS);
    }
    // Walks backwards so that removing index i never shifts an entry not yet checked.
    for (int i = ask.size() - 1; i >= 0; i--) {
      if (checkSelfPermission(ask.get(i)) == PackageManager.PERMISSION_GRANTED) ask.remove(i);
    }
    // When every permission is already held, no request is made and no dialog appears.
    if (!ask.isEmpty()) requestPermissions(ask.toArray(new String[0]), 1);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Loads before registering, so the list is current even if no broadcast arrives while shown.
    load();
    IntentFilter f = new IntentFilter("dev.texts.NEW");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The flag exists from API 33 and keeps broadcasts from other apps out of this receiver.
      registerReceiver(refresh, f, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(refresh, f);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterReceiver(refresh);
  }

  void load() {
    // Clears the old rows first, so each reload from resume or broadcast does not duplicate the
    // list.
    list.removeAllViews();
    // The 500 caps message rows scanned, not conversations (see
    // conversationsLimitCapsScannedRows), so counts cover only scanned rows, and a thread with no
    // message among the newest 500 does not appear.
    ArrayList<Sms.Conv> convs = Sms.conversations(this, U.contacts(this), 500);
    for (int i = 0; i < convs.size(); i++) {
      final Sms.Conv cv = convs.get(i);
      // Dividers go between rows only, never above the first.
      if (i > 0) U.divider(this, list);
      LinearLayout row = U.col(this);
      row.setPadding(0, U.dp(this, 10), 0, U.dp(this, 10));
      LinearLayout top = U.row(this);
      // Width 0 with weight 1 lets the name take the leftover width and pushes the date to the
      // right edge.
      top.addView(U.text(this, cv.name, 15, U.TXT, true),
          new LinearLayout.LayoutParams(0, -2, 1));
      top.addView(U.text(this, U.fmtFull(cv.date), 11, U.DIM, false));
      row.addView(top);
      row.addView(U.text(this, U.snippet(cv.body), 13, U.DIM, false));
      // A count of 1 gives "1 message" and 2 gives "2 messages".
      row.addView(U.text(this, cv.count + (cv.count == 1 ? " message" : " messages"), 11,
          U.BLUE, false));
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(MainActivity.this, ThreadActivity.class);
          // These three extras are what the listsThreadsNewestFirstAndOpensTapped test reads from
          // the started intent.
          i.putExtra("thread", cv.threadId);
          i.putExtra("address", cv.address);
          i.putExtra("name", cv.name);
          startActivity(i);
        }
      });
      list.addView(row);
    }
    if (convs.isEmpty()) {
      list.addView(U.text(this, "No conversations yet.", 13, U.DIM, false));
    }
  }
}
