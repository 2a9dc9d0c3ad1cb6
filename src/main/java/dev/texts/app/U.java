/*
 * Shared helpers: theme colours, dp conversion, builders for views, drawables and layout params,
 * date formatting, phone number normalisation, contact lookup and the default-SMS-app check.
 * Numbers are compared through key, so contacts builds a map from key to display name and nameFor
 * looks an address up in it, falling back to pretty.
 */
package dev.texts.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class U {

  public static final int BG = 0xFF0B1220;
  public static final int CARD = 0xFF141E33;
  public static final int CARD2 = 0xFF1B2740;
  public static final int LINE = 0xFF243352;
  public static final int TXT = 0xFFE9EEFB;
  public static final int DIM = 0xFF93A0BD;
  public static final int GREEN = 0xFF2EE6A8;
  public static final int RED = 0xFFEF5B5B;
  public static final int BLUE = 0xFF38BDF8;

  /**
   * Rounds v times the screen density, so 16 at density 2.75 gives 44 pixels.
   */
  public static int dp(Context c, float v) {
    float d = c.getResources().getDisplayMetrics().density;
    return Math.round(v * d);
  }

  public static GradientDrawable bg(int color, int radiusDp, Context c) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(c, radiusDp));
    return d;
  }

  public static GradientDrawable bgStroke(int color, int radiusDp, int strokeColor, Context c) {
    GradientDrawable d = bg(color, radiusDp, c);
    d.setStroke(dp(c, 1), strokeColor);
    return d;
  }

  public static TextView text(Context c, String s, float sp, int color, boolean bold) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
    return t;
  }

  public static LinearLayout row(Context c) {
    LinearLayout r = new LinearLayout(c);
    r.setOrientation(LinearLayout.HORIZONTAL);
    r.setGravity(Gravity.CENTER_VERTICAL);
    return r;
  }

  public static LinearLayout col(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  /**
   * green selects the accent background with dark text, otherwise CARD2 with TXT; clearing the
   * state list animator removes the default press elevation animation.
   */
  public static Button button(Context c, String label, boolean green) {
    Button b = new Button(c);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(14);
    b.setTextColor(green ? 0xFF05230F : TXT);
    b.setBackground(bg(green ? GREEN : CARD2, 12, c));
    b.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
    b.setMinHeight(dp(c, 44));
    b.setStateListAnimator(null);
    return b;
  }

  public static int pad(Context c) {
    return dp(c, 16);
  }

  /**
   * Each call builds its own formatter in the default locale, so no SimpleDateFormat instance is
   * shared between calls or threads.
   */
  public static String fmtTime(long ts) {
    SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.getDefault());
    return f.format(new Date(ts));
  }

  public static String fmtDay(long ts) {
    SimpleDateFormat f = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
    return f.format(new Date(ts));
  }

  public static String fmtFull(long ts) {
    SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault());
    return f.format(new Date(ts));
  }

  /**
   * Keeps only ASCII digits, so "+1 (555) 010-2000" becomes "15550102000"; null gives an empty
   * string.
   */
  public static String digits(String s) {
    if (s == null) return "";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      if (ch >= '0' && ch <= '9') b.append(ch);
    }
    return b.toString();
  }

  // Last nine digits, so local and international forms of a number match
  public static String key(String s) {
    // With "15550102000" this returns "550102000"; strings of nine digits or fewer are returned
    // whole.
    String d = digits(s);
    if (d.length() > 9) d = d.substring(d.length() - 9);
    return d;
  }

  public static String pretty(String s) {
    String d = digits(s);
    // A 12-digit string starting with 254 is shown as 0 plus its last nine digits, so 254712345678
    // becomes 0712345678; anything else returns the original string, and null or empty returns
    // Unknown.
    if (d.startsWith("254") && d.length() == 12) return "0" + d.substring(3);
    return TextUtils.isEmpty(s) ? "Unknown" : s;
  }

  public static HashMap<String, String> contacts(Context c) {
    HashMap<String, String> map = new HashMap<>();
    Cursor cur = null;
    try {
      cur = c.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
          new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
              ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
          null, null, null);
      if (cur != null) {
        while (cur.moveToNext()) {
          String num = cur.getString(0);
          String name = cur.getString(1);
          if (num == null || name == null) continue;
          String k = key(num);
          // Numbers whose key has fewer than nine digits are skipped and never get a name; a later
          // row with the same key replaces an earlier name.
          if (k.length() >= 9) map.put(k, name);
        }
      }
    } catch (Exception e) {
    } finally {
      if (cur != null) cur.close();
    }
    return map;
  }

  public static String nameFor(HashMap<String, String> map, String address) {
    // A missing key falls back to the formatted address.
    String n = map.get(key(address));
    return n != null ? n : pretty(address);
  }

  public static void divider(Context c, LinearLayout parent) {
    View v = new View(c);
    v.setBackgroundColor(LINE);
    parent.addView(v, new LinearLayout.LayoutParams(-1, dp(c, 1)));
  }

  /**
   * w and h are raw LayoutParams values such as -1 for MATCH_PARENT and -2 for WRAP_CONTENT; only
   * the top margin is converted from dp.
   */
  public static LinearLayout.LayoutParams lp(int w, int h, Context c, int topDp) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
    p.topMargin = dp(c, topDp);
    return p;
  }

  public static void toast(Context c, String msg) {
    Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
  }

  /**
   * Newlines become spaces, and text longer than 90 characters is cut to 90 plus "...".
   */
  public static String snippet(String body) {
    if (body == null) return "";
    String b = body.replace('\n', ' ').trim();
    if (b.length() > 90) b = b.substring(0, 90) + "...";
    return b;
  }

  public static boolean isDefault(Context c) {
    try {
      String pkg = Telephony.Sms.getDefaultSmsPackage(c);
      // Returns false when no default is set, when it is another package or when the lookup
      // throws.
      return pkg != null && pkg.equals(c.getPackageName());
    } catch (Exception e) {
      return false;
    }
  }
}
