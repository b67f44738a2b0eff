/*
 * Describes a message that a JMS trigger gave up on: the trigger name, destination index, delivery
 * count, time, the failing error as class name and message, and the message itself. The Throwable
 * constructor reduces the error to those two strings and delegates. The signature pairs the
 * trigger name with the error class for subscriber filters.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Date;

/**
 * A JMS trigger could not process a message it received: the delivery count went over the limit,
 * or the processing failed with an error. The no-argument form is the sample that registers the
 * event type.
 */
public class JMSRetrievalFailureEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private String triggerName;
	private int destinationIndex;
	private int deliveryCount;
	private Date time;
	private String errorClass;
	private String errorMessage;
	private IData message;

	public JMSRetrievalFailureEvent()
	{
		super("JMSRetrievalFailureEvent");
	}

	public JMSRetrievalFailureEvent(String triggerName, int destinationIndex, int deliveryCount, Date time,
			Throwable error, IData message)
	{
		// A null error leaves both error strings null.
		this(triggerName, destinationIndex, deliveryCount, time,
				error == null ? null : error.getClass().getName(), error == null ? null : error.getMessage(), message);
	}

	public JMSRetrievalFailureEvent(String triggerName, int destinationIndex, int deliveryCount, Date time,
			String errorClass, String errorMessage, IData message)
	{
		super(triggerName == null ? "JMSRetrievalFailureEvent" : triggerName);
		this.triggerName = triggerName;
		this.destinationIndex = destinationIndex;
		this.deliveryCount = deliveryCount;
		this.time = time;
		this.errorClass = errorClass;
		this.errorMessage = errorMessage;
		this.message = message;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "triggerName", triggerName },
			{ "destinationIndex", String.valueOf(destinationIndex) },
			{ "deliveryCount", String.valueOf(deliveryCount) },
			{ "time", formatDate(time) },
			{ "errorClass", errorClass },
			{ "errorMessage", errorMessage },
			{ "message", message }
		});
	}

	public String getSignature()
	{
		// A trigger "t1" failing with java.io.IOException gives "t1 java.io.IOException". With no
		// error the signature reads "t1 null".
		return triggerName + " " + errorClass;
	}
}
