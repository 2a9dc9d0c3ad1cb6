/*
 * Stand-in for the phone's SMS store (authority "sms", the URIs of Telephony.Sms), which
 * Robolectric lacks: one SQLite table of messages and one of threads, so that every row of the
 * same address shares a thread_id. Inserts on content://sms/inbox and content://sms/sent store
 * type 1 and 2; deletes take a selection on content://sms or a row URI content://sms/ID.
 */
package dev.texts.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsStore extends ContentProvider {

  SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
    db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
        + " address TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER, seen INTEGER)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    return db.query("sms", projection, selection, args, null, null, sort);
  }

  @Override
  public Uri insert(Uri uri, ContentValues v) {
    String address = v.getAsString("address");
    db.execSQL("INSERT OR IGNORE INTO threads (address) VALUES (?)", new Object[] {address});
    v.put("thread_id", DatabaseUtils.longForQuery(db,
        "SELECT _id FROM threads WHERE address = ?", new String[] {address}));
    v.put("type", "sent".equals(uri.getLastPathSegment()) ? 2 : 1);
    return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, v));
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    if (uri.getPathSegments().size() == 1) {
      return db.delete("sms", "_id = ?", new String[] {uri.getLastPathSegment()});
    }
    return db.delete("sms", selection, args);
  }

  @Override
  public int update(Uri uri, ContentValues v, String selection, String[] args) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
