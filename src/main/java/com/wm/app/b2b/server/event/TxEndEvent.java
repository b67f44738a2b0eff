package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * End of a transaction of the transaction log. The server registers the event type with this sample; subscribers get the event's name.
 */
public class TxEndEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	public TxEndEvent()
	{
		super("TxEndEvent");
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][] { { "event", "TxEndEvent" } });
	}

	public String getSignature()
	{
		return "TxEndEvent";
	}
}
