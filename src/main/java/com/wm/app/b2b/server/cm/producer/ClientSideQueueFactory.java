/*
 * Opens the guaranteed-storage queue store for client-side queues and builds a ClientSideQueue per
 * MQTT connection alias. Each alias gets a primary queue and a retry queue, created on first use
 * and reopened afterwards. Failures are printed and rethrown, except on store shutdown, where they
 * are logged.
 */
package com.wm.app.b2b.server.cm.producer;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.talrero.lwq.ext.FifoQueue;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.util.JournalLogger;

public class ClientSideQueueFactory
{
	public static final String RETRY_QUEUE_PREFIX = "_CommonMessagingRetryQueue";
	public static final String CSQ_STORE_ID = "CM_CSQ";
	private QueueStore queueStore = null;

	public ClientSideQueueFactory() throws LwqException
	{
		ClassLoader loader = null;
		try {
			// Swaps in the server class loader only while the store is obtained. The finally block
			// restores the caller's loader even when the lookup fails.
			loader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader( ServerClassLoader.getCurrent() );
			queueStore = QueueStoreFactory.getInstance().getQueueStore(CSQ_STORE_ID,
				Message.StorageType.Guaranteed);
		}
		catch (LwqException lwqe) {
			lwqe.printStackTrace();
			throw lwqe;
		}
		finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	public ClientSideQueue create(MQTTConnectionAlias alias) throws LwqException
	{
		String primaryQueueName = alias.getName();
		// The constant is appended after the alias name. For example, alias "Orders" gives the
		// retry queue "Orders_CommonMessagingRetryQueue".
		String retryQueueName = alias.getName() + RETRY_QUEUE_PREFIX;

		try
		{
			// Creating only when absent lets repeated calls for the same alias reuse existing
			// queues and their stored messages.
			if(!queueStore.queueExists(primaryQueueName))
			{
				queueStore.createQueue(primaryQueueName, FifoQueue.class);
			}
			if(!queueStore.queueExists(retryQueueName))
			{
				queueStore.createQueue(retryQueueName, FifoQueue.class);
			}
			ExplicitAckQueue primaryQueue = queueStore.openExplicitAckQueue(primaryQueueName);
			ExplicitAckQueue retryQueue = queueStore.openExplicitAckQueue(retryQueueName);
			long csqSize = alias.getCSQSize();
			// A negative configured size means unlimited. For example, -1 sets Long.MAX_VALUE.
			// Only the primary queue gets a maximum here.
			if(csqSize < 0)
			{
				primaryQueue.setMaximumSize(Long.MAX_VALUE);
			}
			else
			{
				primaryQueue.setMaximumSize(csqSize);	
			}
			ClientSideQueue csq = new ClientSideQueue(alias, primaryQueueName, primaryQueue, retryQueueName, retryQueue);
			return csq;
		}
		catch (LwqException lwqe)
		{
			lwqe.printStackTrace();
			throw lwqe;
		}

	}

	public void destroy(String name) throws LwqException
	{
		try
		{
			queueStore.destroyQueue(name);
		}
		catch (LwqException lwqe)
		{
			lwqe.printStackTrace();
			throw lwqe;
		}
	}

	/**
	 * Closes the queue store. Any exception is logged to the journal instead of being thrown.
	 */
	public void shtdown()
	{
		/* Close resources managed by the queue store. */
		try
		{
			queueStore.close();
		}
		catch (Exception ex)
		{
			JournalLogger.logError(42, 173, ex.toString());
		}
	}

}
