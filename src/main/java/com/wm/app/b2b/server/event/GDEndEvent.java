package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * End of a guaranteed delivery transaction. The server registers the event type with this sample; subscribers get the event's name.
 */
public class GDEndEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	public GDEndEvent()
	{
		super("GDEndEvent");
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][] { { "event", "GDEndEvent" } });
	}

	public String getSignature()
	{
		return "GDEndEvent";
	}
}
