package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

/**
 * The server's statistics at a check point. The no-argument form is the sample that registers
 * the event type.
 */
public class StatEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private Values stats;

	public StatEvent()
	{
		super("StatEvent");
	}

	public StatEvent(Values stats)
	{
		super("StatEvent");
		this.stats = stats;
	}

	public IData getEventData()
	{
		return stats == null ? IDataFactory.create() : stats;
	}

	public String getSignature()
	{
		return "StatEvent";
	}
}
