package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Start of a transaction of the transaction log. The server registers the event type with this sample; subscribers get the event's name.
 */
public class TxStartEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	public TxStartEvent()
	{
		super("TxStartEvent");
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][] { { "event", "TxStartEvent" } });
	}

	public String getSignature()
	{
		return "TxStartEvent";
	}
}
