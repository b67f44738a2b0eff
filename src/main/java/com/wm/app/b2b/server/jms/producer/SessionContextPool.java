package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;

/**
 * A pool of pre-allocated pooled message producer session context objects.
 * <p>
 * If no session context is available, threads waiting for one block for up to
 * the ConnectionAlias poll timeout. If none becomes available, the pool is
 * reset and refilled; if that fails, no context is returned.
 * 
 */

public final class SessionContextPool {

	private ConnectionAlias _alias;

	private int _minPool = 1;

	private int _maxPool = 1;

	/**
	 * Size of producer session context objects that are still in the pool.
	 * These are the objects waiting for producers to obtain them from the
	 * pool.
	 */
	private volatile int _queueCount;

	private Destination _destination;

	/**
	 * The pool provides waiting producer session contexts to callers who try to
	 * pull them from the pool.
	 */
	private PriorityBlockingQueue<PooledSessionContext> _queue;

	/**
	 * Records the currently used, checked out session contexts. On removal of
	 * a session context from the pool, it is placed in this list.
	 */
	private ArrayList<PooledSessionContext> _used;

	// record human readable unique default or explicit Producer name
	// associated with this pool
	private String _name = null; 
	
	/**
	 * When the pool is being torn down, this flag is set.
	 */
	private volatile boolean _stopped = false;

	/**
	 * Serialize new producer session context creation through a lock.
	 */
	private Object _fillLock = new Object();

	/**
	 * Serialize producer take requests through a lock.
	 */
	private Object _takeLock = new Object();

	/**
	 * Constructs a new producer session context pool.
	 * 
	 * @param min
	 *            defines the number of producer session contexts to be
	 *            pre-allocated.
	 * @param max
	 *            defines the maximum number of producer session contexts
	 *            hosted by the pool.
	 * @param alias
	 *            default or explicit JMS alias of the Connections on which the
	 *            producer session contexts will be built. This value is passed through to
	 *            producers themselves, as is.
	 * @param destination
	 *            default or explicit destination name to use for send messages
	 *            produced.  Note that callers can choose to override this default.
	 * @param name
	 * 			  default or explicit name for this producer pool.  Can be null.   
	 * @throws JMSSubsystemException
	 *             if the min:max parameters are invalid, or an error occurred
	 *             acquiring Session contexts to populate the pool with.
	 */
	public SessionContextPool(int min, int max, ConnectionAlias alias, Destination destination, String name) throws JMSSubsystemException {
		// ensure number values are valid and non-zero size
		if (min < 1 || max < 1 || min > max) {
			// Zero or negative sizes and an inverted range are rejected before any context is
			// created, so initPool always has at least one context to build.
			throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[] { "min:max", min + ":" + max }); // invalid param
		}
		_alias = alias;
		_destination = destination;
		_minPool = min;
		_maxPool = max;
		_queue = new PriorityBlockingQueue<PooledSessionContext>();
		_used = new ArrayList<PooledSessionContext>();
		_name = name;
		try {
			// If any of the min contexts cannot be created, the ones already queued are destroyed
			// by releaseAll and the pool is left stopped before the exception propagates.
			initPool(); // throws an exception for any failures
			// Resynchronised from the queue after init, since offer already incremented
			// _queueCount once per context.
			_queueCount = _queue.size();
		} catch (JMSSubsystemException e) { // want to know if _min or more
			// session context can be allocated
			releaseAll();
			throw e;
		}

	}

	/**
	 * Current number of producer session contexts whose producers are actively using
	 * sessions.
	 * 
	 * @return used producer session context count.
	 */
	public int usedCount() {
		return _used.size();
	}

	/**
	 * Pool Session context usage.
	 * 
	 * @return total number of session contexts hosted by this pool, which
	 *         includes producer session contexts that are not in use.
	 */
	public int count() {
		synchronized (_used) {
			// Read under the _used lock so the pair matches what take() changes together; fillPool
			// compares this total against _maxPool.
			return _queueCount + _used.size();
		}
	}

	/**
	 * Allocate a valid session context.
	 * 
	 * @return session context instance intended for use by one producer at a
	 *         time, or null if the pool is stopped, the request was
	 *         interrupted or no context could be obtained.
	 * @exception JMSSubsystemException
	 *                when filling the pool failed.
	 */
	public PooledSessionContext allocate() throws JMSSubsystemException {
		PooledSessionContext context = null;
		// Grow by at most one context per call, and only while the total is below max; with min ==
		// max this never adds anything.
		if (_queueCount < 1) {
			fillPool();
		}
		try {
			// A caller reaching here after releaseAll gets null rather than blocking on an emptied
			// queue.
			if (!_stopped) { // JMS or pool shutdown may have occurred
				context = take();
			}
		} catch (InterruptedException ite) {
			context = null;
		}
		return context;
	}

	/**
	 * Remove a checked out session context from the list of used contexts
	 * without returning it to the pool.
	 * 
	 * @param context
	 *            the session context to release.
	 */
	public void release(PooledSessionContext context) {
		synchronized (_used) {
			_used.remove(context);
		}
	}

	/**
	 * Release all resources held by the pool, and destroy the pool. Any
	 * references to contained SessionContext objects are no longer valid.
	 */
	public void destroy() {
		releaseAll();
	}

	/**
	 * Stop the pool and destroy all session contexts it holds, both queued and
	 * in use.
	 */
	public void releaseAll() {
		_stopped = true;
		// Waits at most 15 x 200 ms = 3 seconds for checked-out contexts to come back before
		// destroying everything.
		for (int ii = 0; ii < 15; ii++) { // 3 sec
			try {
				Thread.sleep(200); // give active sessions time to be returned
			} catch (InterruptedException ie) {
			}
			if (_used.size() < 1) {
				break; // active sessions have been returned to pool
			}
		}
		synchronized (_used) {
			synchronized (_queue) {
				do {
					try {	    			
						// The timed poll means an empty queue costs one extra second before the
						// loop ends.
						PooledSessionContext context = (PooledSessionContext)_queue.poll(1, TimeUnit.SECONDS);
	    				if ( context != null ) {
	    					// Kept in step with the queue so count() drops as contexts are
	    					// destroyed.
	    					--_queueCount;
	    				    context.destroy();
	        			}
					} catch ( InterruptedException its ) {
						JournalLogger.logWarning(998, 134, "Producer Context Pool shutdown timeout: Freeing up active entries.");
					}
	    		} while( ! _queue.isEmpty() ); 
			}
			// Contexts still checked out are destroyed and removed from _used, so a refill is not
			// blocked by them and a later returnToPool does not queue them again.
			for (int ii = 0; ii < _used.size(); ii++) {
				PooledSessionContext context = (PooledSessionContext) _used
						.get(ii);
				context.destroy();
			}			
			_used.clear();
		}
	}

	/**
	 * Return a prior check out producer session context, so it can be added to the
	 * pool.
	 */
	public void returnToPool(PooledSessionContext context) {
		// A context returned twice, or after releaseAll, is only logged and never re-queued.
		if (!context._used) {
			// may indicate the pool no longer exists, for any reason,
			// like a JMS shutdown that occurred
			JournalLogger.logCritical(998, 134,
					"Internal Error: returning unused object to Consumer Producer Pool!");
		} else {
			context._used = false;
			synchronized (_used) {
				// Only contexts still on the used list are re-queued; one removed by release() is
				// dropped from the pool.
				if (_used.remove(context)) {
					// it was found on the list. Place it back on the queue.
					offer(context);
				}
			}
		}
	}

	/**
	 * Populate the pool with min number of Session contexts.
	 */

	private void initPool() throws JMSSubsystemException,
			ResourceUnavailableException {
		for (int ii = 0; ii < _minPool; ii++) {
			offer(createPooledSessionContext());
		}
	}

	/**
	 * If possible, add one more available Session context to the pool.
	 */

	void fillPool() throws JMSSubsystemException, ResourceUnavailableException {
		// Unlocked pre-check avoids taking _fillLock when the pool is already full; the second
		// check under the lock is the one that counts.
		if (count() < _maxPool) {
			synchronized (_fillLock) {
				// only one at a time
				// 2nd test prevents 2 or more from creating one too many Session
				if (count() < _maxPool) {
					PooledSessionContext newContext = createPooledSessionContext();
					synchronized (_queue) {
						// the pool may have been stopped meanwhile;
						// then the new context is not kept
						if (!_stopped) {
							offer(newContext);
						} else {
							if (newContext != null) {
								newContext.destroy();
							}
						}

					}
				}
			}
		}
	}

	private void offer(PooledSessionContext pooledSessionContext) {
		// Queue order is by PooledSessionContext's natural ordering, so the insert time is reset
		// before the context enters the queue.
		pooledSessionContext.resetInsertTime();
		// Incremented before the queue insert, so a concurrent allocate sees a non-zero count and
		// skips fillPool.
		++_queueCount;
		_queue.offer(pooledSessionContext);
	}

	/**
	 * Return the next pool Session context. This might require to wait for a
	 * Session context to become available, for timeout seconds.
	 * 
	 * @return SessionContext to resolve the allocation request, or null if
	 *         none could be obtained.
	 * @throws InterruptedException
	 *             if producer request was interrupted.
	 */
	private PooledSessionContext take() throws InterruptedException {
		PooledSessionContext context = null;
		// Try to get one without waiting...
		context = (PooledSessionContext) _queue.poll();
		if (context == null) {
			// Only one caller at a time waits the full poll timeout; others queue on this lock
			// behind it.
			synchronized (_takeLock) {
				if (!_stopped) {
					// ConnectionAlias.pollTimeout is in seconds.
					context = (PooledSessionContext) _queue.poll(
							ConnectionAlias.pollTimeout,
							TimeUnit.SECONDS);
					if (context == null) {
						try {
							// attempt cache reset
							// cleanup stale resources
							releaseAll();
						} catch (Exception e) {
							JournalLogger
									.logError(
											998,
											134,
											"JMS Producer Cache unable to releaseAll: ", Server.getErrorText(e)); //$NON-NLS-1$
						}
						try {
							// attempt cache refill
							_stopped = false;
							fillPool();
							context = (PooledSessionContext) _queue.poll();
							if (context == null) {
								String msg = "JMS Producer Cache empty for pool: "
										+ this;
								JournalLogger.logError(998,
										134, msg);
							}
						} catch (Exception e) {
							String msg = "JMS Producer Cache unable to fillPool: "
									+ this;
							JournalLogger.logError(998,
									134, msg,
									Server.getErrorText(e));
						}
					}
				}
			}
		}
		if (context != null) {
			context._used = true;
			synchronized (_used) {
				// Decremented only on a successful take, together with the used-list add, so
				// count() stays constant across a checkout.
				--_queueCount;
				_used.add(context);
			}
		}
		return context;
	}

	/**
	 * Creates a new pooled producer session context object.
	 */
	private PooledSessionContext createPooledSessionContext()
			throws JMSSubsystemException {
		PooledSessionContext context;
		context = new PooledSessionContext(_alias, this);
		return context;
	}

	@Override
	protected void finalize() {
		try {
			// Last-chance cleanup; failures are logged because a finaliser must not throw.
			releaseAll();
		} catch (Exception e) {
			JournalLogger.logError(998, 134,
					Server.getErrorText(e));
		}
	}

	/**
	 * Useful pool metrics.
	 */
	@Override
	public String toString() {
		return "{pool min=" + this._minPool + " max=" + this._maxPool
				+ " size=" + count() + " inUse=" + usedCount() + "}";
	}

	/**
	 * Diagnostic tracing.
	 */
	void trace(String msg) {
		if (JournalLogger.isLogEnabledDebugPlus(4, 998, 134)) {
			msg = "[Prod Session Pool] alias '" + _alias.getName() + "' " + msg; //$NON-NLS-1$ //$NON-NLS-2$
			JournalLogger.logDebugPlus(4, 998, 134, msg);
		}
	}

	/**
	 * Get the destination of this producer session context pool.
	 */
	Destination getDestination() {
		return _destination;
	}

	/**
	 * Log pool statistics for monitoring.
	 */
	public void logPoolStats() {
		int q = 0;
		int u = 0;
		synchronized (_used) {
			q = _queueCount;
			u = _used.size();
		}
		System.out.println("Producer Pool for alias " + _alias.getName() +
				":: in queue: " + q + "; in use: " + u + "; total: " + (u + q) + "; name: " + _name);
	}

	/**
	 * getName
	 * @return String - name 
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * isStopped
	 * @return boolean true if pool is no longer valid 
	 */
	public boolean isStopped() {
		return _stopped;
	}
}
