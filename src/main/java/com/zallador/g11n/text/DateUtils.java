package com.zallador.g11n.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats dates for display independent of the server's time zone.
 */
public class DateUtils {

    /**
     * The date as GMT date and time, such as 2024-03-07 09:05:12 GMT.
     */
    public static String getGmtDateTimeString(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }
}
