package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.dispatcher.Throttle;

public class TriggerControl {

	// Used to control the number of active threads.
	private Throttle _executorCount;

	public TriggerControl( int maxThreadCount ) {
		// The Throttle pending count is the number of threads that are active for the trigger.
		_executorCount = new Throttle( maxThreadCount, 0, false );
	}

	public int getActive() {
		return _executorCount.getCurrentPending();
	}

	/**
	 * Used to keep track of the number of threads that are currently
	 * running or are about to be running for the trigger.
	 */
	public synchronized void prepareToExecuteTrigger() {
		// This may block while the throttle is suspended. An interrupt is swallowed and the thread
		// is counted anyway. The method is synchronized, so one blocked caller holds up the
		// others.
		try { _executorCount.checkForSuspend( 0  ); } catch ( InterruptedException e ) { }
		// count this thread.
		_executorCount.incrPendingCnt(1); 
	}

	/**
	 * Used to decrement the number of currently active threads running for this trigger.
	 */
	public void onComplete() {
		// onComplete is not synchronized. It has to be called once for each
		// prepareToExecuteTrigger call, or the active count drifts.
		_executorCount.decrPendingCnt(1);
	}
}
