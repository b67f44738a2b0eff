/*
 * Converts Date values to and from xsd:dateTime text. Encoding always writes UTC with
 * milliseconds. Decoding accepts date-time text with or without an offset, and also a date alone.
 */
package com.wm.soap.encoding;

import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.soap.coder.SoapCoderException;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/** Codes dates as xsd:dateTime, ISO 8601 text in UTC such as 2024-05-01T10:15:30.000Z. */
public class ISO8601DateTimeCoder implements ISimpleTypeCoder
{
    /**
     * The UTC zone is needed to format an Instant, which has no calendar fields of its own.
     */
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public boolean isSimpleTypeCoder()
    {
        return true;
    }

    public boolean isComplexTypeCoder()
    {
        return false;
    }

    public String encode(Date date)
    {
        return date == null ? null : OUT.format(date.toInstant());
    }

    public String encode(Object value)
    {
        // A non-Date value falls back to toString, and null stays null.
        return value instanceof Date ? encode((Date) value) : value == null ? null : value.toString();
    }

    /** A date from dateTime text; a time without zone is taken as UTC. */
    public Object decode(String text) throws SoapCoderException
    {
        if (text == null) return null;
        // Surrounding whitespace is removed before parsing.
        String t = text.trim();
        try {
            // parseBest tries an offset date-time first and a local one second.
            TemporalAccessor ta = DateTimeFormatter.ISO_DATE_TIME.parseBest(t, OffsetDateTime::from, java.time.LocalDateTime::from);
            if (ta instanceof OffsetDateTime) return Date.from(((OffsetDateTime) ta).toInstant());
            // Text without a zone is read as UTC, so "2024-05-01T10:15:30" gives the same instant
            // as the same text with Z.
            return Date.from(((java.time.LocalDateTime) ta).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            try {
                // Date-only text such as "2024-05-01" becomes midnight UTC. An offset on the date,
                // as in "2024-05-01+02:00", is parsed but ignored, because only year, month and
                // day are used.
                TemporalAccessor d = DateTimeFormatter.ISO_DATE.parse(t);
                return Date.from(java.time.LocalDate.of(d.get(ChronoField.YEAR), d.get(ChronoField.MONTH_OF_YEAR), d.get(ChronoField.DAY_OF_MONTH))
                        .atStartOfDay().toInstant(ZoneOffset.UTC));
            } catch (DateTimeParseException e2) {
                // Only the second parse failure is kept as the cause.
                throw new SoapCoderException("Not an ISO 8601 date: " + text, e2);
            }
        }
    }
}
