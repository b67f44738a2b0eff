package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * The server is shutting down; the number is the shutdown's delay or reason code as the sender
 * gives it.
 */
public class ShutDownEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private int code;

	public ShutDownEvent(int code)
	{
		super("ShutDownEvent");
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][] { { "code", String.valueOf(code) } });
	}

	public String getSignature()
	{
		return "ShutDownEvent";
	}
}
