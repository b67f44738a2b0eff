package com.wm.util.io;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Names and roll-over times of files that start anew each day. */
public class DailyFileUtil {

  /** Where the date goes in a file name pattern; without it the date goes before the extension. */
  public static final String DATE_TOKEN = "%DATE%";

  protected DailyFileUtil() {
  }

  /**
   * Today's file name for a pattern: %DATE% replaced by yyyyMMdd, or "_yyyyMMdd" put before the
   * extension of the last path element ("logs/server.log" gives "logs/server_20260101.log").
   */
  public static String generateFilename(String pattern) {
    String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
    if (pattern.contains(DATE_TOKEN)) {
      return pattern.replace(DATE_TOKEN, date);
    }
    int slash = Math.max(pattern.lastIndexOf('/'), pattern.lastIndexOf('\\'));
    int dot = pattern.lastIndexOf('.');
    if (dot > slash + 1) {
      return pattern.substring(0, dot) + "_" + date + pattern.substring(dot);
    }
    return pattern + "_" + date;
  }

  /** The coming midnight, local time (ms since 1970). */
  public static long getMidnightTime() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    c.add(Calendar.DAY_OF_MONTH, 1);
    return c.getTimeInMillis();
  }
}
