package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Date;

/**
 * Alarm raised by a severe error of a service or a request. The no-argument form is the sample that registers the event type.
 */
public class AlarmEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private Date time;
	private String service;
	private String sessionID;
	private String message;

	public AlarmEvent()
	{
		super("AlarmEvent");
	}

	public AlarmEvent(Date time, String service, String sessionID, String message)
	{
		super(message == null ? "AlarmEvent" : message);
		this.time = time;
		this.service = service;
		this.sessionID = sessionID;
		this.message = message;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "time", formatDate(time) },
			{ "service", service },
			{ "sessionID", sessionID },
			{ "message", message }
		});
	}

	public String getSignature()
	{
		return message;
	}

	public String toString()
	{
		return "AlarmEvent " + getEventData();
	}
}
