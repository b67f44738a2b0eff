package com.wm.app.b2b.server.jms.producer;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.management.LwqAdmin;

/**
 * Pass-through to the LWQ admin for the client side queue store of the JMS connection aliases.
 */
public class ClientSideQueueAdmin
{
	private LwqAdmin _lwqAdmin;

	public ClientSideQueueAdmin() {
		// Same store id as ClientSideQueueFactory, so the queue names resolve.
		_lwqAdmin = LwqAdmin.getInstance(ClientSideQueueFactory.CSQ_STORE_ID);
	}

	public void suspendQueue(String queueName) throws LwqException
	{
		_lwqAdmin.suspendQueue(queueName);
	}

	public void resumeQueue(String queueName) throws LwqException
	{
		_lwqAdmin.resumeQueue(queueName);
	}
}
