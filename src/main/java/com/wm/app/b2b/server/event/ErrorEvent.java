/*
 * Carries an error's stack trace, message and node name. The message is also the signature that
 * BaseSubscriber filters match, and getEventData turns the three fields into the pipeline of a
 * subscriber's service.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Error written to the error log. The no-argument form is the sample that registers the event type.
 */
public class ErrorEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private String stackTrace;
	private String message;
	private String nodeName;

	public ErrorEvent()
	{
		super("ErrorEvent");
	}

	public ErrorEvent(String stackTrace, String message, String nodeName)
	{
		// A null message falls back to the type name, so the superclass never receives null.
		super(message == null ? "ErrorEvent" : message);
		this.stackTrace = stackTrace;
		this.message = message;
		this.nodeName = nodeName;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "stackTrace", stackTrace },
			{ "message", message },
			{ "nodeName", nodeName }
		});
	}

	public String getSignature()
	{
		return message;
	}

	public String toString()
	{
		return "ErrorEvent " + getEventData();
	}
}
