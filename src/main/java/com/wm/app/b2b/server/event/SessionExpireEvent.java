/*
 * Reports an expired session by id, call count and age. The numbers go into the pipeline as
 * decimal strings, and the id is the signature that subscriber filters match.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * A user session expired. The no-argument form is the sample that registers the event type.
 */
public class SessionExpireEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private String sessionID;
	private int calls;
	private long age;

	public SessionExpireEvent()
	{
		super("SessionExpireEvent");
	}

	public SessionExpireEvent(String sessionID, int calls, long age)
	{
		// A null id falls back to the type name for the superclass argument, but the signature
		// stays null.
		super(sessionID == null ? "SessionExpireEvent" : sessionID);
		this.sessionID = sessionID;
		this.calls = calls;
		this.age = age;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "sessionID", sessionID },
			{ "calls", String.valueOf(calls) },
			{ "age", String.valueOf(age) }
		});
	}

	public String getSignature()
	{
		return sessionID;
	}

	public String toString()
	{
		return "SessionExpireEvent " + getEventData();
	}
}
