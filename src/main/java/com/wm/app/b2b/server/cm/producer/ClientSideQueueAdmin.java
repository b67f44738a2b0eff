/*
 * Forwards queue suspend and resume requests, by queue name, to the queue admin of the client-side
 * queue store.
 */
package com.wm.app.b2b.server.cm.producer;

import com.talrero.lwq.LwqException;
import com.talrero.lwq.management.LwqAdmin;

public class ClientSideQueueAdmin
{
	
	private LwqAdmin _lwqAdmin;
	
	public ClientSideQueueAdmin() {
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
