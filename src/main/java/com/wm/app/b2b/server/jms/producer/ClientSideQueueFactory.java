/*
 * Builds the client side queue of a connection alias from two FIFO queues in one guaranteed LWQ
 * store. The primary queue is named after the alias, and the retry queue adds the suffix to that
 * name. The store is opened once per factory; create and destroy use it, and shtdown closes it.
 */
package com.wm.app.b2b.server.jms.producer;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.talrero.lwq.ext.FifoQueue;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.util.JournalLogger;

/**
 * Creates the client side queues of the JMS connection aliases: a primary and a retry queue each, in one guaranteed queue store.
 */
public class ClientSideQueueFactory
{
	public static final String RETRY_QUEUE_PREFIX = "_JMSRetryQueue";
	public static final String CSQ_STORE_ID = "JMS_CSQ";
	private QueueStore queueStore = null;

	public ClientSideQueueFactory() throws LwqException
	{
		// The store is looked up under the server class loader, and the caller's loader is
		// restored in finally even when the lookup throws.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader( ServerClassLoader.getCurrent() );
			queueStore = QueueStoreFactory.getInstance().getQueueStore(CSQ_STORE_ID,
				Message.StorageType.Guaranteed);
		}
		finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	public ClientSideQueue create(ConnectionAlias alias) throws LwqException
	{
		String primaryQueueName = alias.getName();
		// For an alias named Orders, the retry queue is Orders_JMSRetryQueue.
		String retryQueueName = alias.getName() + RETRY_QUEUE_PREFIX;

		// If a queue already exists it is opened as it is, not created again, so calling create
		// twice for one alias is allowed.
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
		// A negative size means unbounded; only the primary queue is limited.
		long csqSize = alias.getCSQSize();
		primaryQueue.setMaximumSize(csqSize < 0 ? Long.MAX_VALUE : csqSize);
		return new ClientSideQueue(alias, primaryQueueName, primaryQueue, retryQueueName, retryQueue);
	}

	public void destroy(String name) throws LwqException
	{
		queueStore.destroyQueue(name);
		// The retry queue is destroyed only if it exists, while the primary queue is destroyed
		// without that check.
		if(queueStore.queueExists(name + RETRY_QUEUE_PREFIX))
		{
			queueStore.destroyQueue(name + RETRY_QUEUE_PREFIX);
		}
	}

	public void shtdown()
	{
		try
		{
			queueStore.close();
		}
		catch (Exception ex)
		{
			// Close failures are logged rather than thrown, so shutdown always completes.
			JournalLogger.logError(42, 173, ex.toString());
		}
	}
}
