package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMChannelFilterPair;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.control.ControlException;
import com.wm.lang.ns.NSNode;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractListener<T> implements Runnable {

	// Utilities
	protected static final int MAX_WAIT = 7000;
	protected static final int MIN_WAIT = 1000;
	public enum STATE {
		INIT("initializing"),
		STARTING("starting"),
		RUNNING("connected"),
		RECONNECTING("reconnecting"),
		PREPARING_TO_STOP("preparing to stop"),
		STOPPING("stopping"),
		STOPPED("not connected");
		private String displayName;
		private STATE(String display) { displayName = display; }
		@Override public String toString() { return displayName; }
	}

	// Listener state
	protected STATE _state = STATE.INIT;				// current state of listener

	// Trigger-related state
	protected Trigger _trigger;							// stash the trigger
	protected ControlledTriggerSvcThreadPool _threadPool;
	protected TriggerStatTracker _stats;				// keep track of trigger's stats
	protected TriggerOutputControl _toc;				// .. and control


	// Message queue and consumers
	protected MessageListenerQueue<T> _messageQueue;		// queue for consuming messages
	protected int _queueCapacity;							// maximum queue size (=Max DocsPrefetch)
	protected int _throttledQueueCapacity;					// throttled queue size
	protected boolean _isThrottled = false;					// flag to handle dynamic queue capacity

	// UM Device structures
	protected List<UMChannelFilterPair> _channelFilterPairs;

	protected boolean _messageListenerRunning = false;	// keeps track if message listener is active

	// Flags, locks and latches used to control the listener
	private AtomicBoolean continueGoing = new AtomicBoolean(true);
	private final Object _stopLock = new Object();		// lock used to serialize stopping the listener
	protected final Object _messageListenerStartStopLock = new Object();	// lock used to avoid thread contention starting/stopping message listener

	private LatchedSemaphore _suspendLatch = new LatchedSemaphore(true);	// controls the suspension of message processing
	protected LatchedSemaphore _stopLatch = new LatchedSemaphore(true);		// controls stopping the listener
	private LatchedSemaphore _throttleLatch = new LatchedSemaphore(true);	// controls throttling of the queue


	// Debugging
	public static final String DEBUG_TRACE_PROPERTY = "watt.server.messaging.debugTrace";
	protected boolean _debugTrace;

	/*
	 * Constructor for listener based on a trigger.
	 */
	public AbstractListener(Trigger trigger, ControlledTriggerSvcThreadPool threadPool) throws CommException {
		// check for debug tracing
		_debugTrace = Boolean.parseBoolean(System.getProperty(DEBUG_TRACE_PROPERTY));
		if(!_debugTrace) {
			// A per-trigger property, the global property name plus "." plus the trigger name,
			// enables tracing when the global one is off.
			String local = DEBUG_TRACE_PROPERTY + "." + trigger.getName();
			_debugTrace = Boolean.parseBoolean(System.getProperty(local));
		}

		_trigger = trigger;
		_threadPool = threadPool;

		// get tracker and output control for this trigger
		_stats = _trigger.getTriggerStats();

		TriggerDispatcherStrategy st = TriggerDispatcherStrategy.getInstance();
		try {
			// A missing output control or a failed cast both end here, rethrown as a messaging
			// error, so the listener is never built without _toc.
			_toc = (TriggerOutputControl)st.find(trigger.getName());
			_toc.resetThrottleForUMTrigger();
		} catch (Exception e) {
			throw new MessagingSubsystemException(MessagingBundle.TRIGGER_UNEXPECTED_ERROR, new String[] {_trigger.getName(), "Internal error: TriggerOutputControl is null."});
		}

		// setup the message queue, with max depth of the service's max docs prefetch
		_queueCapacity = _trigger.getMaxDocsPrefetch();
		// A prefetch of zero or less would give a queue that can hold nothing, so one is the
		// floor.
		if (_queueCapacity < 1)	_queueCapacity = 1;								// avoid invalid value
		// This must run after _queueCapacity is set, since the throttled size is derived from it.
		setThrottledQueueCapacity(InboundBrokerDocStrategy.getInstance().getMax());			// set dynamic size

		_messageQueue = new MessageListenerQueue<T>(_queueCapacity);					// create the fixed size queue
		_channelFilterPairs = _trigger.findUMChannelFilterPairs();
	}


	/*
	 * Constructor for a listener that has no thread pool or output control; it starts in the stopped state.
	 */
	public AbstractListener(Trigger trigger, List<UMChannelFilterPair> channelFilterPairs) { 
		_trigger = trigger;
		_channelFilterPairs = channelFilterPairs;

		// this listener does not consume, so set the state accordingly
		_state = STATE.STOPPED;
	}


	/*
	 * Sets the throttled queue capacity to the specified percentage of the full capacity.
	 */
	public void setThrottledQueueCapacity(int percentage) {	
		// Only 1 to 99 enables throttling. Zero, 100, negatives and values above 100 all turn it
		// off and leave the old throttled capacity unused.
		if(percentage > 0 && percentage < 100) {
			// we're throttling
			_isThrottled = true;
			// Capacity is the given percentage of the full queue, rounded. For example, 50% of 10
			// gives 5, and 1% of 10 rounds to 0, which is raised to 1 below so retrieval can never
			// wait on an empty queue.
			int value = Math.round((((float)percentage / 100.0F) * (float)_queueCapacity));
			if(value < 1) value = 1;
			_throttledQueueCapacity = value;
			if(_debugTrace) JournalLogger.logDebugPlus(2, 998, 153, "[WMM.LISTENER.01] Trigger " + _trigger.getName() + "setting doc-retrieval throttle to " + percentage + "% [capacity = " + _throttledQueueCapacity + "]");
		} else {
			// Percentages of 0 or 100 (or outside that range) are not valid. We take those to mean
			// "Don't throttle the queue".  Set throttle to false.
			_isThrottled = false;
		}
	}


	/*
	 * This is the single point of entry for a thread pool which uses this Runnable. 
	 */
	@Override public void run() {
	  try {
	    // Only a fresh listener moves to STARTING. A STOPPED state set before the thread ran is
	    // kept, so the check below returns early.
	    if (_state.equals(STATE.INIT)) { _state = STATE.STARTING; }
		  
		// append the trigger name to the thread name
		String currentThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName(currentThreadName + " - " + _trigger.getName());

		/*
		 * 1. Initialize the listener (waits for the server to finish starting up).
		 */
		init();

		/*
		 * 2. Has anything invalidated the Listener before we began to process docs?
		 */
		NSNode triggerNode = Namespace.current().getNode(_trigger.getName());
		// The trigger may have been removed from the namespace, or stopped, while init waited for
		// server startup.
		if(triggerNode == null || _state.equals(STATE.STOPPED)) return;


		/*
		 *3. Setup the way we'll consume messages
		 */
		if(!_trigger.isRetrievalSuspended()){
			// Holds the same lock as destroy, resume and suspend, so listener creation never
			// interleaves with them.
			synchronized(_messageListenerStartStopLock){
				createListener();
			}
		}

		/*
		 * 4. Make sure we did not encounter any errors while starting/connecting
		 * If we did, stop the trigger to avoid creating duplicate sessions
		 */
		if(!isStoppedOrStopping()){
			_state = STATE.RUNNING;
			initMessageDispatcher();
		} else {
			JournalLogger.logDebugPlus(2, 998, 153, "[WMM.LISTENER.04] Stopping trigger to avoid duplicate session" + _trigger.getName() + ". State: " + _state);
			destroy(false);
		}
	  } catch (Throwable e) {
	      // Any failure, including an Error, ends in STOPPED with the error recorded on the
	      // trigger, so the finally block logs no unexpected state.
	      _state = STATE.STOPPED;
	      _trigger.setLastError(e, Trigger.ErrorType.RUNTIME);
	      destroy(false);
	      JournalLogger.logError(58, 153, new String[] {_trigger.getName(), e.toString()});
	  } finally {
		// Drop any pending messages
		clearQueue();
		JournalLogger.logDebugPlus(2, 998, 153, new String[] {"[WMM.LISTENER.02] Listener for trigger " + _trigger.getName() + " is shutting down."});
		// Reaching here in any state but STOPPED means the thread ended without a stop call.
		// Ending while RUNNING is logged as critical.
		if(!_state.equals(STATE.STOPPED)) { 
			String msg = "[WMM.LISTENER.03] Trigger " + _trigger.getName() + ": Listener thread stopping with state = " + _state;
			if(_state.equals(STATE.RUNNING)) JournalLogger.logCritical(998, 153, new String[] { msg }); else
					JournalLogger.logInfo(998, 153, new String[] { msg });
		}

		// Tell the thread pool that the thread can be returned to the thread pool
		_threadPool.onComplete();
	  }
	}


	/*
	 * Determine if the trigger is currently fully running (consuming and processing).
	 */
	public boolean isRunning() {
		return _state.equals(STATE.RUNNING);
	}

	/*
	 * Determine if the trigger is in the RUNNING, PREPARING_TO_STOP or RECONNECTING state.
	 */
	public boolean isRunningOrPreparingToStop() {
		// RECONNECTING counts as running here, so the dispatcher loop keeps polling through a
		// reconnect.
		return _state.equals(STATE.RUNNING) || _state.equals(STATE.PREPARING_TO_STOP) || _state.equals(STATE.RECONNECTING);
	}

	/*
	 * Determine if the trigger has suspended any work.
	 */
	public boolean isProcessingSuspended() {
		return !_suspendLatch.isSignaled();
	}


	/*
	 * Signal this listener to suspend processing of docs.
	 */
	public void suspendProcessing() {
		_suspendLatch.semReset();
	}


	/*
	 * Signal trigger to resume doc processing.
	 */
	public void resumeProcessing() {
		// The output control's throttle is reset before waiters are released, so they resume under
		// the reset throttle.
		_toc.resetThrottleForUMTrigger();
		_suspendLatch.semPost();
	}


	/*
	 * Return the number of currently running threads for this trigger.
	 */
	public int getActive() {
		int active = 0;
		if(_toc != null) try {
			active = _toc.getActive();
		} catch (ControlException e) {
			Server.logError(e);
		}
		return active;
	}


	/*
	 * Return the state of the trigger as a well-formed string.
	 */
	public String getState() {
		return _state.toString();
	}


	/*
	 * Returns true if the trigger is stopped.
	 */
	public boolean isStopped() {
		return _state.equals(STATE.STOPPED);
	}


	/*
	 * Returns true if the trigger is stopped or stopping.
	 */
	public boolean isStoppedOrStopping() {
		return _state.equals(STATE.STOPPED) || _state.equals(STATE.STOPPING);
	}


	/*
	 * Signals that the listener should switch to "preparing to stop" state,
	 * so that event handlers (etc) can react accordingly.
	 */
	public void prepareToStop() {
		if(_state.equals(STATE.RUNNING)) _state = STATE.PREPARING_TO_STOP;
	}


	/*
	 * Stop the runnable and destroy the listener. Use the default timeout.
	 */
	public void stop() {
		stop(3000);
	}


	/*
	 * Stop the runnable and destroy the listener, with an explicit wait time
	 * for still active threads.
	 */
	public void stop(int timeout) {
		stop(timeout, false);
	}


	/*
	 * Stop the runnable and destroy the listener, specifying whether the underlying
	 * durable subscription should be removed or not.
	 */
	public void stop(int timeout, boolean deleteSubscription) {
		JournalLogger.logDebugPlus(2, 998, 153, "[WMM.LISTENER.04] Stopping trigger " + _trigger.getName() + ". State: " + _state);
		// Serializes concurrent stop calls. The second caller finds STOPPED and returns, so
		// destroy runs only once per stop.
		synchronized(_stopLock) {
			// validate
			if(_state.equals(STATE.STOPPED)) return;

			// adjust the timeout to within bounds (default unit = seconds)
			if (timeout > MAX_WAIT) timeout = MAX_WAIT / 1000; else if (timeout < MIN_WAIT) timeout = MIN_WAIT / 1000; else timeout = timeout / 1000;

			// If there is work pending, wait .1 sec to allow it to shutdown
			if(timeout > 1 &&			// don't wait if timeout is equal to the minwait (1000)
					!isProcessingSuspended() &&
					getQueueSize() > 0) 	// don't wait if we're not running or there's nothing to process
			{
				_state = STATE.PREPARING_TO_STOP;
				try { Thread.sleep(100); } catch (InterruptedException e) { /* Empty Block */ }
			}
			_state = STATE.STOPPING;
			// Releasing the suspend latch wakes dispatcher threads blocked in waitForSuspendLatch.
			// They then see the non-running state and leave their loop; without it, a suspended
			// trigger's threads would stay blocked through the stop.
			_suspendLatch.semPost();			// resume processing (so threads get stopped)

			// check for active threads
			int i = 0;
			// Polls once per second while handler threads are still active, for at most timeout
			// seconds. With timeout 3 the wait is three seconds at most before the listener is
			// destroyed anyway.
			for(; isActive() && i < timeout; i++) {
				try { Thread.sleep(1000); } catch (InterruptedException e) { /* Empty Block */ }
			}
			if(isActive()) JournalLogger.logWarning(57, 153, _trigger.getName(), timeout);

			// destroy the listener, release resources
			destroy(deleteSubscription);
			// STOPPED is set only after destroy. While destroy runs, other callers still see
			// STOPPING and isStoppedOrStopping stays true.
			_state = STATE.STOPPED;

			JournalLogger.logInfo(67, 153, _trigger.getName());
		}
	}


	/*
	 * Return a boolean indicating if the underlying processing is active.
	 */
	private boolean isActive() {
		boolean active = false;
		TriggerOutputControl toc = _toc;
		try {
			// Any output-control error counts as inactive, which ends the stop wait early.
			active = toc.getActive() > 0;
		} catch (ControlException e) { /* Empty Block */ }
		return active;
	}


	/*
	 * Initialize the listener prior to processing.
	 */
	protected void init() throws Exception {
		// Make sure the server is fully up and running before initializing the broker connection
		Server.waitForStartup();
	}


	/*
	 * Destroy the client associated with this listener when the listener is stopping.
	 */
	protected void destroy(boolean deleteSubscription) {
	  try {
		  synchronized(_messageListenerStartStopLock){
		     stopListener(deleteSubscription);
		  }
	  } catch (Throwable e) {
		  JournalLogger.logCritical(999, 153, "[WMM.LISTENER.05] Listener.destroy failed: " + e.toString());
		  Server.logError(e);
	  }
	}


	/*
	 * Utility method to construct a name for a durable subscription.
	 */
	protected String createSubscriptionNameString(String prefix) {
		// use the trigger's named object string if it has one
		String nameStr = _trigger.getNamedObjectString();
		// An empty or absent named object string falls back to the trigger name, with the prefix
		// and "##" in front when a prefix is given.
		if(nameStr == null || nameStr.length() < 1) {
			if(prefix == null || prefix.length() < 1) {
				nameStr = _trigger.getName();
			} else {
				nameStr = prefix + "##" + _trigger.getName();
			}
		}
		return encodedName(nameStr);
	}


	/*
	 * Utility method to encode a string replacing the ':' and '.' characters with '__'.
	 */
	private String encodedName(String nameStr) {
		// Each ':' or '.' becomes two underscores, so the result grows by one char per match. For
		// example, "a.b:c" becomes "a__b__c".
		char sArray[] = nameStr.toCharArray();
		int count = 0;
		for(char c : sArray) if(c == ':' || c == '.') count++;

		char dArray[] = new char[sArray.length + count];
		int index = 0;
		for(int j=0; j < sArray.length; j++) {
			if(sArray[j] == ':' || sArray[j] == '.') {
				dArray[j+index] = '_';
				dArray[j+index+1] = '_';
				index++;
			} else {
				dArray[j+index] = sArray[j];
			}
		}

		return new String(dArray).trim();
	}


	/****************************************************************************************************************
	 * The following methods control the actual flow of the message listener. The *Listener() methods are abstract
	 * and must be implemented by the subclass.
	 ****************************************************************************************************************/

	/*
	 * Guard against starting message processing while the listener is still suspended. 
	 */
	protected void waitForSuspendLatch() {
		try {
			_suspendLatch.semWait();
		} catch (InterruptedException e) { /* Empty Block */ }
	}


	protected void pauseProcessing() {
		// don't pause message retrieval if we're stopping the listener
		if(!_state.equals(STATE.PREPARING_TO_STOP) && !_state.equals(STATE.STOPPING)) {
			// if an explicit throttle was set, then pause retrieval until the queue drops below the throttled capacity
			if(_isThrottled) {
				// if debug trace is enabled, indicate we're waiting
				if(this._debugTrace && _messageQueue.size() >= _throttledQueueCapacity) JournalLogger.logDebugPlus(4, 998, 153, "[WM.DES.LISTENER.06] Trigger " + _trigger.getName() + " waiting for throttled queue capacity to become available.");

				// and continue to wait ...
				while(continueGoing.get() && _messageQueue.size() >= _throttledQueueCapacity) {
					try {
						_throttleLatch.semWait(2000);		// wait, but check if output is no longer throttled every two seconds
					} catch (InterruptedException e) { /* Empty Block */ }
				}
			}
		} else try { 
			// 1000 + 8000, so the wait is at most nine seconds.
			_stopLatch.semWait(MIN_WAIT+8000);			// Wait up to MIN_WAIT+8 seconds for in-flight documents to finish
		} catch (InterruptedException e) { /* Empty Block */ }
	}


	/*
	 * A signal from the consumption thread to stop processing documents.
	 */
	protected void stopProcessing() {
		// Clearing the flag before the post makes the woken throttle loop see false and leave.
		continueGoing.set(false);
		_throttleLatch.semPost();
	}


	/*
	 * A signal from the no-longer-running consumption thread that the listener should be released.
	 */
	protected void stopListener() {
		// The flag is cleared before the latch is posted, so a released waiter already sees
		// retrieval as suspended.
		_messageListenerRunning = false;
		_stopLatch.semPost();				// release anyone waiting on the stop latch
	}


	protected boolean isSerial() {
		boolean isSerial = false;
		// A maximum of exactly one handler thread means serial processing. Any error reading it
		// counts as concurrent.
		try { isSerial = _toc.getMax() == 1; } catch (Exception e) { }
		return isSerial;
	}

	protected ControlledTriggerSvcThreadPool getThreadPool() { return _threadPool; }	// the thread pool to which this runnable belongs
	protected TriggerOutputControl getTriggerOutputControl() { return _toc; }			// the output control for this trigger
	protected Trigger getTrigger() { return _trigger; }									// the trigger for which this listener is doing work
	protected List<UMChannelFilterPair> getChannelFilterPairs() { return _channelFilterPairs; }	// the channel/filter pairs consumed by this trigger


	/*
	 * Returns if debug trace is enabled (for child classes to access).
	 */
	protected boolean isDebugTraceEnabled() { return _debugTrace; }


	/*
	 * External entry point to notify the listener that the num docs output was decremented.
	 */
	public void checkForThrottling() {
		if(this._isThrottled) _throttleLatch.semPost();	// if we're throttled, this will indicate that we're down to our limit.
	}

	public boolean isRetrievalSuspended() {
		return !_messageListenerRunning;
	}
	
	public void resumeRetrieval() throws MessagingSubsystemException{
		// Resuming a listener that is already running does nothing. A failure is recorded on the
		// trigger as well as thrown.
		if(!_messageListenerRunning){
			try{
				synchronized(_messageListenerStartStopLock){
					resumeListener();
				}
			} catch (Exception e){
				MessagingSubsystemException m = new MessagingSubsystemException(MessagingBundle.UNABLE_TO_RESUME_LISTENER, new String []{ _trigger.getName(), e.toString()});
				_trigger.setLastError(m, Trigger.ErrorType.RUNTIME);
				throw m;
			}
		}
	}

	public void suspendRetrieval() throws MessagingSubsystemException{
		try{
			synchronized(_messageListenerStartStopLock){
				pauseListener();
			}
		} catch (Exception e){
			throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_STOP_LISTENER, new String []{ _trigger.getName(), e.toString()});
		}
	}

	protected MessageListenerQueue<T> getQueue() {
		return _messageQueue;
	}
	
	protected void clearQueue() {
		_messageQueue.clear();
	}

	public int getQueueSize() { return _messageQueue.size(); }

	/****************************************************************************************************************
	 * Abstract methods.
	 ****************************************************************************************************************/
	
	protected abstract ConnectionAlias getConnectionAlias();				// the broker connection
	protected abstract void createListener() throws CommException;			// Setup the mechanism used to consume messages
	protected abstract void initMessageDispatcher();						// Initialize a thread that dispatches consumed documents (messages)
	protected abstract void stopListener(boolean deleteSubscription) throws Exception;		// Stop the listener
	protected abstract void pauseListener() throws Exception;				// Pause a connected listener
	protected abstract void resumeListener() throws Exception;				// Resume a connected listener

	public abstract void unsubscribe();
}
