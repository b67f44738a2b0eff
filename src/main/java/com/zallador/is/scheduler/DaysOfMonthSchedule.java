/*
 * Day-of-month field of a Schedule: matches tests the date's day of month against the set, and
 * advance moves to the start of the next day.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;

public class DaysOfMonthSchedule extends FieldSchedule {

    public DaysOfMonthSchedule() {
        super();
    }

    public DaysOfMonthSchedule(Collection<Integer> days) {
        super(days);
    }

    public DaysOfMonthSchedule(Integer... days) {
        this(Arrays.asList(days));
    }

    public DateTime advance(DateTime dateTime) {
        // The day is added before time is dropped, and the result is midnight in the default zone.
        return dateTime.plusDays(1).toLocalDate().toDateTimeAtStartOfDay();
    }

    public boolean matches(DateTime dateTime) {
        int dayOfMonth = dateTime.getDayOfMonth();
        return matches(dayOfMonth);
    }

}
