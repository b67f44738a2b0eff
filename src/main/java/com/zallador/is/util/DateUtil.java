package com.zallador.is.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Miscellaneous utility methods to encoder and decode dates and times.
 */
public class DateUtil {
	
	/**
	 * Initialize a DateUtil object.  The constructor is disabled since this class
	 * contains only static utility methods.
	 */
	private DateUtil() {
		// disallow instantiation
	}
	
    /**
     * Convert string to date.
     * 
     * @param dateString String The ISO8601 date (i.e. "YYYY-MM-DD") to parse or null.
     * 
     * @return Date The date parsed from the String, or null if no dateString supplied.
     */
	public static Date stringToDate(String dateString) {
		Date date= null;
		if( dateString != null ) {			
			LocalDate localDate = LocalDate.parse(dateString, DateTimeFormatter.ISO_LOCAL_DATE);
			// The date is taken as midnight in the server's default zone, so the resulting instant
			// depends on that zone.
			date = Date.from(Instant.from(localDate.atStartOfDay(ZoneId.systemDefault())));
		}
		return date;
	}

    /**
     * Convert string to date.
     * 
     * @param datetimeString String The ISO8601 date and time (i.e. "2011-12-03T10:15:30Z") to parse or null.
     * 
     * @return Date The date parsed from the String, or null if no dateString supplied.
     */
	public static Date stringToDatetime(String datetimeString) {
		Date date = null;
		if( datetimeString != null ) {
			// The input must carry an offset or "Z"; a string without one throws
			// DateTimeParseException.
			ZonedDateTime zonedDateTime = ZonedDateTime.parse(datetimeString, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
			date = Date.from(zonedDateTime.toInstant());
		}		
		return date;
	}
	
	/**
	 * Get date as a String.
	 * @param date Date The date to encoder to string.
	 * @return String The date encoded as an ISO8601 date string (i.e. "YYYY-MM-DD"), or null if no date specified.
	 */
	public static String dateToString(Date date) {
		String dateStr = null;
		if( date != null ) {
		    // The local date is taken in the default zone, so the same instant can give different
		    // days on servers in different zones.
		    dateStr = date.toInstant()
		      .atZone(ZoneId.systemDefault())
		      .toLocalDate()
		      .toString();
		}
		return dateStr;
	}
	
	/**
	 * Get date as a String.
	 * @param datetime Date The Date to encoder to string.
	 * @return String The date encoded as an ISO8601 date-time string (i.e. "2011-12-03T10:15:30Z"), or null if no date specified.
	 */
	public static String datetimeToString(Date datetime) {
		String datetimeStr = null;
		if( datetime != null ) {
			// Output is always in UTC, so it ends in "Z", for example "2011-12-03T10:15:30Z",
			// whatever the server's zone.
			datetimeStr = ZonedDateTime.ofInstant(datetime.toInstant(), ZoneId.of("UTC")).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		}
		return datetimeStr;
	}

}
