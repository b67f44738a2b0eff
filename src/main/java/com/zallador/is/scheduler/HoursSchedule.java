/*
 * Hour-of-day field of a Schedule; advance moves to the top of the next local hour and skips an
 * hour that the default zone's clock change leaves out.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class HoursSchedule extends FieldSchedule {

    public HoursSchedule() {
        super();
    }

    public HoursSchedule(Collection<Integer> hours) {
        super(hours);
    }

    public HoursSchedule(Integer... hours) {
        this(Arrays.asList(hours));
    }

    public DateTime advance(DateTime dateTime) {
        LocalDateTime ldt = dateTime.toLocalDateTime();
        
        // E.g. 01:37 becomes 02:00; if 02:00 lies in a spring-forward gap, it becomes 03:00.
        ldt = ldt.plusHours(1).withMinuteOfHour(0);
        
        DateTimeZone zone = DateTimeZone.getDefault();
        if (zone.isLocalDateTimeGap(ldt)) {
            ldt = ldt.plusHours(1);
        }

        // Converted in the default zone, the same zone the gap check uses.
        return ldt.toDateTime();
    }

    public boolean matches(DateTime dateTime) {
        int hourOfDay = dateTime.getHourOfDay();
        return matches(hourOfDay);
    }

}
