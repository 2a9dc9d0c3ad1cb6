/*
 * Stand-in for the phone's contacts store, which Robolectric lacks: answers
 * ContactsContract.CommonDataKinds.Phone.CONTENT_URI with the number and display_name columns of
 * the rows given to insert.
 */
package dev.texts.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

public class ContactsStore extends ContentProvider {

  ArrayList<ContentValues> rows = new ArrayList<>();

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    // Ignores uri, selection, args and sort, returning every inserted row, unlike the phone's
    // contacts provider, which filters and sorts.
    MatrixCursor cur = new MatrixCursor(projection);
    for (ContentValues v : rows) {
      Object[] row = new Object[projection.length];
      for (int i = 0; i < row.length; i++) row[i] = v.get(projection[i]);
      cur.addRow(row);
    }
    return cur;
  }

  @Override
  public Uri insert(Uri uri, ContentValues v) {
    rows.add(v);
    return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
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
