package com.wm.app.b2b.server.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.is.scheduler.MaskScheduleFactory;
import com.zallador.is.scheduler.Schedule;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The next run that a complex task's masks give (bit n of a mask: minute n, hour n, day n+1, month n+1). */
class MaskScheduleTest {

    static final DateTimeZone NY = DateTimeZone.forID("America/New_York");

    /** The schedule works in the server's time zone. */
    @BeforeAll
    static void zone() {
        DateTimeZone.setDefault(NY);
    }

    /** At 02:30 on the days of the month mask, every month. */
    static Schedule at0230(int dayOfMonthMask) {
        return MaskScheduleFactory.createSchedule(1L << 30, 1 << 2, dayOfMonthMask, 0, 0);
    }

    @Test
    void day31SkipsTheMonthsWithoutOne() {
        Schedule s = at0230(1 << 30);
        DateTime next = s.nextTime(new DateTime(2026, 11, 30, 12, 0, NY));
        assertEquals(new DateTime(2026, 12, 31, 2, 30, NY), next);
        assertEquals(new DateTime(2027, 1, 31, 2, 30, NY), s.nextTime(next));
        assertEquals(new DateTime(2027, 3, 31, 2, 30, NY), s.nextTime(new DateTime(2027, 2, 1, 0, 0, NY)));
    }

    @Test
    void aRunInTheSpringGapMovesToTheHourAfterIt() {
        // 14 March 2027: the clocks go from 02:00 to 03:00, there is no 02:30
        Schedule s = at0230(0);
        DateTime next = s.nextTime(new DateTime(2027, 3, 13, 3, 0, NY));
        assertEquals(new DateTime(2027, 3, 14, 3, 30, NY), next);
        assertEquals(new DateTime(2027, 3, 15, 2, 30, NY), s.nextTime(next));
    }

    @Test
    void theRepeatedAutumnHourRunsOnce() {
        // 1 November 2026: 01:00 to 02:00 comes twice
        Schedule s = MaskScheduleFactory.createSchedule(1L << 30, 1 << 1, 0, 0, 0);
        DateTime first = s.nextTime(new DateTime(2026, 11, 1, 0, 0, NY));
        assertEquals(new DateTime(2026, 11, 1, 1, 30, NY).withEarlierOffsetAtOverlap(), first);
        assertEquals(new DateTime(2026, 11, 2, 1, 30, NY), s.nextTime(first));
    }
}
