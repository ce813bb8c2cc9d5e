/*
 * Wraps an instant as milliseconds since the epoch together with a matching Date, built from the
 * current time, a count of seconds or milliseconds, a Date, or text in the pattern yyyy-MM-dd
 * HH:mm:ss. The static from methods return null for null, zero or unparsable input, so callers
 * must check the result. setMillis keeps millis and asDate in step, and the formatting helpers
 * read asDate.
 */
package com.selmetec.mookieapp.model.types;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Timestamp implements Serializable {

 /**
  * Both formatters are static, shared by every instance, and use the default locale and time zone.
  */
 private static final SimpleDateFormat dateFormatJustMonthAndDay;
 private static final SimpleDateFormat dateFormatMysql;

 static {
  dateFormatJustMonthAndDay = new SimpleDateFormat("MMdd", Locale.getDefault());
  dateFormatMysql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
 }

 private Date asDate;
 private long millis;

 public Timestamp() {
  this.setMillis(System.currentTimeMillis());
 }

 public Timestamp(Timestamp copy) {
  this.millis = copy.millis;
  // Takes millis as is and refers to the same Date object as the source.
  this.asDate = copy.asDate;
 }

 /**
  * Example: 1500000000 is below the threshold and becomes 1500000000000 ms, while 20000000000 is
  * at or above it and is kept as milliseconds.
  */
 public Timestamp(long millisOrSecondsSinceNY1970) {
  // small values are taken as seconds, larger ones as milliseconds
  if (millisOrSecondsSinceNY1970 < 17514144000L) {
   this.setMillis(millisOrSecondsSinceNY1970 * 1000L);
  } else {
   this.setMillis(millisOrSecondsSinceNY1970);
  }
 }

 public static Timestamp from(Long millisOrSecondsSinceNY1970) {
  Timestamp timestamp = null;
  // Zero is treated like null, so a missing or zero field yields null.
  if ((millisOrSecondsSinceNY1970 != null) && (millisOrSecondsSinceNY1970 != 0)) {
   timestamp = new Timestamp(millisOrSecondsSinceNY1970);
  }
  return timestamp;
 }

 public static Timestamp from(Date date) {
  Timestamp timestamp = null;
  if (date != null) {
   timestamp = new Timestamp(date.getTime());
  }
  return timestamp;
 }

 public static Timestamp from(String dateTime) {
  Timestamp timestamp = null;
  try {
   if (dateTime != null) {
    // On a parse failure the trace is printed and null is returned.
    timestamp = new Timestamp(dateFormatMysql.parse(dateTime).getTime());
   }
  } catch (ParseException e) {
   e.printStackTrace();
  }
  return timestamp;
 }

 public long getMillis() {
  return millis;
 }

 public long getSeconds() {
  // Integer division truncates, so 1999 ms gives 1 s.
  return (millis / 1000);
 }

 public Date getDate() {
  return asDate;
 }

 private void setMillis(long millisSinceNY1970) {
  this.millis = millisSinceNY1970;
  this.asDate = new Date(this.millis);
 }

 public String format(String outputFormatString) {
  SimpleDateFormat outputFormat = new SimpleDateFormat(outputFormatString, Locale.getDefault());
  return outputFormat.format(this.asDate);
 }

 public boolean isSameMonthAndDay(Date someDate) {
  String fmtSomeDate = dateFormatJustMonthAndDay.format(someDate);
  String fmtMyDate = dateFormatJustMonthAndDay.format(this.asDate);
  // Only the MMdd text is compared, so the year and time of day are ignored.
  return fmtSomeDate.contentEquals(fmtMyDate);
 }

 @Override
 public String toString() {
  return this.asDate.toString();
 }
}
