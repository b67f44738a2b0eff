/*
 * Pairs a password value with its creation time. Entries order by that time, oldest first. The
 * time is either now or parsed from a "yyyy-MM-dd HH:mm:ss z" string using the current invoke
 * locale.
 */
package com.wm.app.b2b.server;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PasswordEntry implements Comparable<PasswordEntry>{
	
	private Date dateCreated;
	private String value;
	
	public PasswordEntry(String value)
	{
		this.dateCreated = new Date();
		this.value = value;
	}
	
	public PasswordEntry(String dateCreated, String value)
	{
		this.dateCreated = convertToDate(dateCreated);
		this.value = value;
	}
	
	public Date getDateCreated() {
		return this.dateCreated;
	}
	
	public String getValue() {
		return this.value;
	}

	@Override
	public int compareTo(PasswordEntry entry) {
		// A null argument makes this entry sort before it.
		if(entry == null)
			return -1;
		else {
			return this.dateCreated.compareTo(entry.getDateCreated());
		}
	}
	
	private Date convertToDate(String dateStr) {
		// Converts a date string in format "yyyy-MM-dd HH:mm:ss z" to Date
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", InvokeState.getCurrentLocale());
		Date date = null;
		try {
			// When the string fails to parse, the stack trace is printed and the method returns
			// null.
			date = df.parse(dateStr);
		} catch (ParseException e) { e.printStackTrace(); }
		return date;
	}

}
