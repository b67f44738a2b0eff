/*
 * Day-of-week field of a Schedule, matched on Joda's ISO day of week (1 Monday to 7 Sunday);
 * advance moves to the next day's start.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;

public class DaysOfWeekSchedule extends FieldSchedule {

    public DaysOfWeekSchedule() {
        super();
    }

    public DaysOfWeekSchedule(Collection<Integer> days) {
        super(days);
    }

    public DaysOfWeekSchedule(Integer... days) {
        this(Arrays.asList(days));
    }

    public DateTime advance(DateTime dateTime) {
        // Truncates to midnight in the default zone first, then adds one day.
        return dateTime.toLocalDate().toDateTimeAtStartOfDay().plusDays(1);
    }

    public boolean matches(DateTime dateTime) {
        int dayOfWeek = dateTime.getDayOfWeek();
        return matches(dayOfWeek);
    }

}
