/*
 * Records a message that failed to reach a JMS destination: the alias, destination, time, error
 * and message body. The alias is the signature that subscriber filters match. getEventData
 * converts the date through formatDate and the error through toString, so the pipeline holds text
 * for both.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Date;

/**
 * A message of a client side queue could not be sent to its JMS destination. The no-argument form is the sample that registers the event type.
 */
public class JMSDeliveryFailureEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private String aliasName;
	private String destinationName;
	private String destinationType;
	private Date time;
	private Throwable error;
	private IData message;

	public JMSDeliveryFailureEvent()
	{
		super("JMSDeliveryFailureEvent");
	}

	public JMSDeliveryFailureEvent(String aliasName, String destinationName, String destinationType, Date time, Throwable error, IData message)
	{
		// A null alias falls back to the type name for the superclass argument.
		super(aliasName == null ? "JMSDeliveryFailureEvent" : aliasName);
		this.aliasName = aliasName;
		this.destinationName = destinationName;
		this.destinationType = destinationType;
		this.time = time;
		this.error = error;
		this.message = message;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "aliasName", aliasName },
			{ "destinationName", destinationName },
			{ "destinationType", destinationType },
			{ "time", formatDate(time) },
			{ "error", error == null ? null : error.toString() },
			{ "message", message }
		});
	}

	public String getSignature()
	{
		// A null alias makes BaseSubscriber.matches fail for every filter except a null, empty or
		// "*" one.
		return aliasName;
	}

	public String toString()
	{
		return "JMSDeliveryFailureEvent " + getEventData();
	}
}
