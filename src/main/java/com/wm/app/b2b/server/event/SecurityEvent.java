/*
 * Carries the fields of a security audit record as strings and copies them unchanged into the
 * pipeline of a subscriber's service. The type field is the signature that filters match and, when
 * not null, also the superclass argument.
 */
package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Security audit event: who did what from where, and the result. The no-argument form is the sample that registers the event type.
 */
public class SecurityEvent extends BaseEvent
{
	private static final long serialVersionUID = 1L;

	private String timeStamp;
	private String clientID;
	private String serverID;
	private String user;
	private String type;
	private String message;
	private String result;

	public SecurityEvent()
	{
		super("SecurityEvent");
	}

	public SecurityEvent(String timeStamp, String clientID, String serverID, String user, String type, String message, String result)
	{
		super(type == null ? "SecurityEvent" : type);
		this.timeStamp = timeStamp;
		this.clientID = clientID;
		this.serverID = serverID;
		this.user = user;
		this.type = type;
		this.message = message;
		this.result = result;
	}

	public IData getEventData()
	{
		return IDataFactory.create(new Object[][]
		{
			{ "timeStamp", timeStamp },
			{ "clientID", clientID },
			{ "serverID", serverID },
			{ "user", user },
			{ "type", type },
			{ "message", message },
			{ "result", result }
		});
	}

	public String getSignature()
	{
		// A null type matches only a null, empty or "*" filter in BaseSubscriber.
		return type;
	}

	public String toString()
	{
		// Builds a fresh record on each call only to produce the text.
		return "SecurityEvent " + getEventData();
	}
}
