package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * Wrapper for an individual JMS trigger ConsumerContext object which tracks pool usage. 
 */
class PooledConsumerContext implements Comparable<PooledConsumerContext>  {
	/**
	 * Cleared to null by poolRelease, so any later return on a released wrapper must go through
	 * the _used check first.
	 */
	volatile ConsumerContextPool _pool;
	volatile boolean _used;
	private final ConsumerContextFactory _consumerContextFactory;
	private ConsumerContext _consumerContext;
	private long _id;
	/**
	 * Zero means no idle period is being timed; set on the first idle return and cleared on any
	 * busy return.
	 */
	private long _inactiveTimeStamp = 0;
	private final Object _returnSync;
	private long _insertTime = 0;
	private String _threadID;
	private boolean _hasOutstandingHsRequests = false;


	private static final int POOLED_CONSUMER_TIMEOUT_DEFAULT = 20 * 1000;  // 20 seconds
	private static final String POOLED_CONSUMER_TIMEOUT_PROPERTY = "watt.server.jms.trigger.pooledConsumer.timeout";
	public static final int POOLED_CONSUMER_TIMEOUT;
	static {
		int t = Config.getIntProperty(POOLED_CONSUMER_TIMEOUT_DEFAULT, POOLED_CONSUMER_TIMEOUT_PROPERTY);
		// Values under one second are raised to 1000 ms, so a zero or negative setting cannot make
		// every idle return exceed the timeout and trim the pool at once.
		if (t < 1000) {      // 1 second (sec)
            t = 1000;
		}
		POOLED_CONSUMER_TIMEOUT = t;
	} 


	/**
	 * Create a pooled ConsumerContext wrapper object.
	 * 
	 * @param consumerContextFactory
	 * 	Factory with which to create the underlying ConsumerContext.
	 * @param pool
	 * 	ConsumerContextPool of which this wrapper is a part.
	 * @throws JMSSubsystemException
	 * 	If an error occurs creating the Session.
	 */
	public PooledConsumerContext(ConsumerContextFactory consumerContextFactory, ConsumerContextPool pool) 
		throws JMSSubsystemException {
		_consumerContextFactory = consumerContextFactory;
		_consumerContext = consumerContextFactory.createConsumerContext();
		_pool = pool;
		_used = false;
		_returnSync = new Object();
	}
	
	/**
	 * Reset the insert time.
	 * 	insert time is recorded when PooledConsumerContext thread
	 *  is inserted to pool to calculate the queuing time. We need
	 *  the queuing time in order to support FIFO.
	 */
	void resetInsertTime(){
		_insertTime = System.currentTimeMillis();
	}	

	public void setThreadID(String tID){
		this._threadID = tID;
		return;
	}
	
	public void interruptActiveSession(){
		return;
	}
	
	/**
	 * Return and refresh this context to the pool.
	 * 
	 * Identical to poolReturn except the ConsumerContext is refreshed
	 * 
	 * @param isIdle if the ControlledConsumerThreadPool should put this into the idle pool.
	 * ControlledConsumerThreadPool uses this info to notify idle waiters.
	 * 		
	 * If refresh fails for some reason, the ConsumerContext object is disposed
	 * and the connection returned to the free pool.
	 * 
	 * This is typically used when the consumers contained by this context are
	 * Non-Transacted Request/Reply triggers for WebMethods Messaging.
	 */
	public void poolReturnAndRefresh(boolean isIdle) {
		// If refresh throws, the wrapper is released instead of returned, so a context with a
		// destroyed session never goes back into the pool.
		try {
			refreshConsumerContext();
			poolReturn(isIdle);
		} catch (JMSSubsystemException jmse){
			// failed, just dispose
			poolRelease();
		}
	}
	
	/**
	 * Return this context to the pool.
	 * 
	 * If an idle primaryThread returns the consumer to the pool,
	 * monitors the idle time and decides to trim the pool
	 * by calling poolRelease
	 * 
	 * We don't return it to pool if consumer has failed. 
	 * 
	 * @param isIdle if the ControlledConsumerThreadPool should put this into the idle pool.
	 * ControlledConsumerThreadPool uses this info to notify idle waiters.
	 */
	public void poolReturn(boolean isIdle) {
		poolReturn(isIdle, false);
	}
	
	
	/**
	 * Return this context to the pool.
	 * 
	 * If an idle primaryThread returns the consumer to the pool,
	 * monitors the idle time and decides to trim the pool
	 * by calling poolRelease
	 * 
	 * We don't return it to pool if consumer has failed. 
	 * 
	 * @param isIdle if the ControlledConsumerThreadPool should put this into the idle pool.
	 * ControlledConsumerThreadPool uses this info to notify idle waiters.
	 * @param hasOutstandingHsRequests If this pooled consumer has any outstanding high-speed req/reply requests
	 */
	public void poolReturn(boolean isIdle, boolean hasOutstandingHsRequests) {
		_consumerContext.setIdle(isIdle);
		_hasOutstandingHsRequests = hasOutstandingHsRequests;
		if (!isIdle) {
			poolReturn();
			// A busy return ends the idle period, so the next idle return starts timing afresh.
			_inactiveTimeStamp = 0;
		} else {
			long currTime = System.currentTimeMillis();
			// The first idle return only starts the clock; trimming is considered from the second
			// idle return on.
			if (_inactiveTimeStamp == 0) {
				poolReturn();
				_inactiveTimeStamp = currTime;
			} else if (currTime - _inactiveTimeStamp < POOLED_CONSUMER_TIMEOUT) {
				poolReturn();
			} else {
				// The count check and release run under one lock per wrapper, so the pool is only
				// trimmed while it stays above its minimum size.
				synchronized (_returnSync) {
					if (_pool.count() > _pool.getMinSize()) {
						poolRelease();
					} else {
						poolReturn();
					}
				}
			}
		}
	}
	
	private void poolReturn() {
		// Returns nothing once released; poolRelease clears _used and the pool reference.
		if (_used) {
			_pool.returnToPool(this);
		}
	}

	/**
	 * Release this context back to the free stack.
	 * 
	 * The ConsumerContext object is disposed, and if a valid
	 * connection is no longer held, will be returned to the free pool.  
	 */
	public void poolRelease() {
		// Guarded by _used, so a second release call is a no-op and never touches the null pool.
		if (_used) {
			JournalLogger.logDebugPlus(2, 79, 134, Long.valueOf(_id));
			destroy();
			_pool.release(this);
			_pool = null;
			_used = false;
		}
	}
	
	
	/**
	 * Orders contexts with outstanding high-speed requests first;
	 * otherwise contexts are ordered by insert time (FIFO).
	 * 
	 * @param pcc - PooledConsumerContext to compare with
	 * 
	 * @return int - 1 if this context sorts after pcc, otherwise -1.
	 *
	 */

	@Override
	public int compareTo(PooledConsumerContext pcc) {
		// Never returns 0, even for the same object or equal insert times, so ties are ordered
		// arbitrarily rather than treated as equal.
		if (_hasOutstandingHsRequests == pcc._hasOutstandingHsRequests) {
			return (_insertTime > pcc._insertTime) ? 1 : -1;
		} else {
			// A context with outstanding high-speed requests sorts before one without.
			return pcc._hasOutstandingHsRequests ? 1 : -1;
		}
	}

	/**
	 * Returns the ConsumerContext contained by this PooledConsumerContext.
	 */
	ConsumerContext getConsumerContext() {
		return _consumerContext;
	}
	
	boolean isJoin() {
		// More than one message consumer in the context marks a join.
		return (_consumerContext.getMessageConsumerCount() > 1);
	}
	
	/**
	 * Refresh the ConsumerContext contained by this PooledConsumerContext.
	 * 
	 * This is typically used when the consumers contained by this context are
	 * Non-Transacted Request/Reply triggers for WebMethods Messaging.
	 */
	public void refreshConsumerContext() throws JMSSubsystemException {
		// The old context is destroyed before the new one is created; if creation throws,
		// _consumerContext still refers to the destroyed context.
		_consumerContext.destroy();
		_consumerContext = _consumerContextFactory.createConsumerContext();
	}
	
	void destroy() {
	    if (_consumerContext != null) {
            _consumerContext.destroy();
	    }
	}
	
	public long getID() {
		return _id;
	}
	
	
	public void setID(long id) {
		_id = id;
	}
	
	public long getInactiveTimeStamp() {
		return _inactiveTimeStamp;
	}
	
	public void resetInactiveTimeStamp() {
		_inactiveTimeStamp = 0;
	}
	
}
