package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMChannelFilterPair;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.util.JournalLogger;

import java.util.List;

public abstract class AbstractMessageDispatcher<T> {

	// Listener object
	protected String _id;								// unique identifier for this dispatcher
	protected List<UMChannelFilterPair> channelFilterPairs;
	protected AbstractListener<T> _listener;			// stash the listener...
	protected ControlledTriggerSvcThreadPool _threadPool;			// and the listener's thread pool
	protected ConnectionAlias _alias;					// connection alias (broker)
	protected Trigger _trigger;							// trigger associated with this listener
	protected TriggerOutputControl _toc;				// counter to control trigger output (active, min/max, etc)
	protected boolean _isSerial;						// processing should be serialized
	protected boolean _debugTrace;
	protected MessageListenerQueue<T> _queue;				// queue from which docs are pulled

	/*
	 * AbstractMessageDispatcher constructor. The listener can be a subclass
	 * of the AbstractListener, but everything else should be generic.
	 */
	public AbstractMessageDispatcher(String id, AbstractListener<T> listener) {
		_id = id;
		_listener = listener;
		channelFilterPairs = _listener.getChannelFilterPairs();
		_threadPool = _listener.getThreadPool();
		_alias = _listener.getConnectionAlias();
		_trigger = _listener.getTrigger();
		_toc = _listener.getTriggerOutputControl();
		_debugTrace = _listener.isDebugTraceEnabled();
		_queue = _listener.getQueue();

		// A failure reading the maximum leaves _isSerial false.
		try { _isSerial = _toc.getMax() == 1; } catch (Exception e) { /* Empty Block */ }
	}


	/*
	 * Processes messages while the listener is running.
	 */
	public void consumeAndProcessMessages() {
		/*
		 * The following loop polls for the next message to process.
		 */
		long _inactiveCount = 0;
		while(_listener.isRunningOrPreparingToStop()){
			// Blocks while processing is suspended. stop posts this latch so a suspended
			// dispatcher can wake and leave.
			_listener.waitForSuspendLatch();

			// make sure we should continue (the system could have stopped while we were waiting)
			if(!_listener.isRunningOrPreparingToStop()) break;

			// process the next message
			boolean msgProcessed = processNextMessage();

			// tracing of inactive and active
			if(_debugTrace) {
				// if we didn't process anything, occasionally log that this trigger is still waiting
				if(msgProcessed) {
					// we processed a message, so log that info
					logPollingInformation(true, 0);
				} else {
					// Nothing was processed
					logPollingInformation(false, ++_inactiveCount);
					// Because of this modulus, the "inactive" line is logged once per hundred
					// empty polls, not on every one.
					if(_inactiveCount % 100 == 0)
						JournalLogger.logDebugPlus(2, 998, 153, "[WMM.LISTENER.10] Trigger " + _trigger.getName() + " is inactive for 100 iterations.");
				}
			}
		}

		// The listener is no longer running; destroy the listener
		destroy();

		// More tracing on stopping
		JournalLogger.logDebugPlus(2, 998, 153, "[WMM.LISTENER.11] Stopping local consumer for trigger: " + _trigger.getNSName().getFullName() + ". queue size: " + getQueueSize());
	}


	/*
	 * Log information on whether the listener is still active and the state of the
	 * last message processing (or not).
	 */
	private void logPollingInformation(boolean hasMessage, long inactiveCount) {
		String msg = "";
		try {
			// Reading these values is best effort. If any fails, the log line goes out without the
			// counters.
			msg = " [max:" + _toc.getMax() + ", min:" + _toc.getMin() + ", queueSize: " + getQueueSize()
			+ ", active:" + _toc.getActive() + ", inactiveCount:" + inactiveCount + "]";
		} catch (Throwable e) { /* empty block */	}

		if(hasMessage) {
			JournalLogger.logInfo(998, 153, "[WMM.LISTENER.12] Trigger " + _trigger.getName() + " is processing message with consumer " + _id + msg);
		} else {
			JournalLogger.logDebugPlus(4, 998, 153, "[WMM.LISTENER.13] Trigger " + _trigger.getName() + " is not processing a message consumer " + _id + msg);
		}
	}


	/*
	 * This method is called when the listener is being stopped.
	 */
	protected void destroy() {
		_queue.clear();		// flush all pending messages
	}


	/*
	 * Returns the size of the message queue.
	 */
	protected long getQueueSize() { return _queue.size(); }


	/****************************************************************************************************************
	 * Abstract methods.
	 ****************************************************************************************************************/
	protected abstract boolean processNextMessage();

}
