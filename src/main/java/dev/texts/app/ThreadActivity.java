/*
 * Shows one SMS conversation as chat bubbles, with a header holding Back and Delete and a bar for
 * writing replies. The conversation is identified by a thread id extra or, failing that, by an
 * address from extras or the intent's data URI; load resolves the thread id lazily, and fetch then
 * queries by thread id or by exact address. Views are built once in onCreate; load rebuilds the
 * bubbles on create, on every resume and after each send, and list keeps the last fetched rows for
 * the address-based delete.
 */
package dev.texts.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class ThreadActivity extends Activity {

  /**
   * -1 means no thread is known yet; load may replace it by looking up the address.
   */
  long threadId = -1;
  String address = "";
  String name = "";
  LinearLayout messages;
  ScrollView sv;
  EditText input;
  ArrayList<Sms.Msg> list = new ArrayList<>();
  LinearLayout shell;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    Intent i = getIntent();
    threadId = i.getLongExtra("thread", -1);
    address = i.getStringExtra("address");
    name = i.getStringExtra("name");
    // A data URI overrides the address extra: for smsto:5550102000?body=hi the scheme-specific
    // part is 5550102000?body=hi and the text before '?' becomes the address.
    if (i.getData() != null) {
      String raw = i.getData().getSchemeSpecificPart();
      if (raw != null) {
        int q = raw.indexOf('?');
        address = q >= 0 ? raw.substring(0, q) : raw;
      }
    }
    if (address == null) address = "";
    // An empty address gives the name Unknown through U.pretty.
    if (TextUtils.isEmpty(name)) name = U.pretty(address);

    shell = U.col(this);
    shell.setBackgroundColor(U.BG);
    shell.setPadding(U.pad(this), U.dp(this, 12), U.pad(this), U.dp(this, 8));
    setContentView(shell);

    LinearLayout head = U.row(this);
    Button back = U.button(this, "Back", false);
    back.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    head.addView(back);
    LinearLayout who = U.col(this);
    who.setPadding(U.dp(this, 12), 0, 0, 0);
    TextView nm = U.text(this, name, 16, U.TXT, true);
    nm.setMaxLines(1);
    who.addView(nm);
    who.addView(U.text(this, U.pretty(address), 11.5f, U.DIM, false));
    // Zero width with weight 1 lets the name column take the space left between the two buttons.
    head.addView(who, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Button del = U.button(this, "Delete", false);
    del.setTextColor(U.RED);
    del.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmDelete();
      }
    });
    head.addView(del);
    shell.addView(head, U.lp(-1, -2, this, 0));

    sv = new ScrollView(this);
    messages = U.col(this);
    messages.setPadding(0, U.dp(this, 12), 0, U.dp(this, 12));
    sv.addView(messages);
    // Zero height with weight 1 makes the scroll area fill the height between the header and the
    // input bar.
    shell.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

    LinearLayout bar = U.row(this);
    input = new EditText(this);
    input.setHint("Write a message");
    input.setTextColor(U.TXT);
    input.setHintTextColor(U.DIM);
    input.setTextSize(14);
    input.setBackground(U.bgStroke(U.CARD, 14, U.LINE, this));
    input.setPadding(U.dp(this, 14), U.dp(this, 10), U.dp(this, 14), U.dp(this, 10));
    input.setMaxLines(4);
    bar.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
    Button send = U.button(this, "Send", true);
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
    sp.leftMargin = U.dp(this, 8);
    send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doSend();
      }
    });
    bar.addView(send, sp);
    shell.addView(bar, U.lp(-1, -2, this, 8));

    load();
  }

  @Override
  protected void onResume() {
    super.onResume();
    load();
  }

  void load() {
    // Matching is on the exact stored address string. If no row matches, threadId stays -1 and
    // fetch falls back to the same address match, so once a first message to a new number is
    // stored a later load picks up its thread.
    if (threadId < 0 && !TextUtils.isEmpty(address)) {
      threadId = findThread(address);
    }
    messages.removeAllViews();
    list = fetch();
    for (int i = 0; i < list.size(); i++) {
      Sms.Msg m = list.get(i);
      // Only MESSAGE_TYPE_SENT rows are drawn right-aligned in the green bubble; every other type
      // is drawn as incoming.
      boolean out = m.type == Telephony.Sms.MESSAGE_TYPE_SENT;
      LinearLayout row = U.row(this);
      row.setGravity(out ? Gravity.END : Gravity.START);
      LinearLayout bub = U.col(this);
      bub.setBackground(U.bg(out ? 0xFF14432F : U.CARD, 16, this));
      bub.setPadding(U.dp(this, 12), U.dp(this, 9), U.dp(this, 12), U.dp(this, 9));
      bub.addView(U.text(this, m.body == null ? "" : m.body, 13.5f, U.TXT, false));
      TextView t = U.text(this, U.fmtDay(m.date) + " " + U.fmtTime(m.date), 10.5f,
          out ? 0xFF7FD3A8 : U.DIM, false);
      t.setGravity(out ? Gravity.END : Gravity.START);
      bub.addView(t);
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
      bp.leftMargin = U.dp(this, 40);
      bp.rightMargin = U.dp(this, 40);
      row.addView(bub, bp);
      messages.addView(row, U.lp(-1, -2, this, 6));
    }
    if (list.isEmpty()) {
      messages.addView(U.text(this, "No messages in this conversation yet.", 13, U.DIM, false));
    }
    // Posting defers the scroll until the new rows have been laid out, so it reaches the real
    // bottom.
    sv.post(new Runnable() {
      @Override
      public void run() {
        sv.fullScroll(View.FOCUS_DOWN);
      }
    });
  }

  long findThread(String addr) {
    Cursor cur = null;
    try {
      cur = getContentResolver().query(Telephony.Sms.CONTENT_URI,
          new String[] {"thread_id"}, "address = ?", new String[] {addr}, "date DESC");
      if (cur != null && cur.moveToFirst()) return cur.getLong(0);
    } catch (Exception e) {
    } finally {
      if (cur != null) cur.close();
    }
    return -1;
  }

  ArrayList<Sms.Msg> fetch() {
    ArrayList<Sms.Msg> out = new ArrayList<>();
    String where;
    String[] args;
    if (threadId >= 0) {
      where = "thread_id = ?";
      args = new String[] {String.valueOf(threadId)};
    } else {
      where = "address = ?";
      args = new String[] {address};
    }
    Cursor cur = null;
    try {
      // Rows come oldest first, so the newest message ends up at the bottom, where load scrolls.
      cur = getContentResolver().query(Telephony.Sms.CONTENT_URI,
          new String[] {"_id", "thread_id", "address", "body", "date", "type"},
          where, args, "date ASC");
      if (cur != null) {
        while (cur.moveToNext()) {
          Sms.Msg m = new Sms.Msg();
          m.id = cur.getLong(0);
          m.threadId = cur.getLong(1);
          m.address = cur.getString(2);
          m.body = cur.getString(3);
          m.date = cur.getLong(4);
          m.type = cur.getInt(5);
          out.add(m);
        }
      }
    } catch (Exception e) {
    } finally {
      if (cur != null) cur.close();
    }
    return out;
  }

  void doSend() {
    String body = input.getText().toString().trim();
    // The trimmed text is what gets sent; whitespace-only input does nothing.
    if (body.length() == 0) return;
    // Sending is refused before it starts when this app is not the default SMS app, and the dialog
    // offers the system request to change the default instead.
    if (!U.isDefault(this)) {
      new AlertDialog.Builder(this)
          .setTitle("Set Texts as default first")
          .setMessage("Android only allows the default SMS app to send. "
              + "Set Texts as the default SMS app, then try again.")
          .setPositiveButton("Make default", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
              try {
                Intent i = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                i.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivity(i);
              } catch (Exception e) {
              }
            }
          })
          .setNegativeButton("Close", null)
          .show();
      return;
    }
    try {
      // If Sms.send throws, the input keeps its text and a toast appears; on success the input is
      // cleared and load shows the sent-box copy.
      Sms.send(this, address, body);
      input.setText("");
      load();
    } catch (Exception e) {
      U.toast(this, "Could not send. Check the signal and try again.");
    }
  }

  void confirmDelete() {
    new AlertDialog.Builder(this)
        .setTitle("Delete conversation")
        .setMessage("Delete every message with " + name + "?")
        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int w) {
            // With a thread id every provider row of the thread is deleted; without one only the
            // ids from the last fetch are deleted. The toast and finish follow either way, without
            // checking the returned count.
            if (threadId >= 0) {
              Sms.deleteThread(ThreadActivity.this, threadId);
            } else {
              ArrayList<Long> ids = new ArrayList<>();
              for (Sms.Msg m : list) ids.add(m.id);
              Sms.deleteIds(ThreadActivity.this, ids);
            }
            U.toast(ThreadActivity.this, "Conversation deleted");
            finish();
          }
        })
        .setNegativeButton("Cancel", null)
        .show();
  }
}
