package com.wm.app.b2b.server.jms.producer;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.JMSDeliveryFailureEvent;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.sync.LatchedSemaphore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Destination;
import javax.jms.Session;
import javax.naming.InitialContext;

/**
 * 
 * A client side queue for JMS messages
 * 
 */
public class ClientSideQueue implements Observer
{

	// Number of messages taken from the main queue at once
	private static final String BATCH_PROCESSING_PROPERTY = "watt.server.jms.csq.batchProcessingSize";
	private static final int BATCH_PROCESSING_DEFAULT = 25;
	private static final int BATCH_PROCESSING = Config
			.getPositiveIntProperty(BATCH_PROCESSING_DEFAULT, BATCH_PROCESSING_PROPERTY);

	private static final String MAX_REDELIVERY_COUNT_PROPERTY = "watt.server.jms.csq.maxRedeliveryCount";
	private static final int MAX_REDELIVERY_COUNT_DEFAULT = 5;
	private static final int MAX_REDELIVERY_COUNT = Config
			.getPositiveIntProperty(MAX_REDELIVERY_COUNT_DEFAULT, MAX_REDELIVERY_COUNT_PROPERTY);
	
	// The amount of time in seconds that storeIsDrained waits for the
	// drain operation to complete (at most 60 seconds).
	private static final String CSQ_PUBLISH_DELAY_PROPERTY = "watt.server.jms.csq.publishDelayWhileDraining";
	private static final int CSQ_PUBLISH_DELAY_PROPERTY_DEFAULT = 0;
	private static int CSQ_PUBLISH_DELAY;
	static {
		CSQ_PUBLISH_DELAY = Config.getPositiveIntProperty(
			CSQ_PUBLISH_DELAY_PROPERTY_DEFAULT, 
			CSQ_PUBLISH_DELAY_PROPERTY);
		
		// The delay is capped at 60 seconds.
		if (CSQ_PUBLISH_DELAY > 60) {
			CSQ_PUBLISH_DELAY = 60;
		}
	}

	private ConnectionAlias _alias;
	private ExplicitAckQueue _queue;
	// name of the main queue
	private String _queueName;
	// retry queue
	private ExplicitAckQueue _retryQueue;
	// name of the retry queue
	private String _retryQueueName;
	// Handle of the dispatcher task draining the CSQ
	private Future<Boolean> _taskHandle;
	// Executor that manages threads for the main dispatcher task
	private ExecutorService _taskExecutor;
	// Latch used to signal the main dispatcher task
	private LatchedSemaphore _taskLatch;
	// Flag used to indicate whether the message processor should shutdown
	private boolean _shutdownFlag = false;
	// Flag used to indicate the publishing is suspended
	private boolean _publishSuspended = false;

	/* This object is responsible for a single JMS CSQ. */

	ClientSideQueue(ConnectionAlias alias, String clientSideQueueName, ExplicitAckQueue queue, String clientSideRetryQueueName, ExplicitAckQueue retryQueue) throws LwqException
	{
		_alias = alias;
		_queue = queue;
		_queueName = clientSideQueueName;
		_retryQueue = retryQueue;
		_retryQueueName = clientSideRetryQueueName;

		// Create a threadpool with a single thread
		_taskExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				return new Thread(r, "JMS CSQ: " + _queueName);
			}
		});
		_taskLatch = new LatchedSemaphore();

		// Observe the underlying provider alias
		_alias.addObserver(this);
	}

	/**
	 * Writes a client side queue message
	 * 
	 * @param destinationName
	 *            the destination the message is meant for
	 * @param destinationType
	 *            1 for a topic, otherwise a queue
	 * @param header
	 *            the JMS header IData
	 * @param properties
	 *            the JMS properties IData
	 * @param body
	 *            the JMS body IData
	 * @throws LwqException
	 */
	public void persist(String destinationName, int destinationType, IData header, IData properties, IData body) throws LwqException, JMSSubsystemException {
		persist(destinationName, destinationType, header, properties, body, null, 0);
	}
	/**
	 * Writes a client side queue message
	 * 
	 * @param destinationName
	 *            the destination the message is meant for
	 * @param destinationType
	 *            1 for a topic, otherwise a queue
	 * @param header
	 *            the JMS header IData
	 * @param properties
	 *            the JMS properties IData
	 * @param body
	 *            the JMS body IData
	 * @param replyToName
	 *            the replyTo destination name, may be null
	 * @param replyToType
	 *            the replyTo destination type
	 * @throws LwqException
	 */
	public void persist(String destinationName, int destinationType, IData header, IData properties, IData body,
			String replyToName, int replyToType) throws LwqException, JMSSubsystemException {
		String queueName;
		// The suffix "_1" marks a topic, and any other type gets "_0". send and the failure
		// handling later parse this suffix from the message id.
		if (destinationType == 1) {
			queueName = destinationName + "_1";
		} else {
			queueName = destinationName + "_0";
		}

		// Build a IData consisting of an IData header and body
		IData dataWrapper = IDataFactory.create();
		IDataCursor ic = dataWrapper.getCursor();
		int priority = 4;
		long timeToLive = 0L;
		if (header != null) {
			IDataUtil.put(ic, "header", header);
			IDataCursor headerCr = header.getCursor();

			if (headerCr.first("priority")) {
				try {
					int i = Integer.parseInt(headerCr.getValue().toString());
					// Only JMS priorities 0 to 9 are accepted. Anything else, or a value that
					// fails to parse, keeps the default of 4.
					if (i >= 0 && i <= 9) {
						priority = i;
					}
				} catch (Exception e) {
				}
			}

			if (headerCr.first("timeToLive")) {
				try {
					long l = Long.parseLong(headerCr.getValue().toString());
					// Only a positive header value replaces the default time-to-live of 0.
					// Other values are ignored.
					if (l > 0) {
						timeToLive = l;
					}
				} catch (Exception e) {
				}
			}

			headerCr.destroy();

		}

		String uuid = null;

		if (properties != null) {
			IDataUtil.put(ic, "properties", properties);
			IDataCursor propertiesCr = properties.getCursor();
			uuid = IDataUtil.getString(propertiesCr, "uuid");
			propertiesCr.destroy();		
		}
		
		if (body != null) {
			IDataUtil.put(ic, "body", body);
		}

		if (replyToName != null && replyToName.length() > 0) {
			IDataUtil.put(ic, "replyToName", replyToName);
			IDataUtil.put(ic, "replyToType", replyToType);
		}
		
		ic.destroy();
		com.talrero.lwq.Message lwqMessage = _queue.createMessage();
		lwqMessage.setAppMsgId(queueName);

		if (dataWrapper != null) {
			byte[] bytes = fromIData(dataWrapper);
			lwqMessage.setBody(bytes);
		}
		
		JournalLogger.logDebugPlus(
			2, 998, 134, 
			"[JMS-CSQ-DEBUG] Persisting message to CSQ for " + "alias " + _alias.getName() + " (UUID: " + uuid + ")");
		
		// Guaranteed storage keeps the message until the dispatcher acknowledges it after a send.
		_queue.insert(lwqMessage, Message.StorageType.Guaranteed, priority, timeToLive);

		// If the alias is connected, persisting the message starts the flush
		if (_alias.isConnected()) {
			startTask();
		}
	}

	/**
	 * Writes client side queue messages in batches
	 * 
	 * @param destinationName
	 *            the destination the messages are meant for
	 * @param destinationType
	 *            1 for a topic, otherwise a queue
	 * @param imessages
	 *            the messages, each with optional header, properties and body IData
	 * @throws LwqException
	 */
	public void persistBatch(String destinationName, int destinationType, IData[] imessages, int deliveryMode, int priority, long timeToLive, String replyToName,
			int replyToType) throws LwqException, JMSSubsystemException {
		String queueName;
		if (destinationType == 1) {
			queueName = destinationName + "_1";
		} else {
			queueName = destinationName + "_0";
		}

		// imessages is dereferenced here, so a null array throws before the null check below.
		com.talrero.lwq.Message[] lwqMessageAry = new com.talrero.lwq.Message[imessages.length];

		if (imessages != null) {
			for (int i = 0; i < imessages.length; i++) {
				IData header = null;
				IData properties = null;
				IData body = null;
				if (imessages[i] != null) {
					IDataCursor ic = imessages[i].getCursor();
					header = IDataUtil.getIData(ic, "header");
					properties = IDataUtil.getIData(ic, "properties");
					body = IDataUtil.getIData(ic, "body");
				}

				// Build a IData consisting of an IData header and body
				IData dataWrapper = IDataFactory.create();
				IDataCursor ic = dataWrapper.getCursor();

				if (header == null) {
					header = IDataFactory.create();
				}
				IDataCursor headerCr = header.getCursor();
				// In a batch, the header's priority, delivery mode and time-to-live are
				// overwritten with the batch-wide values, even when the message had its own.
				IDataUtil.put(headerCr, "priority", priority);
				IDataUtil.put(headerCr, "deliveryMode", deliveryMode);
				IDataUtil.put(headerCr, "timeToLive", timeToLive);
				headerCr.destroy();
				
				IDataUtil.put(ic, "header", header);

				if (properties != null) {
					IDataUtil.put(ic, "properties", properties);
				}
				if (body != null) {
					IDataUtil.put(ic, "body", body);
				}

				if (replyToName != null && replyToName.length() > 0) {
					IDataUtil.put(ic, "replyToName", replyToName);
					IDataUtil.put(ic, "replyToType", replyToType);
				}

				ic.destroy();

				lwqMessageAry[i] = _queue.createMessage();
				lwqMessageAry[i].setAppMsgId(queueName);

				if (dataWrapper != null) {
					byte[] bytes = fromIData(dataWrapper);
					lwqMessageAry[i].setBody(bytes);
				}
			}

			// Unlike persist, this method does not start the dispatcher. Messages wait until
			// startTask runs through a later persist or a connection update.
			_queue.insert(lwqMessageAry, Message.StorageType.Guaranteed, priority, timeToLive);
		}
	}

	private byte[] fromIData(IData data) throws JMSSubsystemException {
		byte[] b = null;
		// The deep-clone reference manager is used to encode and decode the stored IData to and
		// from bytes.
		IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try {
			coder.encode(baos, data);
			b = baos.toByteArray();
		} catch (IOException ioe) {
			throw new JMSSubsystemException(ioe);
		}

		return b;
	}

	private IData toIData(byte[] b) throws JMSSubsystemException {
		IData data;
		IDataBinCoder coder = new IDataBinCoder(new DeepCloneReferenceManager());
		try {
			data = coder.decodeFromBytes(b);			
		} catch (Exception ex) {
			throw new JMSSubsystemException(ex);
		}
		return data;
	}

	/*
	 * Called when the observed alias changes state. If connected we start the
	 * flush operation in order to write all the queued messages to the
	 * destination. If disabled we shutdown the CSQ.
	 */
	public void update(Observable o, Object arg) {
		// A state code of 0 starts draining and 2 shuts the queue down. Any other code is ignored.
		// The argument must be an Integer, or the cast throws.
		if (((Integer) arg).intValue() == 0) {
			startTask();
		} else if (((Integer) arg).intValue() == 2) {
			shutdown();
		}
	}

	/*
	 * Starts the dispatcher task, which will acquire a producer and attempt to
	 * write all the messages in the queue to the destination.
	 */
	public synchronized void startTask() {
		if (getMessageCount() > 0) {
			// Only one Dispatcher runs at a time, on the single-thread executor. A new one is
			// submitted only when none exists or the previous one has finished. This method is
			// synchronized so that two callers cannot both submit.
			if (_taskHandle == null || _taskHandle.isDone()) {
				// Create a Callable instance to process the messages
				_taskHandle = _taskExecutor.submit(new Dispatcher());
			}
			// kick our task
			_taskLatch.semPost();
		}
	}

	/*
	 * Checks whether the CSQ has been drained, waiting a while for the
	 * dispatcher task if there are still messages in the queue.
	 */
	public boolean storeIsDrained() {
		boolean drained = false;

		// If the alias is not connected there is no point in waiting for
		// the drain since there is no connection.
		if (!_alias.isConnected()) {
			return false;
		}
				
		// if publishing is suspended then we are not draining the CSQ
		if (_publishSuspended) {
			return false;
		}

		// Without in-order draining, callers do not wait for the queue to empty and may publish
		// directly.
		if (!_alias.isCSQDrainInOrder()) {
			return true;
		}

		// Get the current message count
		long count = getMessageCount();

		// A count of -1, meaning it could not be read, does not count as drained.
		if (count == 0) {
			// nothing in the queue so we have nothing to wait for
			drained = true;
		}
		else if (_taskHandle != null && !_taskHandle.isDone()) {
		
			try {
				// A configured delay, capped at 60 seconds, overrides the size-based waits. With
				// the default of 0, a backlog over 5000 waits 10 s, over 1000 waits 8 s, and
				// otherwise 6 s.
				if (CSQ_PUBLISH_DELAY > 0) {
					// The task returns true only when it emptied both queues. On timeout or
					// failure, drained stays false.
					drained = _taskHandle.get(CSQ_PUBLISH_DELAY, TimeUnit.SECONDS);
				} else {
				
					//Wait longer if there are more messages in the queue.
					if (count > 5000) {
						drained = _taskHandle.get(10, TimeUnit.SECONDS);
					}
					else if (count > 1000) {
						drained = _taskHandle.get(8, TimeUnit.SECONDS);
					} else {
						drained = _taskHandle.get(6, TimeUnit.SECONDS);
					}
				}
				
				
			} catch (TimeoutException e) {
				// could not drain within the wait time so we return back to the caller
			} catch (InterruptedException e) {
				// could not drain within the wait time so we return back to the caller
			} catch (ExecutionException e) {
				// could not drain within the wait time so we return back to the caller
			}
		}

		return drained;
	}

	/*
	 * Returns the number of messages waiting to be written to the destination,
	 * or -1 if it cannot be determined
	 */
	public long getMessageCount() {
		long count = 0;
		try {
			count = _queue.getNumberOfMessages();
			// This sums both queues. Any failure turns the whole result into -1, which is why
			// callers compare against 0 or 1 rather than testing for non-zero.
			count = count + _retryQueue.getNumberOfMessages();
		} catch (Exception e) {
			count = -1;
		}
		return count;
	}

	/*
	 * Shuts down the dispatcher task and closes the queues.
	 */
	public void shutdown() {
		
		// Observation stops first, so a later state change cannot restart a task on closed queues.
		_alias.deleteObserver(this);
		
		_taskExecutor.shutdown();
		
		_queue.close();
		_retryQueue.close();
		
		//signal the shutdown hook of the task
		_shutdownFlag = true;
		
        if (_taskHandle != null) {
            // cancel(false) does not interrupt a running send. The latch post and the flag set
            // just above let a waiting dispatcher notice and exit.
            _taskHandle.cancel(false);
            _taskLatch.semPost();
        }
	}

	public IData pop() throws JMSSubsystemException, LwqException 
	{
		// retry queue is checked first because it has higher priority
		// (when it is non-empty)
		IData data = popQueue(_retryQueue);
		
		//if there is no data then pop from the main CSQ
		if (data == null)
		{
			data = popQueue(_queue);			
		}

		return data;		
	}
	
	private IData popQueue(ExplicitAckQueue queue) throws JMSSubsystemException, LwqException
	{
		//lock underlying queue
		synchronized (queue) {
	
			// Popping is allowed only while the alias is neither connected nor enabled, so it
			// cannot race the dispatcher over the same queue.
			if (_alias.isConnected() || _alias.isEnabled()) {
				throw new JMSSubsystemException(JMSBundle.CANNOT_POP_CSQ_WHILE_ACTIVE);
			}
	
			com.talrero.lwq.Message lwqMessage = null;
			
			try {
				lwqMessage = queue.remove(0);
			} catch (InterruptedException e) {}
			
	
			if (lwqMessage != null) {
				byte[] bytes = (byte[]) lwqMessage.getBody();
				IData data = toIData(bytes);
		
				// Acknowledging after decoding means a message whose body fails to decode is not
				// removed.
				queue.acknowledge();
				
				return data;
			}
		}
		
		// no data on the queue
		return null;
	}

	public IData peek() throws JMSSubsystemException, LwqException 
	{
		// retry queue is checked first because it has higher priority
		// (when it is non-empty)
		IData data = peekQueue(_retryQueue);
		
		//if there is no data then peek from the main CSQ
		if (data == null)
		{
			data = peekQueue(_queue);
		}
		
		return data;		
	}
	
	private IData peekQueue(ExplicitAckQueue queue) throws JMSSubsystemException, LwqException 
	{
		synchronized (queue) {
	
			if (_alias.isConnected() || _alias.isEnabled()) {
				throw new JMSSubsystemException(JMSBundle.CANNOT_PEEK_CSQ_WHILE_ACTIVE);
			}
	
			com.talrero.lwq.Message lwqMessage = queue.peek();
	
			if (lwqMessage != null) {
				byte[] bytes = (byte[]) lwqMessage.getBody();
				IData data = toIData(bytes);
				return data;
			}
		}
		
		// no data on the queue
		return null;
	}

	public void clearQueue() throws JMSSubsystemException, LwqException {
		//clear the main queue
		synchronized (_queue) {
		
			ClientSideQueueAdmin admin = JMSSubsystem.getInstance().getClientSideQueueAdmin();
			
			if (_alias.isConnected() || _alias.isEnabled()) {
				throw new JMSSubsystemException(JMSBundle.CANNOT_CLEAR_CSQ_WHILE_ACTIVE);
			}
			
			// Each queue is suspended while it is cleared and always resumed, even if clearing
			// fails.
			admin.suspendQueue(_queueName);
			
			try 
			{			
				_queue.clear();			
			}
			finally
			{
				admin.resumeQueue(_queueName);
			}
						
			admin.suspendQueue(_retryQueueName);
			
			try 
			{			
				_retryQueue.clear();			
			}
			finally
			{
				admin.resumeQueue(_retryQueueName);
			}		
		}
	}

	/*
	 * This task, run on a dedicated thread, will take messages from the
	 * Client-side queue and will use the Producer class to write them out
	 * to their destinations.
	 */
	private class Dispatcher implements Callable<Boolean> {

		/**
		 * This is the main method of the Dispatcher. This method is responsible for creating the
		 * producer used for sending messages to the provider and for pulling the messages from
		 * the CSQ and publishing them to the provider.
		 *
		 * Possible return values:
		 * * true - if there are no more messages on the CSQ to publish
		 * * false - if the dispatcher failed or was shut down
		 */
		public Boolean call()
		{
			
			// shutdown sets this flag and posts the latch, so a waiting dispatcher wakes up and
			// exits with false.
			while (!_shutdownFlag) {
				
				if (_alias.isPublishingSuspended()) {
					// still waiting for publishing to be resumed
					_publishSuspended = true;
					try {
						// Publishing is suspended, so this re-checks every 30 seconds or when
						// startTask signals. The flag makes storeIsDrained report false meanwhile.
						_taskLatch.semWaitReset(30000); // wait up to 30 seconds for the next signal,
						// then try again
					} catch (InterruptedException e) {}
				} else {
					// CSQ is available for processing
					_publishSuspended = false;
					
					Producer producer = null;
					
					try {
						Session session = _alias.createSession("DEFAULT_PRODUCER_ASSET", Session.CLIENT_ACKNOWLEDGE);
						producer = new Producer(_alias, session, Producer.ORIGIN.CSQ);						
					} 
					catch (ResourceUnavailableException rue) {
						try {
							// No session could be created. Wait up to 60 seconds, or less if
							// signalled, then try again. The producer stays null, so nothing is
							// processed on this pass.
							_taskLatch.semWaitReset(60000); // wait up to 60 seconds for the next signal,
							// then try again
						} catch (InterruptedException e) {}						
					} 
					catch (Throwable t) {
						// unexpected failure, stop this dispatcher
						Server.logError(t);
						JournalLogger.logCritical(24, 134,
								_alias.getName(), t.toString());
						return false;
					}
					
					if (producer != null) {
										
						try {
							processMessagesInOrder(producer);
							
							//close the producer
							producer.close();	
							
							// if there are more messages then continue processing messages
							if (getMessageCount() < 1)	{
								return true;
							} else {								
								//while there is data in the CSQ (unfinished work) we are going
								//to be super nice by yielding to other threads
								//hold off for 1/5 a second
								_taskLatch.semWaitReset(200); 
							}
						}
						// handle internal errors - just exit out, we can not continue
						catch (Throwable t) {
							Server.logError(t);
							JournalLogger.logCritical(25, 134,
									_alias.getName(), t.toString());
							return false;
						}						
					}
				}
			}
			
			return false;
			
		}
		
		/**
		 * Processes messages in order until the queues are empty or a single message
		 * could not be sent. Messages of a failed batch are placed in the retry queue.
		 * 
		 * @param producer
		 */
		private void processMessagesInOrder(Producer producer) throws JMSSubsystemException 
		{							
			Message[] lwqMessages = null;
			Message lwqMessage = null;

			while (true) 
			{
				try 
				{
					ExplicitAckQueue activeQueue;

					// always process retry queue one message at a time,
					// which gives preference to the retry queue
					lwqMessage = _retryQueue.remove(0);

					// if retry queue is empty, get the main queue messages
					if (lwqMessage != null) {
						activeQueue = _retryQueue;
						lwqMessages = new Message[]{lwqMessage};
					}
					else {
						lwqMessages = _queue.remove(BATCH_PROCESSING, 0);	

						if (lwqMessages != null && lwqMessages.length > 0) {
							activeQueue = _queue;
						}
						else {				
							return;
						}
					}

					// use the following rule to determine which method to call:
					// - rollbackable method for a single message
					// - batch method for multiple messages (failed messages go to the retry queue)
					if (lwqMessages.length != 1) {
						processMultipleMessages(activeQueue, producer, lwqMessages);
					}
					else {
						// A false result means the active queue was recovered. The loop exits so
						// the caller can close the producer and decide whether to retry.
						if (!processSingleMessage(activeQueue, producer, lwqMessages[0])) {
							return;
						}
					}
				}
				catch (InterruptedException e) {}
				catch (LwqException lwqe)
				{
					throw new JMSSubsystemException(
						JMSBundle.CSQ_UNABLE_TO_RETRIEVE_MSG,
						lwqe.toString());
				}
			}
		}

		/**
		 * Processes multiple messages, all from a single queue.
		 * 
		 * Messages are sent one after another. Once a send fails, the failed message and all
		 * remaining messages of the batch are moved to the retry queue, and the batch is then
		 * acknowledged on the active queue. If a message cannot be moved to the retry queue,
		 * the active queue is recovered and an exception is thrown.
		 * 
		 * @param activeQueue
		 * @param producer
		 * @param lwqMessages
		 */
		private void processMultipleMessages(ExplicitAckQueue activeQueue, Producer producer, Message[] lwqMessages) throws JMSSubsystemException
		{
			boolean successFlag = true;
			
			for (int i = 0; i < lwqMessages.length; i++) {

				if (successFlag) {

					IData dataWrapper = null;

					try 
					{
						// get the data
						byte[] bytes = (byte[]) lwqMessages[i].getBody();
						dataWrapper = toIData(bytes);

						send(producer, dataWrapper, lwqMessages[i]);
					}
					catch (Throwable t) 
					{
						// a general error occurred in trying to send our messages 
						// log to the debug log and then deal with the error.				
						JournalLogger.logDebugPlus(
								4, 998, 134,
								"[JMS-CSQ-DEBUG] Sending from " + lwqMessages[i].getAppMsgId() + " failed. Rolling back to retry queue: " + t.toString());

						//If we have a failure here then we place the message into the retry queue,
						//which is processed before other messages on the CSQ
						try 
						{
							_retryQueue.insert(lwqMessages[i]);
							// From here on, every remaining message in the batch skips sending and
							// goes straight to the retry queue. This keeps their relative order
							// behind the failed message.
							successFlag = false;
							
						}
						catch (LwqException lwqe)
						{
							// cannot move to the retry queue.  
							// recover the active queue and give up

							acknowledge(activeQueue, false);

							throw new JMSSubsystemException(
									JMSBundle.UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX,
									new String[] {lwqe.toString(), t.toString()});				
						}												
					}
				}
				else {
					// there is a failure on a previous message,
					// and we are putting the rest back on the retry queue
					// for later processing.
					
					try {
						JournalLogger.logDebugPlus(
								4, 998, 134,
								"[JMS-CSQ-DEBUG] Moving unprocessed message from batch to retry queue.");
						_retryQueue.insert(lwqMessages[i]);						
					}
					catch (LwqException lwqe)
					{
						// cannot move to the retry queue.  
						// recover the active queue and give up

						acknowledge(activeQueue, false);

						throw new JMSSubsystemException(
								JMSBundle.UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE,
								lwqe.toString());				
					}	
				}
			}

			// This runs only when every failed or unsent message was copied into the retry queue.
			// Acknowledging the whole batch removes it from the active queue. Acknowledging
			// earlier could lose messages, and recovering here would send the already delivered
			// ones twice.
			acknowledge(activeQueue, true);
		}
		
		
		
		/**
		 * Processes a single message from the given queue.
		 * 
		 * Returns true if the message was processed (sent, or given up on after too many
		 * deliveries), false if an error occurred, the queue was recovered and the calling
		 * method should exit.
		 * @param activeQueue
		 * @param producer
		 * @param lwqMessage
		 * @return
		 */
		private boolean processSingleMessage(ExplicitAckQueue activeQueue, Producer producer, Message lwqMessage)
		{
			boolean result = true;
			// get the data
			IData dataWrapper = null;

			try 
			{
				byte[] bytes = (byte[]) lwqMessage.getBody();
				dataWrapper = toIData(bytes);

				send(producer, dataWrapper, lwqMessage);
			}
			// the provider may be down
			catch (SendingUnavailableException sue) 
			{
				//log it and exit
				Server.logError(sue);
				JournalLogger.logDebugPlus(
						4, 998, 134,
						"[JMS-CSQ-DEBUG] Sending from " + lwqMessage.getAppMsgId() + " failed because provider is unavailable: " + sue.toString());
				
				// close out our current list of messages
				acknowledge(activeQueue, false);

				// stop processing
				result = false;
			}
			// a general error occurred in trying to send our messages 
			// log to the debug log and then deal with the error.				
			catch (Throwable t) 
			{							
				JournalLogger.logDebugPlus(
						2, 998, 134, 
						"[JMS-CSQ-DEBUG] Sending from " + lwqMessage.getAppMsgId() + " failed: " + t.toString());

				// we have failed - check to see if we have exceeded our redelivery count
				// if we have then log the error, send a delivery failure event
				// and continue without failing
				int deliveryCount = lwqMessage.getDeliveryCount();
				// With the default of 5, a message is given up on once its delivery count reaches
				// 5. It is then acknowledged so it leaves the queue, and a delivery failure event
				// carries its data. Below that count the queue is recovered so the message is
				// delivered again later.
				if (deliveryCount > (MAX_REDELIVERY_COUNT - 1)) {

					String[] emsg = { _alias.getName(), lwqMessage.getAppMsgId(), "" + MAX_REDELIVERY_COUNT,
							t.toString() };
					JournalLogger.logError(
							26, 134, emsg);

					IData eventIData = IDataFactory.create();
					IDataCursor eventIDataCr = eventIData.getCursor();
					eventIDataCr.insertAfter("JMSMessage", dataWrapper);
					eventIDataCr.destroy();
					
					// the message id is the destination name followed by "_0" or "_1"
					String destinationKey = lwqMessage.getAppMsgId();
					// The message id is the destination name plus a two-character suffix, "_0" or
					// "_1", added by persist and persistBatch. For example, "orders_1" gives the
					// name "orders" and the type TOPIC.
					String destinationName = destinationKey.substring(0, destinationKey.length() - 2);
					String destinationType = "QUEUE";
					try
					{
						if (Integer.valueOf(destinationKey.substring(destinationKey.length() - 1)).intValue()
							== 1) {
							destinationType = "TOPIC";
						}
					}
					catch (NumberFormatException n) {}
					
					EventManager.sendEvent(
						new JMSDeliveryFailureEvent(_alias.getName(), destinationName,
						destinationType, new Date(), t, eventIData));

					// report the result back to the lwq
					acknowledge(activeQueue, true);
					return true;
				}
				// we have not exceeded our count, so we have to close out our current work and rollback
				else {
					// close out our current list of messages
					acknowledge(activeQueue, false);
					// rollback and continue
					result = false;
				}
			}		

			//record our success
			if (result) {
				// report the result back to the lwq
				acknowledge(activeQueue, true);
			}
			
			//return the result for the calling method
			return result;
		}
	

		private void send(Producer producer, IData dataWrapper, Message lwqMessage) throws JMSSubsystemException, ResourceUnavailableException, SendingUnavailableException
		{
			String destinationKey = lwqMessage.getAppMsgId();
			// Same suffix rule as in persist: dropping the last two characters gives the name, and
			// the last character gives the type. A malformed suffix leaves the type at 0, which
			// means a queue.
			String destinationName = destinationKey.substring(0, destinationKey.length() - 2);
			int destinationType = 0;
			try
			{
				destinationType = Integer.valueOf(destinationKey.substring(destinationKey.length() - 1));
			}
			catch (NumberFormatException n) {}

			//retrieve the three important IData objects

			IDataCursor ic = dataWrapper.getCursor();
			IData header = IDataUtil.getIData(ic, "header");
			IData properties = IDataUtil.getIData(ic, "properties");
			IData body = IDataUtil.getIData(ic, "body");

			//set the replyTo address in the header:
			String replyToName = IDataUtil.getString(ic, "replyToName");
			if (replyToName != null && replyToName.length() > 0) {
				int replyToType = IDataUtil.getInt(ic, "replyToType", 0);
				Destination replyToDestination = _alias.getDestination(replyToName,
						replyToType);

				if (replyToDestination != null) {
					if (header == null) {
						header = IDataFactory.create();
					}
					ic = header.getCursor();
					IDataUtil.put(ic, "replyTo", replyToDestination);
				}
			}

			Destination destination = null;
			InitialContext context = null;

			if (_alias.isWeblogicJNDISecured()) {
				context = ((JNDIConnectionAlias) _alias).initJNDIContext();
				destination = ((JNDIConnectionAlias) _alias).getDestination(destinationName,
						destinationType, context);
			} else {
				destination = _alias.getDestination(destinationName, destinationType);
			}

			//send the message
			producer.send(header, properties, body, destination);

			try {
				if (context != null)
					context.close();
			} catch (Exception e) {
			}
		}

		private void acknowledge(ExplicitAckQueue queue, boolean success) 
		{
			try 
			{
				try 
				{
					if (success) {
						queue.acknowledge();
					}
					else {
						queue.recover();
					}
				}
				catch (OutOfMemoryError oom)
				{
					//log the issue
					JournalLogger.logDebug(
							28, 134, _alias.getName());

					// After the first OutOfMemoryError, acknowledge or recover is retried up to
					// four more times, 3 seconds apart, before the error is rethrown. The outer
					// catch then only logs it.
					int oomRetryCount = 0;

					while (true)
					{
						// hold for 3 seconds and try again
						// while also giving back memory used by the
						// previous iteration
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {}

						try {
							if (success) {
								queue.acknowledge();
							}
							else {
								queue.recover();
							}
							JournalLogger.logDebug(
									29, 134);
							break;
						}
						catch (OutOfMemoryError oome)
						{
							if (oomRetryCount < 3) {
								oomRetryCount++;
								continue;
							}
							// we really are out of memory
							throw oome;
						}
					}
				}
			}
			catch (Throwable t) 
			{
				// log the failure, but allow the CSQ to continue processing
				JournalLogger.logError(30, 134,
						_alias.getName(), t.toString());
			}
		}
	}
}
