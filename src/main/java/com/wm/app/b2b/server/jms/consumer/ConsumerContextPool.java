package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Pool of consumer contexts for one consumer. Idle contexts wait in _queue; contexts handed out by
 * allocate() are kept in _used until they are released or returned. Changes to _used happen under
 * its own lock.
 */
final class ConsumerContextPool {

	private long _inactiveCount = 0L;			//consecutive times there was an idle context available
	private long _nextID = 0L;
	private int _minPool = 1;
	private int _maxPool = 1;
	private Consumer _consumer;
	
	private PriorityBlockingQueue<PooledConsumerContext> _queue;
	private ArrayList<PooledConsumerContext> _used;
	
	private boolean _stopped = false;
	
	/**
	 * Create a new <code>ConsumerContextPool</code> object
	 * for a dedicated trigger
	 * @param minPool the minimum number of pooled connections
	 * @param maxPool the maximum number of pooled connections
	 * @param consumer the Trigger to use to create the pooled connections
	 * @throws JMSSubsystemException
	 * @throws ResourceUnavailableException
	 */
	public ConsumerContextPool(int minPool, int maxPool, Consumer consumer)
		throws JMSSubsystemException, ResourceUnavailableException
	{
		// Both bounds must be at least 1 and min may not exceed max, so initPool always creates at
		// least one context.
		if (minPool < 1 || maxPool < 1 || minPool > maxPool)
			throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[] { "min:max", minPool + ":" + maxPool }) ;
		
		_minPool = minPool;
		_maxPool = maxPool;
		_consumer = consumer;
		
		_queue = new PriorityBlockingQueue<PooledConsumerContext>();
		_used = new ArrayList<PooledConsumerContext>();
		initPool();
	}
	
	/**
	 * Return the maximum number of consumers
	 */
	public int getMaxSize() {
		return _maxPool;
	}
	
	/**
	 * Adjusts the pool size.
	 * @param maxPool
	 */
	public void setMaxSize(int maxPool) {
		_maxPool = maxPool;
	}
	
	/**
	 * Return the minimum number of consumers
	 */
	public int getMinSize() {
		return _minPool;
	}
	
	/**
	 * Return the number of consumers acquired from the pool and still in use
	 * @return
	 */
	public int usedCount() {
		return _used.size();
	}
	
	/**
	 * Return the number of consumers in the pool
	 */
	public int count() {
		return _queue.size() + _used.size();
	}
	
	/**
	 * Return the number of consumers available to be used
	 */
	public int available() {
		return _queue.size() ;
	}
	
	/**
	 * Take a consumer context from the pool, refilling the pool when it is empty.
	 * Contexts inactive for longer than the polling session timeout are refreshed.
	 * @return PooledConsumerContext, or null if the pool is stopped or the wait was interrupted
	 */
	public PooledConsumerContext allocate() 
		throws JMSSubsystemException, ResourceUnavailableException
		{
		PooledConsumerContext sharedSession = null ;
		if(_stopped)
			return null ;
		
		//look for existing instance
		if (_queue.isEmpty())
			fillPool();
		
		try
		{
			// Blocks until a context is queued. By this point the context is already in _used, so
			// the caller has to release or return it.
			sharedSession = take();
			// A timestamp of 0 or less means no inactive time was recorded, so the context is not
			// refreshed. Refreshing only happens when the idle time is strictly greater than
			// POLLING_SESSION_TIMEOUT.
			if(sharedSession.getInactiveTimeStamp() > 0 && System.currentTimeMillis() - sharedSession.getInactiveTimeStamp() > Consumer.POLLING_SESSION_TIMEOUT )
			{
				sharedSession.refreshConsumerContext();
				sharedSession.resetInactiveTimeStamp();
				JournalLogger.logDebugPlus(2, 114, 134, Long.valueOf(sharedSession.getID()), _consumer._trigger.getName());
			}

			sharedSession._used = true;
		}
		catch(InterruptedException ite)
		{
			// On interruption the caller gets null, the same result as a stopped pool.
			sharedSession = null ;
		}
		
		return sharedSession;
	}
	
	/**
	 * Remove the context from the used list without returning it to the pool.
	 * @param sharedSession
	 */
	public void release(PooledConsumerContext sharedSession)
	{
		synchronized(_used)
		{
			_used.remove(sharedSession);	
		}
	}
	
	/**
	 * Stop the pool and destroy the existing contexts without reusing them.
	 */
	public void destroy()
	{
		_stopped = true;
		releaseAll();
	}
	
	/**
	 * Interrupt contexts in use and destroy all pooled and used contexts.
	 */
	public void releaseAll()
	{
		_stopped = true;
		// Waits at most 30 x 100 ms, about 3 seconds, for contexts in use to come back before
		// interrupting them.
		for(int i=0; i < 30 && _used.size() >= 1; i++)
		{
			JournalLogger.logDebugPlus(4, 998, 134, "[ConsumerContextPool.releaseAll]: size = " + _used.size());
			try { Thread.sleep(100) ; }
			catch(InterruptedException e) {}
		}
		
		synchronized (_used)
		{
			for (int i = 0; i < _used.size(); i++)
			{
				PooledConsumerContext ctx = (_used.get(i));
				ctx.interruptActiveSession();
			}

			synchronized (_queue)
			{
				// Each poll waits up to one second, and the loop runs until the queue is empty.
				// That means even an empty queue costs one poll timeout.
				do
				{
					try
					{
						PooledConsumerContext sharedSession = (_queue.poll(1, TimeUnit.SECONDS));
						if (sharedSession != null)
							sharedSession.destroy();
					}
					catch (InterruptedException its)
					{
						JournalLogger.logWarning(61, 134);
					}
				}
				while ( !_queue.isEmpty() );
			}
			
			// Contexts still in use are destroyed and removed from _used, so a later returnToPool
			// does not queue them again.
			for (int ii = 0; ii < _used.size(); ii++)
				(_used.get(ii)).destroy() ;
			_used.clear();
			// Clears the stopped flag, which lets allocate() and fillPool() create contexts again
			// after a destroy().
			_stopped = false;
		} // _used
	} 
	
	/**
	 * Release the consumer context back to the pool for reuse. Only if the pool count is smaller than the maximum
	 * return contexts to pool.
	 */
	public void returnToPool(PooledConsumerContext sharedSession)
	{
		// A context that was already returned, or never allocated, is only logged and is not
		// queued a second time.
		if ( !sharedSession._used)
		{
			JournalLogger.logCritical(62, 134);
		}
		else
		{
			sharedSession._used = false;
			synchronized (_used)
			{
				// A context that was released earlier is no longer in _used, so it is neither
				// queued nor destroyed here.
				if (_used.remove(sharedSession))
				{
					// count() still includes the queue, so with max 3, two queued and none used,
					// the returned context is pooled (2 < 3). With three queued it is destroyed
					// instead.
					if (count() < _maxPool)
						offer(sharedSession);
					else
						sharedSession.destroy();
				}
			}
		}
	}
	
	/**
	 * Evaluate if there are no active consumer contexts.
	 * @return
	 */
	public boolean isInactive()
	{
		// _inactiveCount counts consecutive offers made while nothing was in use and the context
		// was idle. With 2 contexts, two such offers in a row make the pool inactive.
		if (_inactiveCount >= count())
			return true;
		else
			return false;
	}
	
	/**
	 * Initially the pool is filled up to the value of min pool.
	 * 
	 */
	private void initPool() throws JMSSubsystemException, ResourceUnavailableException
	{
		for(int i=0; i < _minPool; i++)
			offer( createSharedPooledSession()  );
	}
	
	/**
	 * When the pool becomes empty temporarily, refill it
	 * with up to min pool new contexts, never exceeding max pool.
	 */
	private boolean fillPool() throws JMSSubsystemException, ResourceUnavailableException
	{
		PooledConsumerContext newContext = null;
		int avail;
		int size;

		synchronized (_used)
		{
			avail = _queue.size();
			size = avail + _used.size();
		}
		
		// A refill is skipped when the pool already has min contexts and either some are idle or
		// max has been reached.
		if ((avail != 0 || size >= _maxPool) && size >= _minPool)	// now recheck to see if there is still need to refill
			return false;

		// if creates contexts up to minPool, but not maxPool
		// to prevent the suddenly bulk allocation

		int add = Math.min(_maxPool - size, _minPool);
		if (add == 0 || _stopped)
			return false;

		for (int i = 0; i < add; i++)
		{
			newContext = createSharedPooledSession();
			synchronized (_queue)
			{
				// When the pool was stopped while this context was being created, the context is
				// destroyed and not queued.
				if (!_stopped)
					offer(newContext);
				else
				{
					if (newContext != null)
						newContext.destroy() ;
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * Put the object in the queue and update the inactive count.
	 * @param pooledConsumerContext
	 */
	private void offer(PooledConsumerContext pooledConsumerContext)
	{
		// Any offer made while contexts are in use, or with a non-idle context, resets the
		// inactive streak to zero.
		if (_used.isEmpty() && pooledConsumerContext.getConsumerContext().isIdle() )
			_inactiveCount++;
		else
			_inactiveCount = 0L;
			
		pooledConsumerContext.resetInsertTime();
		_queue.offer(pooledConsumerContext);
	}
	
	/**
	 * Retrieve the first available session context from the pool and add it to the used list.
	 * @return PooledConsumerContext
	 * @throws InterruptedException if interrupted while waiting for a context
	 */ 
	private PooledConsumerContext take() throws InterruptedException
	{
		PooledConsumerContext sharedSession = null;

		sharedSession = _queue.take();
		synchronized (_used)
		{
			_used.add(sharedSession);
		}
		return sharedSession;
	}
	
	/**
	 * Create a new session context.
	 */
	private PooledConsumerContext createSharedPooledSession() throws JMSSubsystemException, ResourceUnavailableException
	{
		PooledConsumerContext pooledConsumerContext = new PooledConsumerContext(_consumer.getConsumerContextFactory(), this);
		pooledConsumerContext.setID(getNextID());
		return pooledConsumerContext;
	}
	
	/**
	 * Get a unique ID to identify this pooled connection
	 * @return
	 */	
	private long getNextID()
	{
		// IDs start at 1 and increase by one for each context created, with no lock held.
		return (_nextID += 1L);
	}
	
	/**
	 * Used for debugging only
	 */
	@Override
	public String toString()
	{
		return "{pool min=" + _minPool + " max=" + _maxPool + " size=" + count() + " inUse=" + usedCount() + " inactiveCount=" + _inactiveCount + "}";
	}
}
