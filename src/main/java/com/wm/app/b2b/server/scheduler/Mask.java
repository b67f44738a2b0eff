/*
 * Finds the next run time of a recurring task described by bit masks over minutes, hours, days of
 * month, days of week and months. The constructor sets the next run to the later of start and now,
 * then calls getValidTime. getValidTime either asks a Schedule built from the same masks or, when
 * the legacyScheduler config flag is set, walks a Calendar forward field by field until every mask
 * matches. calcNextTime repeats the search after the current next run. A zero mask matches any
 * value.
 */
package com.wm.app.b2b.server.scheduler;

import com.zallador.is.scheduler.Schedule;
import com.talrero.is.scheduler.MaskScheduleFactory;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Config;

import java.util.Calendar;

import org.joda.time.DateTime;

public final class Mask extends BaseTime {
    /**
     * Field minimums turn Calendar values into zero-based bit positions; fields 2, 7, 5, 11 and 12
     * are MONTH, DAY_OF_WEEK, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE.
     */
    private static final int minMonth = Calendar.getInstance().getMinimum(2);
    private static final int minDoW = Calendar.getInstance().getMinimum(7);
    private static final int minDoM = Calendar.getInstance().getMinimum(5);
    private static final int minHour = Calendar.getInstance().getMinimum(11);
    private static final int minMin = Calendar.getInstance().getMinimum(12);
    /**
     * Used only by the legacy search; it is set non-lenient in the constructor, so invalid field
     * values throw IllegalArgumentException.
     */
    private final Calendar cal = Calendar.getInstance();
    long minuteMask;
    int hourMask;
    int dayOfMonthMask;
    int monthMask;
    int dayOfWeekMask;
    boolean runFromEnd;
    private int lowDay;
    private int lowHour;
    private int lowMin;
    private final Schedule schedule;

    public Mask(long minuteMask, int hourMask, int dayOfMonthMask, int dayOfWeekMask, int monthMask, boolean runFromEnd, long start, long end) throws ServiceException {
        this.schedule = MaskScheduleFactory.createSchedule(minuteMask, hourMask, dayOfMonthMask, dayOfWeekMask, monthMask);
        this.minuteMask = minuteMask;
        this.hourMask = hourMask;
        this.dayOfMonthMask = dayOfMonthMask;
        this.dayOfWeekMask = dayOfWeekMask;
        this.monthMask = monthMask;
        this.runFromEnd = runFromEnd;
        this.gStart = start;
        this.gEnd = end;
        long now = System.currentTimeMillis();
        this.gNextRun = start < now ? now : start;
        boolean debug = ScheduleManager.debugEnabled();
        if (debug) {
            ScheduleManager.debug("current time: " + new DateTime());
            ScheduleManager.debug("Mask.init: gStart: " + this.gStart + "; gEnd: " + this.gEnd + "; now: " + now + "; gNextRun: " + this.gNextRun + " (" + new DateTime(this.gNextRun) + ")");
        }

        this.gType = 2;
        this.lowDay = lowbit((long)dayOfMonthMask) + 1;
        // The lowest set bit gives the earliest allowed hour and minute, which the legacy search
        // jumps to when it enters a new day or month; an empty mask gives 0.
        this.lowHour = lowbit((long)hourMask);
        this.lowMin = lowbit(minuteMask);
        this.cal.setLenient(false);
        // When start is not in the future the search must move past the current time (the legacy
        // path steps one minute); a future start may itself be chosen.
        if (start <= now) {
            this.getValidTime(true);
        } else {
            this.getValidTime(false);
        }

    }

    public void calcNextTime() throws ServiceException {
        this.getValidTime(true);
    }

    private void getValidTime(boolean next) throws ServiceException {
        boolean debug = ScheduleManager.debugEnabled();
        // The flag is read on every call, so changing it affects the next calculation.
        boolean legacyTimeCalc = Config.getBooleanProperty(false, "watt.server.scheduler.legacyScheduler");
        if (legacyTimeCalc) {
            if (debug) {
                ScheduleManager.debug("Mask.getValidTime(): using legacy implementation of schedule");
            }

            this.getValidTimeLegacy(next);
        } else {
            if (debug) {
                ScheduleManager.debug("Mask.getValidTime(): using new implementation of schedule; nextRun: " + this.gNextRun + " (" + new DateTime(this.gNextRun) + "))");
            }

            // Truncates to whole seconds before asking the Schedule, e.g. 90061500 becomes
            // 90061000.
            long fromTime = this.gNextRun / 1000L * 1000L;
            DateTime runAt = this.schedule.nextTime(new DateTime(fromTime), next);
            this.gNextRun = runAt.getMillis();
            if (debug) {
                ScheduleManager.debug("Mask.getValidTime(): from: " + fromTime + " (" + new DateTime(fromTime) + "); runAt: " + runAt + "; nextRun: " + this.gNextRun);
            }
        }

    }

    private void getValidTimeLegacy(boolean next) throws ServiceException {
        try {
            // Starts from the current next run with seconds and milliseconds zeroed; with next
            // set, it steps one minute so the current minute cannot be picked again.
            this.cal.setTimeInMillis(this.gNextRun);
            this.cal.set(13, 0);
            this.cal.set(14, 0);
            if (next) {
                this.cal.add(12, 1);
            }

            // Bounds the search to 12 years ahead; masks that never line up, such as only day 31
            // with only February, end in ServiceException.
            int bailoutyear = this.cal.get(1) + 12;

            while(this.cal.get(1) < bailoutyear) {
                int prevMonth = this.cal.get(2);

                // Advances one month at a time until the month mask matches; if the month changed,
                // the search restarts at day one at the earliest allowed hour and minute.
                while(!matches(this.cal.get(2) - minMonth, (long)this.monthMask)) {
                    this.cal.add(2, 1);
                }

                if (this.cal.get(2) != prevMonth) {
                    this.cal.set(5, minDoM);
                    this.cal.set(11, this.lowHour);
                    this.cal.set(12, this.lowMin);
                }

                // prevMonth is reused as scratch storage: here it holds the month, later the day
                // of month and then the hour.
                prevMonth = this.cal.get(2);
                int startDay = this.cal.get(5);

                // The day must satisfy both the day-of-week and the day-of-month masks; if
                // stepping days crosses into another month, the else branch resets hour and minute
                // and the outer loop checks the month again.
                while(!matches(this.cal.get(7) - minDoW, (long)this.dayOfWeekMask) || !matches(this.cal.get(5) - minDoM, (long)this.dayOfMonthMask)) {
                    this.cal.add(5, 1);
                }

                if (this.cal.get(2) == prevMonth) {
                    if (this.cal.get(5) != startDay) {
                        this.cal.set(11, this.lowHour);
                        this.cal.set(12, this.lowMin);
                    }

                    prevMonth = this.cal.get(5);
                    int startHour = this.cal.get(11);

                    // The hour search may roll past midnight; then the minute is reset and the
                    // outer loop checks month and day again.
                    while(!matches(this.cal.get(11) - minHour, (long)this.hourMask)) {
                        this.cal.add(11, 1);
                    }

                    if (this.cal.get(5) != prevMonth) {
                        this.cal.set(12, this.lowMin);
                    } else {
                        if (this.cal.get(11) != startHour) {
                            this.cal.set(12, this.lowMin);
                        }

                        prevMonth = this.cal.get(11);

                        // Example: hour mask bit 9 only and minute bits 0 and 30, next run 09:10
                        // with next set: the search steps to 09:11, the hour matches, minutes
                        // advance to 09:30 in the same hour, so 09:30 becomes the next run.
                        while(!matches(this.cal.get(12) - minMin, this.minuteMask)) {
                            this.cal.add(12, 1);
                        }

                        if (this.cal.get(11) == prevMonth) {
                            this.gNextRun = (long)Math.floor(this.cal.getTimeInMillis() / 1000L) * 1000L;
                            return;
                        }
                    }
                } else {
                    this.cal.set(11, this.lowHour);
                    this.cal.set(12, this.lowMin);
                }
            }

            if (ScheduleManager.debugEnabled()) {
                ScheduleManager.debug("Mask.getValidTime(): couldn't find a valid date searching 12 years in the future (so bailing out)");
            }

            throw new ServiceException("Invalid date/time");
        } catch (IllegalArgumentException il) {
            Server.logError(il);
            throw new ServiceException("Invalid date/time");
        }
    }

    /**
     * Tests bit number bit of mask, e.g. matches(3, 0b1000) is true; a zero mask matches every
     * value.
     */
    private static boolean matches(int bit, long mask) {
        return mask == 0L || (mask >> bit & 1L) == 1L;
    }

    /**
     * Gives the index of the lowest set bit, e.g. 0b10100 gives 2; a zero mask also gives 0.
     */
    private static int lowbit(long mask) {
        for(int index = 0; mask != 0L; ++index) {
            if ((mask & 1L) == 1L) {
                return index;
            }

            mask >>= 1;
        }

        return 0;
    }
}
