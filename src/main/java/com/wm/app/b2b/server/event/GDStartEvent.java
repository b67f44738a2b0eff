package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Start of a guaranteed delivery transaction. The server registers the event type with this sample; subscribers get the event's name.
 */
public class GDStartEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	public GDStartEvent()
	{
		super("GDStartEvent");
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][] { { "event", "GDStartEvent" } });
	}

	public String getSignature()
	{
		return "GDStartEvent";
	}
}
