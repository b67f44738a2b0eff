package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Periodic report on the state of the server's listener ports. The no-argument form is the sample that registers the event type.
 */
public class PortStatusEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private String message;

	public PortStatusEvent()
	{
		super("PortStatusEvent");
	}

	public PortStatusEvent(String message)
	{
		super(message == null ? "PortStatusEvent" : message);
		this.message = message;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "message", message }
		});
	}

	public String getSignature()
	{
		return message;
	}

	public String toString()
	{
		return "PortStatusEvent " + getEventData();
	}
}
