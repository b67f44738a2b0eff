package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.util.event.Event;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the server's events: an event names its source, shows its fields as an IData and has a
 * signature by which events of the same kind and cause are grouped.
 */
public abstract class BaseEvent extends Event
{
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";

	public BaseEvent(Object source)
	{
		super(source);
	}

	public abstract IData getEventData();

	public abstract String getSignature();

	protected String formatDate(Date date)
	{
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}
}
