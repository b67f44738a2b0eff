/*
 * Reports a new session by id, user and session name, all copied as strings into the pipeline.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * A user session was started. The no-argument form is the sample that registers the event type.
 */
public class SessionStartEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private String sessionID;
	private String user;
	private String sessionName;

	public SessionStartEvent()
	{
		super("SessionStartEvent");
	}

	public SessionStartEvent(String sessionID, String user, String sessionName)
	{
		// The user, when not null, is also the superclass argument.
		super(user == null ? "SessionStartEvent" : user);
		this.sessionID = sessionID;
		this.user = user;
		this.sessionName = sessionName;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "sessionID", sessionID },
			{ "user", user },
			{ "sessionName", sessionName }
		});
	}

	public String getSignature()
	{
		// Filters match the user name rather than the session id, so a filter "admin" selects each
		// session that user starts.
		return user;
	}

	public String toString()
	{
		return "SessionStartEvent " + getEventData();
	}
}
