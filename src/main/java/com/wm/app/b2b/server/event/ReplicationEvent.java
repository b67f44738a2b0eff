package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * A package was replicated to or from another server. The server registers the event type with this sample; subscribers get the event's name.
 */
public class ReplicationEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	public ReplicationEvent()
	{
		super("ReplicationEvent");
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][] { { "event", "ReplicationEvent" } });
	}

	public String getSignature()
	{
		return "ReplicationEvent";
	}
}
