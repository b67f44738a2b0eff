/*
 * Rotates the server logs on a schedule: run() asks LogManager for a daily rotation, and the
 * static helpers give the delay before the first run and the repeat interval. The interval comes
 * from a system property in minutes and defaults to 24 hours.
 */
package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ArchiveLogJob
    implements Runnable
{
    public static final int INITIAL_INTERVAL_MSG = 1;
    public static final int INITIAL_INTERVAL_ERR = 2;
    public static final int INTERVAL_MSG         = 3;

    // Interval can be specified in minutes with system property watt.server.statsLogRotateInterval
    private static final int DEFAULT_INTERVAL_MINS = (24 * 60);      // 24 hours

    public void run()
    {
        LogManager.rotateDaily(true);
    }

    public static long getMillisUntilMidnight()
    {
        //GregorianCalendar (cal) are set to the current time
        GregorianCalendar cal = new GregorianCalendar();
        // Moves today's date to 23:59:59 and keeps the current milliseconds, so at 22:00 the
        // result is about 7,199,000 ms.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        long millis = cal.getTimeInMillis() - System.currentTimeMillis();
        return millis;
    }

    public static long getMillisUntilFirstRun() {
      long millis = getMillisUntilMidnight();
      // The first run uses whichever is shorter. With a 60-minute interval at 10:00, 3,600,000 ms
      // beats about 14 hours.
      if (getInterval() < millis) {
          millis = getInterval();
      }
      JournalLogger.logInfo(3, 35, Long.toString(ArchiveLogJob.getIntervalInMinutes()));
      return millis;
    }

    public static long getInterval()
    {
        return (getIntervalInMinutes() * 60 * 1000);
    }

    private static long getIntervalInMinutes()
    {
        // Long.getLong falls back to the default when the property is missing or not a valid long.
        return Long.getLong("watt.server.statsLogRotateInterval", DEFAULT_INTERVAL_MINS).longValue();
    }
}
