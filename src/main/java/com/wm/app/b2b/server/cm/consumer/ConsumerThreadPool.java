package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;

/**
 * A subclass of {@link ControlledThreadPool} with parameters tuned for use with
 * Common Messaging processing.
 * 
 *
 */
public class ConsumerThreadPool extends ControlledThreadPool {

	/** The one and only instance of this class */
	private static ConsumerThreadPool _singleton;

	private static final int MAX_PERCENTAGE_OF_SERVER_THREAD_POOL = 80;

	private static final String NAME = "COMMON_MESSAGING_DISPATCH_POOL";
	
	/**
	 * Create a new thread pool with the given maximum size and a minimum size
	 * equal to 1 less than the maximum.
	 * 
	 * @param maxSize
	 *            the thread pool maximum size
	 */
	ConsumerThreadPool(int maxSize) {
		// The minimum is one below the maximum, so a maxSize of 0 gives a minimum of -1.
		super(NAME, maxSize, maxSize - 1, 10);
	}

	/**
	 * Return the one and only thread pool instance. If it doesn't already exist
	 * then create it.
	 * 
	 * @param percent
	 *            the percentage of the server thread pool the common messaging
	 *            dispatch thread pool should claim
	 * @return The one and only common messaging dispatch thread pool.
	 */
	public synchronized static ConsumerThreadPool create(int percent) {

		// The percent passed on later calls is ignored once the instance exists.
		if (_singleton == null) {

			// The requested percent is scaled against the 80% ceiling, not against 100%. With
			// percent 40 and a server pool of 100, the result is round(40/80*100) = 50 threads.
			int maxSize = Math
					.round(1.0f
							* (percent)
							/ MAX_PERCENTAGE_OF_SERVER_THREAD_POOL
							* ThreadManager.getThreadPool().getMaxSize());

			_singleton = new ConsumerThreadPool(maxSize);
		}

		return _singleton;
	}

	// Just override to make public
	@Override
	public String runTarget(Runnable target) {
		return super.runTarget(target);
	}
	
	// Interrupts the thread with the given id
	public void interrupt(String threadName) {
		ThreadManager.interrupt(threadName);
	}
}
