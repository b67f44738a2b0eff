package com.wm.app.b2b.server;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Entries order by creation date, oldest first.
 */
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
		// An unparseable or missing string leaves the date null, and compareTo then sorts it before dated entries.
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
		// A null argument sorts after this entry.
		if(entry == null)
			return -1;
		else {
			// An entry without a date sorts before dated entries.
			Date other = entry.getDateCreated();
			if(this.dateCreated == null)
				return other == null ? 0 : -1;
			if(other == null)
				return 1;
			return this.dateCreated.compareTo(other);
		}
	}
	
	private Date convertToDate(String dateStr) {
		// Converts a date string in format "yyyy-MM-dd HH:mm:ss z" to Date
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", InvokeState.getCurrentLocale());
		Date date = null;
		try {
			date = dateStr == null ? null : df.parse(dateStr);
		} catch (ParseException e) { e.printStackTrace(); }
		return date;
	}

}
