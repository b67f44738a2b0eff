/*
 * Wraps the ErrorInfo of a failed service together with the service's name. getEventData spreads
 * the ErrorInfo into pipeline fields for a subscriber's service, and the signature joins the
 * service name and the error type for filtering.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.ErrorInfo;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * A service ended with an exception. The no-argument form is the sample that registers the event
 * type.
 */
public class ExceptionEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private ErrorInfo error;
	private String service;

	public ExceptionEvent()
	{
		super("ExceptionEvent");
	}

	public ExceptionEvent(ErrorInfo error, String service)
	{
		super(service == null ? "ExceptionEvent" : service);
		this.error = error;
		this.service = service;
	}

	public ErrorInfo getErrorInfo()
	{
		return error;
	}

	public IData getEventData()
	{
		// Without an ErrorInfo, only the service name goes into the record.
		if (error == null)
			return IDataFactory.create(new Object[][] { { "service", service } });
		return IDataFactory.create(new Object[][]
		{
			{ "time", error.getTime() },
			{ "service", service },
			{ "user", error.getUser() },
			{ "error", error.getErrorMsg() },
			{ "errorType", error.getErrorType() },
			{ "localizedError", error.getLocalizedMsg() },
			{ "errorDump", error.getErrorDump() },
			{ "pipeline", error.getPipeline() },
			{ "callStack", error.getCallStack() }
		});
	}

	public String getSignature()
	{
		// Joins the two with a space: service "a:b" with error type T gives "a:b T". A null error
		// gives "a:b null", so a filter "a:b *" still matches.
		return service + " " + (error == null ? null : error.getErrorType());
	}

	public String toString()
	{
		return service + ": " + (error == null ? null : error.getErrorMsg());
	}
}
