/*
 * Minute-of-hour field of a Schedule; advance adds a single minute, so Schedule steps minute by
 * minute until a listed minute is reached.
 */
package com.zallador.is.scheduler;

import java.util.Arrays;
import java.util.Collection;

import org.joda.time.DateTime;

public class MinutesSchedule extends FieldSchedule {
    
    public MinutesSchedule() {
        super();
    }
    
    public MinutesSchedule(Collection<Integer> minutes) {
        super(minutes);
    }
    
    public MinutesSchedule(Integer... minutes) {
        this(Arrays.asList(minutes));
    }
    
    public DateTime advance(DateTime dateTime) {
        return dateTime.plusMinutes(1);
    }

    public boolean matches(DateTime dateTime) {
        int minuteOfHour = dateTime.getMinuteOfHour();
        return matches(minuteOfHour);
    }
}
