/*
 * Wraps the Telephony SMS content provider and SmsManager. Two queries read rows into Msg records
 * or per-thread Conv summaries, two delete methods and two insert methods change rows, and send
 * transmits a text and then records it in the sent box. Each provider call runs inside a try
 * block, so queries return whatever was read before an exception and writes report a count or -1;
 * only send lets exceptions reach its caller.
 */
package dev.texts.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Sms {

  /**
   * Direction filters for messages: RECEIVED and SENT match the provider's inbox (1) and sent (2)
   * type values, and ALL, like any other value, adds no type condition.
   */
  public static final int ALL = 0;
  public static final int RECEIVED = 1;
  public static final int SENT = 2;

  public static class Msg {
    public long id;
    public long threadId;
    public String address;
    public String body;
    public long date;
    public int type;
  }

  /**
   * Body and date come from the newest scanned message of the thread; count covers only scanned
   * rows, and name is filled in after the scan from the contact map.
   */
  public static class Conv {
    public long threadId;
    public String address;
    public String name;
    public String body;
    public long date;
    public int count;
  }

  /**
   * Returns at most limit messages dated from..to inclusive, newest first. For dir SENT the
   * selection becomes date >= ? AND date <= ? AND type = ? with arguments from, to, "2"; limit is
   * checked before each row, so 0 yields an empty list.
   */
  public static ArrayList<Msg> messages(Context c, long from, long to, int dir, int limit) {
    ArrayList<Msg> out = new ArrayList<>();
    StringBuilder where = new StringBuilder("date >= ? AND date <= ?");
    ArrayList<String> args = new ArrayList<>();
    args.add(String.valueOf(from));
    args.add(String.valueOf(to));
    if (dir == RECEIVED) {
      where.append(" AND type = ?");
      args.add(String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX));
    }
    if (dir == SENT) {
      where.append(" AND type = ?");
      args.add(String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT));
    }
    Cursor cur = null;
    try {
      cur = c.getContentResolver().query(Telephony.Sms.CONTENT_URI,
          new String[] {"_id", "thread_id", "address", "body", "date", "type"},
          where.toString(), args.toArray(new String[0]), "date DESC");
      if (cur != null) {
        while (cur.moveToNext() && out.size() < limit) {
          Msg m = new Msg();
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

  // limit caps the number of scanned messages; the newest message of each thread becomes its preview
  public static ArrayList<Conv> conversations(Context c, HashMap<String, String> names, int limit) {
    // Insertion order keeps threads in the order their newest message was seen, so the result is
    // newest thread first. With limit 3 and rows from threads A, B, A, A in date order, the result
    // is A (count 2) then B (count 1).
    LinkedHashMap<Long, Conv> map = new LinkedHashMap<>();
    Cursor cur = null;
    try {
      cur = c.getContentResolver().query(Telephony.Sms.CONTENT_URI,
          new String[] {"thread_id", "address", "body", "date", "type"},
          null, null, "date DESC");
      int scanned = 0;
      if (cur != null) {
        while (cur.moveToNext() && scanned < limit) {
          scanned++;
          long tid = cur.getLong(0);
          Conv cv = map.get(tid);
          if (cv == null) {
            cv = new Conv();
            cv.threadId = tid;
            cv.address = cur.getString(1);
            cv.body = cur.getString(2);
            cv.date = cur.getLong(3);
            cv.count = 0;
            map.put(tid, cv);
          }
          cv.count++;
        }
      }
    } catch (Exception e) {
    } finally {
      if (cur != null) cur.close();
    }
    ArrayList<Conv> out = new ArrayList<>(map.values());
    for (Conv cv : out) {
      cv.name = U.nameFor(names, cv.address);
    }
    return out;
  }

  /**
   * Deletes each id through its own row URI, so one failing delete leaves the rest to run; returns
   * the sum of rows the provider reported, 0 for an empty list.
   */
  public static int deleteIds(Context c, List<Long> ids) {
    int n = 0;
    for (Long id : ids) {
      try {
        n += c.getContentResolver().delete(Uri.parse(Telephony.Sms.CONTENT_URI + "/" + id), null, null);
      } catch (Exception e) {
      }
    }
    return n;
  }

  public static int deleteThread(Context c, long threadId) {
    int n = 0;
    try {
      n += c.getContentResolver().delete(Telephony.Sms.CONTENT_URI,
          "thread_id = ?", new String[] {String.valueOf(threadId)});
    } catch (Exception e) {
    }
    return n;
  }

  /**
   * Returns 1 when the provider returns a row URI and -1 on a null result or exception, not the
   * new row id; the row is stored already read and seen.
   */
  public static long insertInbox(Context c, String address, String body, long date) {
    try {
      ContentValues v = new ContentValues();
      v.put(Telephony.Sms.ADDRESS, address);
      v.put(Telephony.Sms.BODY, body);
      v.put(Telephony.Sms.DATE, date);
      v.put(Telephony.Sms.READ, 1);
      v.put(Telephony.Sms.SEEN, 1);
      v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
      return c.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v) != null ? 1 : -1;
    } catch (Exception e) {
      return -1;
    }
  }

  public static long insertSent(Context c, String address, String body, long date) {
    try {
      ContentValues v = new ContentValues();
      v.put(Telephony.Sms.ADDRESS, address);
      v.put(Telephony.Sms.BODY, body);
      v.put(Telephony.Sms.DATE, date);
      v.put(Telephony.Sms.READ, 1);
      v.put(Telephony.Sms.SEEN, 1);
      v.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
      return c.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, v) != null ? 1 : -1;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Bodies that divideMessage splits into several segments go through multipart sending, with no
   * sent or delivery intents. The sent-box copy is written only after the send calls return, and
   * its result is not checked.
   */
  public static void send(Context c, String address, String body) {
    SmsManager sm = SmsManager.getDefault();
    ArrayList<String> parts = sm.divideMessage(body);
    if (parts.size() > 1) {
      sm.sendMultipartTextMessage(address, null, parts, null, null);
    } else {
      sm.sendTextMessage(address, null, body, null, null);
    }
    insertSent(c, address, body, System.currentTimeMillis());
  }
}
