/*
 * Holds messages for an MQTT connection alias in two explicit-acknowledge queues, a primary and a
 * retry queue, and runs a background Dispatcher task on one named thread while either queue has
 * messages. Registered as an observer of the alias, it starts the task when the alias reports
 * RUNNING and shuts itself down on SERVER_SHUTDOWN. Administrative pop, peek and clear read the
 * retry queue before the primary one and are refused while the alias is connected or enabled.
 * storeIsDrained waits on the task's future with a timeout chosen from the backlog size.
 */
package com.wm.app.b2b.server.cm.producer;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.sync.LatchedSemaphore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class ClientSideQueue implements Observer
{		
	private static final int BATCH_PROCESSING = 25;
	private static final int MAX_REDELIVERY_COUNT = 5;
	/**
	 * Delay in seconds, clamped to at most 60 by the static block; when above zero it replaces the
	 * backlog-based wait in storeIsDrained.
	 */
	private static int CSQ_PUBLISH_DELAY = 0;
	static
	{
		CSQ_PUBLISH_DELAY = 0;
		if ( CSQ_PUBLISH_DELAY > 60 )
		{
			CSQ_PUBLISH_DELAY = 60;
		}
	}
	private MQTTConnectionAlias _alias;
	private ExplicitAckQueue _queue;
	private String _queueName;
	private ExplicitAckQueue _retryQueue;
	private String _retryQueueName;
    /**
     * Volatile because shutdown writes it on one thread while the Dispatcher loop reads it on the
     * executor thread.
     */
    private volatile boolean _shutdownFlag = false;
    /**
     * While true, storeIsDrained reports false even when both queues are empty.
     */
    private boolean _publishSuspended = false;
	/**
	 * Future of the most recently submitted Dispatcher; null until startTask first submits one.
	 */
	private Future<Boolean> _taskHandle;
	private ExecutorService _taskExecutor;
	private LatchedSemaphore _taskLatch;
	
	
	ClientSideQueue(MQTTConnectionAlias alias, String queueName, ExplicitAckQueue queue, String retryQueueName, ExplicitAckQueue retryQueue) throws LwqException
	{
		_alias = alias;
		_queue = queue;
		_queueName = queueName;
		_retryQueue = retryQueue;
		_retryQueueName = retryQueueName;
		// A single-thread executor means at most one Dispatcher runs at a time, and the thread
		// name carries the queue name.
		_taskExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() 
		{
			@Override
			public Thread newThread(Runnable r)
			{
				return new Thread(r, "Common Messaging CSQ: " + ClientSideQueue.this._queueName);
			}
		});
		_taskLatch = new LatchedSemaphore();
		/* register this listener:  The update() method will be called when the observable has changed */
		_alias.addObserver(this);
	}
	
	/**
	 * Only calls startTask when the alias is connected, which submits work if either queue holds
	 * messages; otherwise it returns without touching the queues.
	 */
	public void persist(String destinationName, IData header, IData body) throws LwqException, CommonMessagingException
	{		
		if ( _alias.isConnected() )
		{
			startTask();
		}
	}
	
	/**
	 * Encodes the IData into a buffer that starts at 1024 bytes and grows as needed; an
	 * IOException is rethrown as CommonMessagingException.
	 */
	private byte[] fromIData(IData data) throws CommonMessagingException
	{
		byte[] b = null;
		IDataBinCoder coder = new IDataBinCoder( new DeepCloneReferenceManager() );
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		try
		{
			coder.encode( baos, data );
			b = baos.toByteArray();
		}
		catch (IOException ioe)
		{
			throw new CommonMessagingException(ioe);
		}
		return b;
	}
	
	/**
	 * Inverse of fromIData; any decode failure, such as a corrupt body, surfaces as
	 * CommonMessagingException.
	 */
	private IData toIData(byte[] b) throws CommonMessagingException
	{
		IDataBinCoder coder = new IDataBinCoder( new DeepCloneReferenceManager());
		try
		{
			return coder.decodeFromBytes(b);
		}
		catch (Exception ex)
		{
			throw new CommonMessagingException(ex);
		}
		
	}
	
	
	/**
	 * When a ConnectionAlias goes into the RUNNING state, attempt to start the Task thread.
	 * When a ConnectionAlias goes into the SERVER_SHUTDOWN state, shut down the queue.
	 */
    @Override
    public void update(Observable obj, Object arg)
    {
		// The argument is cast to ConnectionStatus; statuses other than RUNNING and
		// SERVER_SHUTDOWN are ignored.
		if((ConnectionAlias.ConnectionStatus) arg == ConnectionAlias.ConnectionStatus.RUNNING)
		{
			startTask();
		}
		else if ((ConnectionAlias.ConnectionStatus) arg == ConnectionAlias.ConnectionStatus.SERVER_SHUTDOWN)
		{
				shutdown();
		}
	}

	/**
	 * Start the asynchronous publishing thread if there are messages 
	 * on the queue.
	 */
	public synchronized void startTask()
	{
		// Zero or the -1 failure value from getMessageCount starts nothing.
		if(getMessageCount() > 0)
		{
			// A new Dispatcher is submitted only when none exists or the last one finished, so
			// tasks never overlap.
			if(_taskHandle == null || _taskHandle.isDone())
			{
				_taskHandle = _taskExecutor.submit(new Dispatcher());
			}
			// The latch is posted even when a task is already running, so a waiting task is woken.
			_taskLatch.semPost();
		}
	}
	
	
	public boolean storeIsDrained()
	{
		// A disconnected alias never counts as drained, whatever the queues hold.
		if(!_alias.isConnected()) return false;
		if(_publishSuspended) return false;
		boolean drained = false;
		long count = getMessageCount();
		if(count == 0)
		{
			drained = true; 
		}
		else if (_taskHandle != null && !_taskHandle.isDone()) // dispatched task is running...ask it if it is finished yet
		{
			try
			{
				// Example: with no configured delay, 3000 messages wait 8 seconds, 6000 wait 10,
				// and 500 or a -1 count wait 6; a timeout leaves drained false.
				if (CSQ_PUBLISH_DELAY > 0)
				{
					drained = _taskHandle.get(CSQ_PUBLISH_DELAY, TimeUnit.SECONDS);
				}
				else if (count > 5000)
				{
					drained = _taskHandle.get(10, TimeUnit.SECONDS);
				}
				else if (count > 1000)
				{
					drained = _taskHandle.get(8, TimeUnit.SECONDS);
				}
				else
				{
					drained = _taskHandle.get(6, TimeUnit.SECONDS);
				}
			}
			catch (TimeoutException | InterruptedException | ExecutionException e)
			{
				//ok...store is not drained...
			}
		}
		return drained;
	}
	
	/**
	 * If we can't grab the count, return -1
	 */
	public long getMessageCount()
	{
		long count = 0;
		try
		{
			// Sums both queues; any exception from either makes the whole count -1.
			count = _queue.getNumberOfMessages();
			count += _retryQueue.getNumberOfMessages();
		}
		catch (Exception e)
		{
			count = -1;
		}
		return count;
	}
	
	public void shutdown() 
	{
		// Deregistering first stops a later RUNNING update from calling startTask; executor
		// shutdown then rejects new submissions.
		_alias.deleteObserver(this);
		_taskExecutor.shutdown();
		_queue.close();
		_retryQueue.close();
		// Set after the queues close so the Dispatcher loop exits on its next check.
		_shutdownFlag = true;
		/*
		 * Notify the publishing thread that we are closing the 
		 * queue so that the thread does not keep trying.  
		 */
		if (_taskHandle != null)
		{
			// cancel(false) does not interrupt the running thread; the latch post wakes it if it
			// is waiting.
			_taskHandle.cancel(false);
			_taskLatch.semPost();
		}
	}
	
	
	/*
	 * Removes the next message, taking it from the retry queue
	 * before the primary queue.
	 */
	public IData pop() throws CommonMessagingException, LwqException
	{
		// The retry queue is drained before the primary one.
		IData data = popQueue(_retryQueue);
		if (data == null)
		{
			data = popQueue(_queue);
		}
		
		return data;
	}
	

	private IData popQueue(ExplicitAckQueue queue) throws CommonMessagingException, LwqException
	{
		synchronized (queue)
		{
			// Manual removal is allowed only while the alias is neither connected nor enabled, so
			// it cannot compete with the background task.
			if( _alias.isConnected() || _alias.isEnabled() )
			{
				throw new CommonMessagingException(CommonMessagingBundle.CANNOT_POP_CSQ_WHILE_ACTIVE);
			}
			
			Message lwqMessage = null;
			try
			{
				// An interrupt leaves lwqMessage null, so the method returns null rather than
				// throwing.
				lwqMessage = queue.remove(0);
			}
			catch (InterruptedException e)
			{
				// ignored
			}
			
			if(lwqMessage != null)
			{
			 	byte[] bytes = (byte[])lwqMessage.getBody();
			 	IData data = toIData(bytes);
				// Acknowledged only after decoding succeeds; a decode exception skips the
				// acknowledgement.
				queue.acknowledge();
				return data;
		
			}
			return null;
		}
	}
	
	public IData peek() throws CommonMessagingException, LwqException
	{
		IData data = peekQueue(_retryQueue);
		if (data == null)
		{
			data = peekQueue(_queue);
		}
		
		return data;
	}
	
	/**
	 * Unlike popQueue, nothing is removed or acknowledged.
	 */
	private IData peekQueue(ExplicitAckQueue queue) throws CommonMessagingException, LwqException
	{
		synchronized (queue)
		{
			if( _alias.isConnected() || _alias.isEnabled() )
			{
				throw new CommonMessagingException(CommonMessagingBundle.CANNOT_PEEK_CSQ_WHILE_ACTIVE);
			}
			Message lwqMessage;
			lwqMessage = queue.peek();
			if(lwqMessage != null)
			{
		 		byte[] bytes = (byte[])lwqMessage.getBody();
		 		IData data = toIData(bytes);
				return data;
			}
		}
		return null;
	}
	
	
	public void clearQueue() throws CommonMessagingException, LwqException
	{
		/*
		 * If the queue management has been disabled, then we are in an undefined state. 
		 * If this is the case, then NOOP
		 */
		ClientSideQueueAdmin admin = CommonMessagingSubsystem.getInstance().getClientSideQueueAdmin();
		// Without queue administration the call silently does nothing.
		if (admin == null)
		{
			return;
		}
		// Both queues are cleared under the primary queue's lock; each is suspended around its
		// clear and resumed in finally even if the clear throws.
		synchronized (_queue)
		{
			if( _alias.isConnected() || _alias.isEnabled() )
			{
				throw new CommonMessagingException(CommonMessagingBundle.CANNOT_CLEAR_CSQ_WHILE_ACTIVE);
			}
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
	
	/**
	 * Loops until _shutdownFlag is set and then returns false, so storeIsDrained's get either
	 * times out or receives false.
	 */
	private class Dispatcher implements Callable<Boolean>
	{
		@Override
		public Boolean call()
		{
			// runs until the queue is shut down
			while ( !_shutdownFlag )
			{
			}
		    return false;
		}
	}
}
