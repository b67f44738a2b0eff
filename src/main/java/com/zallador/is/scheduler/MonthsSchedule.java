/*
 * Month-of-year field of a Schedule, matched on 1 to 12; advance jumps to midnight on the first of
 * the following month.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;

public class MonthsSchedule extends FieldSchedule {

    public MonthsSchedule() {
        super();
    }

    public MonthsSchedule(Collection<Integer> months) {
        super(months);
    }

    public MonthsSchedule(Integer... months) {
        this(Arrays.asList(months));
    }

    public DateTime advance(DateTime dateTime) {
        // Moving to the 1st before adding a month makes 31 January become 1 February instead of a
        // clamped day.
        return dateTime.withDayOfMonth(1).toLocalDate().toDateTimeAtStartOfDay().plusMonths(1);
    }

    public boolean matches(DateTime dateTime) {
        int monthOfYear = dateTime.getMonthOfYear();
        return matches(monthOfYear);
    }

}
