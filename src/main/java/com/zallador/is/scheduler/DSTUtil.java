package com.zallador.is.scheduler;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Helpers for daylight-saving edges and for rounding times down to a minute or an hour.
 */
public class DSTUtil {

    public static boolean isOverlapHour(DateTime dt) {
        // Fixed zones never transition, so they can never have an overlap.
        if (dt.getZone().isFixed()) {
            return false;
        }

        long prev = dt.getZone().previousTransition(dt.getMillis());
        DateTime prevDt = new DateTime(prev, dt.getZone());

        long diff = dt.getMillis() - prev;
        final long oneHour = 60 * 60 * 1000L;
        // Only the first hour after the most recent transition can be a repeated hour.
        if (diff <= oneHour) {

            // We are now in the 1 hour period that immediately follows the previous transition

            LocalDateTime prevLdt = prevDt.toLocalDateTime();

            // Get the time immediately after the previous transition

            long nextTime = prev + 1;
            // The time is taken 1 ms after the transition. If its local hour equals the hour just
            // before, the clocks went back and this wall hour occurs twice.
            DateTime nextDt = new DateTime(nextTime, dt.getZone());
            LocalDateTime nextLdt = nextDt.toLocalDateTime();

            // If the hours are different, we're in one of those red-herring moments when
            // the DST transition happened at 00:00, e.g. Brazil.  So that doesn't count.

            if (nextLdt.getHourOfDay() == prevLdt.getHourOfDay()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gap hours are local times skipped by a forward transition in the given zone.
     */
    public static boolean isGapHour(LocalDateTime dt, DateTimeZone zone) {
        return zone.isLocalDateTimeGap(dt);
    }

    public static boolean isGapMatch(HoursSchedule schedule, LocalDateTime ldt) {
        // The check always uses the JVM default zone, not the zone of the DateTime being
        // scheduled.
        DateTimeZone zone = DateTimeZone.getDefault();
        if (DSTUtil.isGapHour(ldt, zone)) {
            int hour = ldt.getHourOfDay();
            return schedule.matches(hour);
        }
        return false;
    }

    // Return the start of the next minute.
    //
    // e.g. 2014-10-29T08:00:33 --> 2014-10-29T08:01:00

    public static DateTime toNextMinute(DateTime dateTime) {

        // Add a minute
        dateTime = dateTime.plusMinutes(1);

        // Round down to second 0
        return roundDownSecond(dateTime);
    }

    /**
     * Truncates to whole minutes in epoch millis, e.g. 08:00:33.250 becomes 08:00:00.000. Because
     * it works on UTC millis, it is only exact for zones whose offset is a whole number of
     * minutes.
     */
    public static DateTime roundDownSecond(DateTime dateTime) {
        long millis = dateTime.getMillis();
        long seconds = millis / 1000;
        long rounded = seconds - (seconds % 60);
        millis = rounded * 1000;
        return new DateTime(millis, dateTime.getZone());
    }

    // Return the start of the next hour.
    //
    // e.g. 2014-10-29T08:00:33 --> 2014-10-29T09:00:00

    public static DateTime toNextHour(DateTime dateTime) {

        // Add an hour
        dateTime = dateTime.plusHours(1);

        // Round down to minute 0
        return roundDownMinute(dateTime);
    }

    /**
     * Truncates to the whole hour in UTC millis, e.g. 08:42:33.250 becomes 08:00:00.000. Zones
     * with a half-hour offset land on :30 local time.
     */
    public static DateTime roundDownMinute(DateTime dateTime) {
        long num = dateTime.getMillis();

        long ms = (num % 1000);
        num -= ms;

        num /= 1000;
        long sec = (num % 60);
        num -= sec;

        num /= 60;
        long min = (num % 60);
        num -= min;

        // At this point num holds whole minutes with the minute-of-hour removed, so it is scaled
        // back to millis.
        num = num * 60 * 1000;
        return new DateTime(num, dateTime.getZone());
    }

}
