package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Thread that runs a service. This class should only be used internal
 * to the server.
 *   
 * e.g.:
 *
 * ServiceThread t = new ServiceThread(svcName, session, input);
 * t.start(); 
 */
public class ServiceThread extends AbstractISThread {

	private static final int SVCTHRD0001 = 1;

	/**
	 * The service node to run the service.
	 */
	protected NSName service;

	/**
	 * The input.
	 */
	protected IData input;

	/**
	 * The output.
	 */
	private IData output;

	/**
	 * Flag to indicate whether latch or normal thread synchronization is used
	 */
	private boolean useLatch = false;

	/**
	 * Flag to indicate whether the thread is done executing.
	 */
	private boolean done;

	/**
	 * CountDownLatch used for latch-based waiting
	 */
	private CountDownLatch barrier;

	/**
	 * Constuctor called by child implementers of this thread.
	 */
	public ServiceThread() {
	}

	/**
	 * Constuctor called internally.
	 */
	public ServiceThread(boolean isEzIT) {
		// Latch mode needs init() before start(), because only init() creates the barrier that
		// execute() and getIData() use.
		useLatch = isEzIT;
	}

	/**
	 * Constuctor called by child implementers of this thread.
	 * 
	 * @param service
	 *            the service
	 * @param session
	 *            the service session
	 * @param input
	 *            input to pass to the service
	 */
	public ServiceThread(NSName service, Session session, IData input) {
		super(session);
		this.service = service;
		this.input = input;
		this.done = false;
	}

	public void init(NSName service, Session session, IData input) {
		init(session);
		this.service = service;
		this.input = input;
		this.done = false;
		// A fresh one-shot latch per init() lets the object be reused for another run.
		if (useLatch) {
            /* create new barrier for waiting secondary threads */
			barrier = new CountDownLatch(1);
		}
	}

	/**
	 * Constructor which takes Values rather than IData.
	 * 
	 * @param service
	 *            the service to run
	 * @param session
	 *            the session for the service
	 * @param input
	 *            inpout to pass to the service
	 */
	public ServiceThread(NSName service, Session session, Values input) {
		this(service, session, (IData) input);
	}

	/**
	 * Helper method to execute the service
	 * 
	 * @exception Exception
	 *                if something goes wrong
	 */
	protected IData invokeService() throws Exception {
		return ServiceManager.invoke(service, input, false);
	}

	/**
	 * Execute the thread.
	 * 
	 * @exception Exception
	 *                if something goes wrong
	 */
	@Override
	protected void execute() throws Exception {
		
		// Both modes store the failure in e instead of throwing it, so the waiter gets it from
		// getIData().
		if (useLatch) {
            /* execute the service and release the latch */
			try {
				// In latch mode the overridable invokeService() is called; the monitor mode below
				// calls ServiceManager directly, so subclass overrides take effect only with the
				// latch.
				output = invokeService();
			} catch (Exception e) {
				this.e = e;
			} finally {
				// Counting down in finally releases the waiter even when the service fails.
				barrier.countDown(); // release primary thread waiting for the data
			}
		} else {
			try {
				// The service runs outside this monitor; done is set under the monitor, so a waiter
				// entering getIData() either sees done or is notified.
				output = ServiceManager.invoke(service, input, false);
			} catch (Exception e) {
				this.e = e;
			} finally {
				synchronized (this) {
					// notify anyone waiting on this
					done = true;
					notify();
				}
			}
		}
	}

	/**
	 * Get the thread name for the current execution, which is the name of
	 * the service.
	 * 
	 * @return the thread name for the current execution
	 */
	@Override
	protected String getThreadName() {
		return service.toString();
	}

	/**
	 * Wait for the data by calling getIData and wrapping in a Values object.
	 * This method blocks till the service in the thread has returned a value.
	 * 
	 * This method should be called after start() otherwise it will produce
	 * unpredictable results.
	 * 
	 * @return the data returned by the service.
	 * @exception Exception
	 *                if an exception occured during the execution
	 */
	public Values getData() throws Exception {
		IData id = getIData();
		if (id != null && id instanceof Values)
			return (Values) id;
		else
			return Values.use(id);
	}

	/**
	 * Wait for the data.
	 * 
	 * This method blocks till the service in the thread has returned a value.
	 * 
	 * This method should be called after start() otherwise it will produce
	 * unpredictable results.
	 * 
	 * @return the data returned by the service.
	 * @exception Exception
	 *                if an exception occured during the execution
	 */
	public IData getIData() throws Exception {
		// A timeout of 0 waits with no limit in both modes.
		return getIData(0);
	}

	/**
	 * Wait for the data.
	 * 
	 * This method blocks for at most <i>timeout</i> seconds for the service in
	 * the thread to return a value.
	 * <p>
	 * This method should be called after start() otherwise it will produce
	 * unpredictable results.
	 * 
	 * @return the data returned by the service.
	 * @param timeout
	 *            the maximum time to wait in seconds
	 * @exception Exception
	 *                if an exception occured during the execution
	 */
	public IData getIData(long timeout) throws Exception {

		if (useLatch) {
			try {
				// On timeout or interrupt this falls through and returns whatever output holds,
				// which may be null.
				if (timeout == 0)
					barrier.await();
				else
					barrier.await(timeout, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				JournalLogger.logInfo(SVCTHRD0001, 59, service.toString());
			}
		} else {
            /* synchronize and wait for completion of service */
			try {
				synchronized (this) {
					// wait takes milliseconds, so a timeout of 5 seconds becomes 5000.
					if (!done)
						wait(timeout * 1000);
				}
			} catch (InterruptedException e) {				
				JournalLogger.logInfo(SVCTHRD0001, 59, service.toString());
			}
		}

		// A stored exception takes precedence over any output.
		if (getException() != null)
			throw getException();

		return output;
	}

}
