package com.wm.util.xform;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Formats and parses dates with SimpleDateFormat patterns. */
public class DateTimeDT {

  protected DateTimeDT() {
  }

  private static SimpleDateFormat format(String pattern, String timezone, Locale locale) {
    SimpleDateFormat f = locale == null ? new SimpleDateFormat(pattern)
        : new SimpleDateFormat(pattern, locale);
    if (timezone != null && timezone.length() > 0) {
      f.setTimeZone(TimeZone.getTimeZone(timezone));
    }
    return f;
  }

  /** The date in the pattern, in timezone (the local one when null) and locale. */
  public static String convertDate(Date date, String pattern, String timezone, Locale locale) {
    return date == null ? null : format(pattern, timezone, locale).format(date);
  }

  public static String convertDate(Date date, String pattern, String timezone) {
    return convertDate(date, pattern, timezone, null);
  }

  public static String currentDate(String pattern, String timezone) {
    return convertDate(new Date(), pattern, timezone, null);
  }

  /** The time (ms since 1970) in the pattern, local time zone. */
  public static String dateTimeFormat(long time, String pattern) {
    return convertDate(new Date(time), pattern, null, null);
  }

  /** The time (ms since 1970) that text gives in the pattern; IllegalArgumentException if none. */
  public static long dateTimeBuild(String text, String pattern) {
    try {
      return format(pattern, null, null).parse(text).getTime();
    } catch (ParseException e) {
      throw new IllegalArgumentException("\"" + text + "\" is no date of the form " + pattern, e);
    }
  }
}
