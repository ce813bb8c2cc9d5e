/*
 * Static logging helper. Every out overload ends in out(String), which appends a timestamped line
 * tagged with native heap size to a shared in-memory buffer, writes it to logcat under the tag set
 * by init, and forwards it to Crashlytics. init should run first, or logcat receives a null tag.
 * The buffer is never cleared in this class, and getBuffer returns the live buffer rather than a
 * snapshot.
 */
package com.selmetec.mookieapp.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class DebugBox {

  static private String tag;
  static private final StringBuffer debugText = new StringBuffer();

  // Calendar for getting timestamps
  static private final Calendar calendar = Calendar.getInstance();

  private static Crashlytics mCrashlytics;

  static public void init(String tag) {
    DebugBox.tag = tag;
  }

  static public StringBuffer getBuffer() {
    return debugText;
  }

  static public void out(String message) {
    // The prefix looks like "[09:05:07.042, mem=123456] ", and the heap size is read again for
    // logcat, so the two numbers can differ.
    debugText.append("[").append(getTimeStamp()).append(", mem=").append(Debug.getNativeHeapSize())
        .append("] ");
    if (message != null) {
      debugText.append(message).append("\n");
      Log.d(tag, "[mem=" + Debug.getNativeHeapSize() + "]: " + message);

      // Crashlytics
      if (mCrashlytics != null) {
        mCrashlytics.core.log(message);
      } else {
        // getInstance is retried on each call until it returns an instance, which is then cached
        // in mCrashlytics.
        mCrashlytics = Crashlytics.getInstance();

        // Instance may still be null
        if (mCrashlytics != null) {
          // Send log msg to Crashlytics
          mCrashlytics.core.log(message);
        }

      }

    } else {
      // A null message still gets the prefix, then "NULL"; it is not sent to Crashlytics.
      debugText.append("NULL\n");
      Log.d(tag, "NULL");
    }
  }

  static public void out(String tag, String message) {
    if (tag != null && tag.length() > 0) {
      // The tag is logged as a line of its own ("Foo: "), followed by a second line with the
      // message.
      out(tag + ": ");
    }
    out(message);
  }

  static public void out(Exception exception) {
    if (exception != null) {
      exception.printStackTrace();
      out(exception.getMessage());
    } else {
      out("Exception: null");
    }
  }

  static public void out(Intent intent) {
    // The intent must be non-null, and each extra becomes its own line.
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      Set<String> keys = bundle.keySet();
      for (String key : keys) {
        out("Intent[" + key + "=" + bundle.get(key) + "]");
      }
    }
  }

  /**
   * Logs one line such as "{1 => a, 2 => null}"; a null array logs nothing.
   */
  public static void out(SparseArray<?> sarray) {
    final StringBuilder buffer = new StringBuilder();
    if (sarray != null) {
      buffer.append('{');
      for (int i = 0; i < sarray.size(); i++) {
        buffer.append(sarray.keyAt(i)).append(" => ");
        if (sarray.valueAt(i) == null) {
          buffer.append("null");
        } else {
          String value = sarray.valueAt(i).toString();
          buffer.append(value);
        }
        if (i < sarray.size() - 1) {
          buffer.append(", ");
        }
      }
      buffer.append('}');
      out(buffer.toString());
    }
  }

  static synchronized private StringBuffer getTimeStamp() {
    calendar.setTime(new Date());

    StringBuffer s = new StringBuffer();
    // Zero added to hours if <10
    s.append(calendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "").append(
        calendar.get(Calendar.HOUR_OF_DAY)).append(":");
    // Zero added to minutes and seconds if <10
    s.append(calendar.get(Calendar.MINUTE) < 10 ? "0" : "").append(calendar.get(Calendar.MINUTE))
        .append(":");
    s.append(calendar.get(Calendar.SECOND) < 10 ? "0" : "").append(calendar.get(Calendar.SECOND))
        .append(".");
    // Milliseconds padded to 3 digits
    s.append(calendar.get(Calendar.MILLISECOND) < 100 ? "0" : "");
    s.append(calendar.get(Calendar.MILLISECOND) < 10 ? "0" : "");
    s.append(calendar.get(Calendar.MILLISECOND));

    return s;
  }

}
