/*
 * Computes the next time after a start time that satisfies five field schedules for months, days
 * of month, days of week, hours and minutes. nextTime checks the fields from largest to smallest,
 * and the first one that fails moves the time by its own advance step and recurses. A failing
 * month therefore jumps to the next month instead of stepping minute by minute. Hour handling also
 * accounts for daylight saving: it can run inside the hour after a spring-forward gap and skips an
 * hour that follows a recent transition.
 */
package com.zallador.is.scheduler;

import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.util.JournalLogger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class Schedule {

    protected final MonthsSchedule monthsSchedule;
    protected final DaysOfMonthSchedule daysOfMonthSchedule;
    protected final DaysOfWeekSchedule daysOfWeekSchedule;
    protected final HoursSchedule hoursSchedule;
    protected final MinutesSchedule minutesSchedule;

    public Schedule(MonthsSchedule monthsSchedule,
                    DaysOfMonthSchedule daysOfMonthSchedule,
                    DaysOfWeekSchedule daysOfWeekSchedule,
                    HoursSchedule hoursSchedule,
                    MinutesSchedule minutesSchedule) {

        this.monthsSchedule = monthsSchedule;
        this.daysOfMonthSchedule = daysOfMonthSchedule;
        this.daysOfWeekSchedule = daysOfWeekSchedule;
        this.hoursSchedule = hoursSchedule;
        this.minutesSchedule = minutesSchedule;
    }

    public DateTime nextTime(DateTime fromTime) {
        return nextTime(fromTime, true);
    }

    public DateTime nextTime(DateTime fromTime, boolean goForward) {
        return nextTime(fromTime, goForward, 0);
    }

    /**
     * depth counts recursive calls and throws past 10000; an unsatisfiable schedule such as month
     * 2 with day 30 keeps advancing until this limit is reached.
     */
    public DateTime nextTime(DateTime fromTime, boolean goForward, int depth) {

        // Usually we'll advance minute by minute until we match the schedule

        DateTime working = fromTime;

        if (depth > 10000) {
            throw new RuntimeException("Internal error in scheduler");
        }

        // Move on to the start of the next minute
        
        if (goForward) {
            // Only the first call moves forward, e.g. 08:00:33 to 08:01:00; recursive calls pass
            // false because each advance already lands on a fresh start.
            working = DSTUtil.toNextMinute(working);
        }

        if (!monthsSchedule.matches(working)) {
            return nextTime(monthsSchedule.advance(working), false, depth+1);
        }
        // Both day fields must match, so day 13 with Friday needs a Friday the 13th; an empty
        // field accepts any day.
        if (!daysOfMonthSchedule.matches(working)) {
            return nextTime(daysOfMonthSchedule.advance(working), false, depth+1);
        }
        if (!daysOfWeekSchedule.matches(working)) {
            return nextTime(daysOfWeekSchedule.advance(working), false, depth+1);
        }

        DateTimeZone zone = working.getZone();

        if (!hoursSchedule.matches(working)) {
            if (!zone.isFixed()) {
                LocalDateTime ldt = working.toLocalDateTime();
                LocalDateTime adv = ldt.plusHours(1);
                // If the next local hour is a scheduled hour that the default zone skips, the run
                // moves into the hour after the gap. E.g. with hours {2} and a 02:00 to 03:00 gap,
                // the first matching minute from 03:00 is returned.
                if (DSTUtil.isGapMatch(hoursSchedule, adv)) {

                    // Find the next matching minute in the hour after the gap hour, and thereby
                    // step over the gap

                    DateTime dt = adv.plusHours(1).withMinuteOfHour(0).toDateTime();
                    while (!minutesSchedule.matches(dt)) {
                        dt = minutesSchedule.advance(dt);
                    }
                    // The result is accepted only if that minute is still within the hour after
                    // the gap; otherwise the normal hour advance below is used.
                    if (dt.getHourOfDay() == adv.getHourOfDay() + 1) {
                        return dt;
                    }
                }
            }
            return nextTime(hoursSchedule.advance(working), false, depth+1);
        }

        // Uses contains rather than matches, so the overlap skip applies only to hours listed
        // explicitly. With an empty hours schedule, every minute after a transition can still
        // match.
        if (!zone.isFixed() && hoursSchedule.contains(working.getHourOfDay())) {
            // A listed hour within one hour after the zone's previous transition is skipped, so a
            // repeated local hour after clocks go back does not fire a second time.
            if (DSTUtil.isOverlapHour(working)) {
                return nextTime(hoursSchedule.advance(working), false, depth+1);
            }
        }

        if (!minutesSchedule.matches(working)) {
            return nextTime(minutesSchedule.advance(working), false, depth+1);
        }

        // Every field matches, so this minute is the next run time.
        return working;
    }

    public MonthsSchedule getMonthsSchedule() {
        return monthsSchedule;
    }

    public DaysOfMonthSchedule getDaysOfMonthSchedule() {
        return daysOfMonthSchedule;
    }

    public DaysOfWeekSchedule getDaysOfWeekSchedule() {
        return daysOfWeekSchedule;
    }

    public HoursSchedule getHoursSchedule() {
        return hoursSchedule;
    }

    public MinutesSchedule getMinutesSchedule() {
        return minutesSchedule;
    }

    public boolean equals(Object obj) {
        if (obj instanceof Schedule) {
            Schedule other = (Schedule) obj;
            // areEqual lets a null field equal only another null field.
            return areEqual(monthsSchedule, other.monthsSchedule) &&
                areEqual(daysOfMonthSchedule, other.daysOfMonthSchedule) &&
                areEqual(daysOfWeekSchedule, other.daysOfWeekSchedule) &&
                areEqual(hoursSchedule, other.hoursSchedule) &&
                areEqual(minutesSchedule, other.minutesSchedule);
        }
        return false;
    }

    public int hashCode() {
        // toString prints every field, so equal schedules give the same hash.
        return toString().hashCode();
    }

    /**
     * Produces, e.g., "months: [1, 6]; daysOfMonth: []; daysOfWeek: []; hours: [9]; minutes: [0]",
     * with no separator after minutes.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        addField(sb, "months",      monthsSchedule,     true);
        addField(sb, "daysOfMonth", daysOfMonthSchedule, true);
        addField(sb, "daysOfWeek",  daysOfWeekSchedule,  true);
        addField(sb, "hours",       hoursSchedule,      true);
        addField(sb, "minutes",     minutesSchedule,    false);
        return sb.toString();
    }

    private StringBuilder addField(StringBuilder sb, String name, FieldSchedule fs, boolean addSemicolon) {
        sb.append(name).append(": ").append(fs);
        if (addSemicolon) {
            sb.append("; ");
        }
        return sb;
    }

    private boolean areEqual(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }

    public void debug(String str) {
        JournalLogger.log(SchedBundle.DEBUG, 137, 10, str);
    }

    // Dump a DateTime, millis/epoch style, as well as a printable string

    public void debug(String field, DateTime dt) {
        // The name is padded to 20 characters so values line up, followed by the epoch millis in
        // parentheses.
        String str = String.format("%-20s: %s (%d)", field, dt, dt.getMillis());
        debug(str);
    }

    public void debug(String field, Object value) {
        String str = String.format("%-20s: %s", field, value);
        debug(str);
    }
}
