/*
 * Wraps a Throttle in the IControlObject interface so a controller can cap how many tasks this
 * pool passes to ThreadManager. setMax, stepUp and stepDown treat their argument as a percentage
 * of _maxPoolSize, turn it into a thread count, and set it as the throttle's high limit, with the
 * low limit one below. suspend sets the high limit to 0, and resume or reset restore the
 * constructor's limits. runTarget waits on the throttle, counts the task as pending and starts it;
 * onComplete lowers that count again.
 */
package com.wm.app.b2b.server.control;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.dispatcher.ControlledInboundSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.Throttle;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.JournalLogger;

public class ControlledThreadPool implements IControlObject {
	
	/**
	 * Holds both the limits and the pending-task count that getActive and isActive read.
	 */
	private Throttle _executorCount;
	private static final boolean _debug = false;
	protected int _maxPoolSize;
	protected int _highLimit;
	protected int _lowLimit;
	protected String _identity;
	
	/**
	 * highLimit and lowLimit are kept so reset and resume can restore them; maxPool is the 100%
	 * base for every percentage call.
	 */
	public ControlledThreadPool(String identity, int highLimit, int lowLimit, int maxPool) {
		_highLimit = highLimit;
		_lowLimit = lowLimit;
		_executorCount = new Throttle(highLimit, lowLimit);
		_maxPoolSize = maxPool;
		_identity = identity;
	}
	
	public int getStepSize() throws ControlException {
		return -1;
	}
	
	public int getMax() throws ControlException {
		return _executorCount.getHighLimit();
	}
	
	public int getMin() throws ControlException {
		return -1;
	}
	
	public boolean isActive() throws ControlException {
		return _executorCount.getCurrentPending() > 0;
	}
	
	public int getActive() throws ControlException {
		return _executorCount.getCurrentPending();
	}
	
	public void setMin(int min) throws ControlException {
		//not supported 
	}
	
	public boolean isSuspended() throws ControlException {
		// Only suspend sets a high limit of exactly 0; stepDown never goes below 1 and setMax
		// raises a computed 0 to 1.
		return _executorCount.getHighLimit() == 0;
	}
	
	public void setPriority(int p) throws ControlException {
		// not supported
	}
	
	public void setMax(int max) throws ControlException {
		int currentHigh = _executorCount.getHighLimit();
		// With a pool of 40, max 25 gives round(0.25*40) = 10 threads; max 1 gives round(0.4) = 0,
		// which is raised to 1.
		int maxLimit = Math.round((max/100f)*_maxPoolSize); 
		if(maxLimit == 0) {
			maxLimit = 1; //allow one thread always
		}
		// Returning early skips both the limit update and the log entry when nothing would change.
		if(maxLimit == currentHigh) {
			return;
		}
		// Unlike stepUp and stepDown, this runs while suspended too. With a pool of 40, max 150
		// gives 60, which is clamped to a high limit of 40 and a low limit of 39.
		if(maxLimit <= _maxPoolSize) {
			_executorCount.setHighLimit(maxLimit);
			_executorCount.setLowLimit(maxLimit - 1);
		}
		else {
			_executorCount.setHighLimit(_maxPoolSize);
			_executorCount.setLowLimit(_maxPoolSize - 1);
		}	
		final Object[] args = { String.valueOf(max) };
		// The log message id depends on whether this is the inbound service subclass.
		if (this instanceof ControlledInboundSvcThreadPool)
		    JournalLogger.logDebugPlus(0, 5, 125, args);
	    else
	        JournalLogger.logDebugPlus(0, 6, 125, args);
	}
	
	public void setStepSize(int size) throws ControlException {
		// not supported
	}
	
	public void stepUp(int units) throws ControlException {
		// Stepping is ignored while suspended, so a high limit of 0 is not raised here.
		if(isSuspended()) {
			return;
		}
		
		int increment = 0;
		int currentHigh = _executorCount.getHighLimit();
		// With a pool of 40, a current high of 10 and units 10, the increment is 4, giving high 14
		// and low 13.
		increment = Math.round((units/100f)*_maxPoolSize); 
		if(currentHigh + increment <= _maxPoolSize) {
			_executorCount.setHighLimit(currentHigh + increment);
			_executorCount.setLowLimit(currentHigh + increment - 1);
		}
		else {
			_executorCount.setHighLimit(_maxPoolSize);
			_executorCount.setLowLimit(_maxPoolSize - 1);	
		}	
		JournalLogger.logDebugPlus(0, 2, 125, _identity, String.valueOf(_executorCount.getHighLimit()));
	}
	
	public void stepDown(int units) throws ControlException {
		if(isSuspended()) {
			return;
		}
		
		int decrement = 0;
		int currentHigh = _executorCount.getHighLimit();
		decrement = Math.round((units/100f)*_maxPoolSize); 
		// With a current high of 3 and a decrement of 4, the result would be -1, so this falls
		// through to a high of 1 and a low of 0.
		if(currentHigh - decrement >= 1) {
			_executorCount.setHighLimit(currentHigh - decrement);
			_executorCount.setLowLimit(currentHigh - decrement - 1);
		}
		else {
			_executorCount.setHighLimit(1);
			_executorCount.setLowLimit(0);	
		}	
		JournalLogger.logDebugPlus(0, 1, 125, _identity, String.valueOf(_executorCount.getHighLimit()));
	}

	public void stepTo(int value) {
		// not supported
	}
	
	public void resume() throws ControlException {
		// Restores the constructor's limits, not the last value set by setMax or stepping.
		_executorCount.setHighLimit(_highLimit);
		_executorCount.setLowLimit(_lowLimit);
		JournalLogger.logDebugPlus(0, 4, 125, _identity);
	}
	
	public void stepUp() throws ControlException  {
		// not supported
	}

	public String getIdentity() throws ControlException {
		return _identity;
	}

	public void stepDown() throws ControlException  {
		// not supported
	}
	
	public void suspend() throws ControlException  {
		_executorCount.setHighLimit(0);
		// Keeps the low limit one below the high limit, as everywhere else.
		_executorCount.setLowLimit(-1);
		JournalLogger.logDebugPlus(0, 3, 125, _identity);
	}
	
	public int getPriority() throws ControlException {
		return -1;
	}
	
	public void reset() throws ControlException  {
		_executorCount.setHighLimit(_highLimit);
		_executorCount.setLowLimit(_lowLimit);
	}
	
	public String runTarget(Runnable task) {
		try {
			// An InterruptedException from this wait is ignored, so the task is still counted and
			// started.
			_executorCount.checkForSuspend(0);
		} catch (InterruptedException ignore) {}
		
		// Counted before starting, so each started task needs one matching onComplete call.
		_executorCount.incrPendingCnt(1);
		
		return ThreadManager.runTarget(task);
	}
	
	public String runTarget(Runnable task, long waitTime) throws ResourceUnavailableException {
		try {
			// If the value checkForSuspend returns after waiting up to waitTime is still at or
			// above the high limit, the task is neither counted nor started.
			if (_executorCount.checkForSuspend(waitTime) >= _executorCount.getHighLimit()) {
				throw new ResourceUnavailableException(MessagingBundle.CANNOT_RUN_TRIGGER_NO_THREADS);
			}
		}
		catch(InterruptedException ignore) {}
			
		_executorCount.incrPendingCnt(1);
		return ThreadManager.runTarget(task);
	}
	
	// This is called by a task after it completes it's work. The intent is
	// to decrement the count of pending tasks in this pool
	public void onComplete() {
		// Balances the incrPendingCnt in either runTarget overload.
		_executorCount.decrPendingCnt(1);
	}
}
