package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * A change to a user session; the type code says which (the session manager sends 3 when it
 * removes a session).
 */
public class SessionEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private transient Session session;
	private int type;

	public SessionEvent(Session session, int type)
	{
		super(session == null ? "SessionEvent" : session);
		this.session = session;
		this.type = type;
	}

	public Session getSession()
	{
		return session;
	}

	public int getType()
	{
		return type;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "sessionID", session == null ? null : session.getSessionID() },
			{ "type", String.valueOf(type) }
		});
	}

	public String getSignature()
	{
		return "SessionEvent " + type;
	}
}
