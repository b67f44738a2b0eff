/*
 * Records an audit error as string fields and stamps the current time when it is built. It exposes
 * those fields as a five-key IData map, as a one-line text form and as a message-plus-code
 * signature.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Date;

public class AuditErrorEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;
	
	private String time;
	private String destination;
	private String message;
	private String stackTrace;
	private String errorCode;

	/**
	 * The error code is stored as its decimal string. For example, code 42 with message "disk
	 * full" later gives the signature "disk full 42".
	 */
	public AuditErrorEvent( String destination, String message, String stackTrace, int errorCode )
	{
		super(message);
		this.time = super.formatDate( new Date());
		this.destination = destination;
		this.message = message;
		this.stackTrace = stackTrace;
		this.errorCode = Integer.toString( errorCode );
	}

	/**
	 * Leaves every field null. EventManager.init passes such an instance as the sample that keys
	 * the audit error queue, so toString here would print nulls.
	 */
	public AuditErrorEvent()
	{
		super( "AuditErrorEvent" );
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( destination ).append( ": " ).append( message ).append( ", " ).append( errorCode ).append( " @ " ).append( time );
		return sb.toString();
	}
	
	public IData getEventData()
	{
		return IDataFactory.create(new Object[][] 
		         { { "time", time },
		           { "destination", destination },
		           { "message", message },
		           { "stackTrace", stackTrace },
		           { "errorCode", errorCode }
		         }); 
	}
	
	public String getSignature()
	{
		return message + " " + errorCode;
	}
}
