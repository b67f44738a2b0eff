/*
 * Wraps a journal log entry. The pipeline gets the entry's product id, major and minor codes,
 * level, time and message as strings. The signature is productId.major.minor, so product P with
 * major 3 and minor 7 gives "P.3.7", which subscriber filters match.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.log.JournalLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Date;

/**
 * An entry of the server's journal log at error level. The no-argument form is the sample that
 * registers the event type.
 */
public class JournalEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * The entry is transient, so a deserialized event has a null entry; it then gives an empty
	 * record and the type name as signature.
	 */
	private transient JournalLogEntry entry;

	public JournalEvent()
	{
		super("JournalEvent");
	}

	public JournalEvent(JournalLogEntry entry)
	{
		super(entry == null ? "JournalEvent" : entry);
		this.entry = entry;
	}

	public JournalLogEntry getJournalLogEntry()
	{
		return entry;
	}

	public IData getEventData()
	{
		if (entry == null)
			return IDataFactory.create();
		return IDataFactory.create(new Object[][]
		{
			{ "productId", entry.getProductId() },
			{ "major", String.valueOf(entry.getMajor()) },
			{ "minor", String.valueOf(entry.getMinor()) },
			{ "level", String.valueOf(entry.getLevel()) },
			{ "time", formatDate(new Date(entry.getTime())) },
			{ "message", entry.getMessage() }
		});
	}

	public String getSignature()
	{
		return entry == null ? "JournalEvent" : entry.getProductId() + "." + entry.getMajor() + "." + entry.getMinor();
	}

	public String toString()
	{
		return entry == null ? "JournalEvent" : entry.getMessage();
	}
}
