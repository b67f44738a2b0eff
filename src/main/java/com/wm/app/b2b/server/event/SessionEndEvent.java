/*
 * Reports an ended session with its id, call count and age, plus the live Session. getEventData
 * reads the user and session names from that Session at the time it runs. The session id is the
 * signature.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * A user session ended. The no-argument form is the sample that registers the event type.
 */
public class SessionEndEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * The session is transient, so after deserialization the user and session names come out null
	 * while the other fields survive.
	 */
	private transient Session session;
	private String sessionID;
	private int calls;
	private long age;

	public SessionEndEvent()
	{
		super("SessionEndEvent");
	}

	public SessionEndEvent(Session session, String sessionID, int calls, long age)
	{
		super(sessionID == null ? "SessionEndEvent" : sessionID);
		this.session = session;
		this.sessionID = sessionID;
		this.calls = calls;
		this.age = age;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "sessionID", sessionID },
			{ "userName", session == null || session.getUser() == null ? null : session.getUser().getName() },
			{ "sessionName", session == null ? null : session.getName() },
			{ "calls", String.valueOf(calls) },
			{ "age", String.valueOf(age) }
		});
	}

	public String getSignature()
	{
		return sessionID;
	}
}
