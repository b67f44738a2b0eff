package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.Throttle;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.ProcessingState;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/** 
 * This class controls the number of executors operating on each trigger.
 */
public class TriggerOutputControl
	implements IControlObject
    {
    //
    // Class Variables
    //
    private static final boolean _debug = false;

    //
    // Instance Variables
    //
    private String _name;          //name with NSName
    private Throttle _executorCount;
    private Trigger _trigger;
    private boolean _isRunnable = true;
    private ProcessingState _processingState;
    
    private IDispatcherManager _dm;
    
    private static final String TIMEOUT_PROPERTY =
    	"watt.server.trigger.shutdown.timeout";

    private LatchedSemaphore _messageArrivalLatch;

    /**
     * Create a new TriggerOutputControl for the given trigger.
     */
    public TriggerOutputControl(Trigger trigger, int currentConcurrentSetting, IDispatcherManager dm)
    		{
    		_dm = dm;
    	
        _trigger = trigger;
        _name = _trigger.getNSName().getFullName();
        _processingState = _trigger.getProcessingState();
        
        // A suspended trigger starts with a high limit of 0, so prepareToExecute hands it nothing.
        if (_trigger.isProcessingSuspended()) 
            _executorCount = new Throttle(0, 0, true);
        else if ( ! _trigger.allowsConcurrent())
            {
            // A non-concurrent trigger runs at most one executor, or none when the concurrent
            // setting is 0.
            if (currentConcurrentSetting == 0)
                _executorCount = new Throttle(0, 0, true);
            else
                _executorCount = new Throttle(1, 0, true);
            }
        else
            _executorCount = new Throttle(currentConcurrentSetting, 0, false);
        }

    /**
     * Retrieve the control-step size of this element, if appropriate.
     * @return  the control-step size of this element
     * @exception ControlException  if the object provider controls
     *          a non-step-able resource
     */
    public int getStepSize() throws ControlException
    {
        return -1;
    }

    /**
     * Retrieve the maximum value this object can be set to, if
     * appropriate.
     * @return the maximum value of this element.
     * @exception ControlException if the underlying object is
     *          not numeric in nature.
     */
    public int getMax() throws ControlException
    {
        return _executorCount.getHighLimit();
    }

    /**
     * Retrieve the minimum value of this element.
     * @return the minimum value of this element
     * @exception ControlException if the object provider controls
     *          a non-numeric resource
     */
    public int getMin() throws ControlException
    {
        return 1;
    }

    public boolean isActive() throws ControlException
    {
        // Active means at least one execution is still pending on the throttle.
        return (_executorCount.getCurrentPending() > 0);
    }

    public int getActive() throws ControlException
    {
        return _executorCount.getCurrentPending();
    }

    public void setMin(int i) throws ControlException
    {
    }

    /**
     * tell you if execution for this trigger is suspended
     */
    public boolean isSuspended() throws ControlException
    {
        // Suspension is represented only by a high limit of 0; resume and reset both lift it.
        return (_executorCount.getHighLimit() == 0);
    }

    public void setPriority(int i) throws ControlException
    {
    }

    public void setMax(int i) throws ControlException
    {
        _executorCount.setHighLimit(i);
    }

    public void setStepSize(int i) throws ControlException
    {
    }

     /**
     * Increase the value by one control-step.
     * @exception ControlException if the object provider controls
     *          a non-numeric resource or if the value cannot be set
     */
    public void stepUp() throws ControlException
    {
    }

    /**
     * Return the full ns-name of the trigger.
     */

    public java.lang.String getIdentity() throws ControlException
    {
        return _name;
    }

    /**
     * Increase the value by percentage of the
     * maximum allowable setting for this element.
     *
     * @param i percentage to adjust up by
     * @exception ControlException if the object provider controls
     *          a non-numeric resource or if the value cannot be set
     */
    public synchronized void stepUp(int i) throws ControlException
    {
        if (!_trigger.allowsConcurrent())
            return;
        
        if (isSuspended())
        	return;

        int increment = 0;
        int currentHigh = _executorCount.getHighLimit();

        // The step is a percentage of the configured maximum, e.g. 25% of 10 threads rounds to 3.
        increment =
            Math.round((( (float) i) / 100.0f) *
            (float)_trigger.getMaxConcurrentThreads());

        // The high limit is capped at the trigger's configured maximum threads.
        if (currentHigh + increment <= _trigger.getMaxConcurrentThreads())
            {
            _executorCount.setHighLimit(currentHigh + increment);
            }
        else
            {
            _executorCount.setHighLimit(_trigger.getMaxConcurrentThreads());
            }

        Object[] args = { _name,
              Util.getStringFromBundle(
                   "com.wm.app.b2b.server.resources.DispatchExceptionBundle",
                   DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS),
              String.valueOf(
                   _executorCount.getHighLimit())      };

        JournalLogger.logDebugPlus
	        (
	        4,
	        2,
	        125,
	        args
	        );
        }

    /**
     * Decrease the value by one control-step.
     * @exception ControlException if the object provider controls
     *          a non-numeric resource or if the value cannot be set
     */
    public void stepDown()
        throws ControlException
    {
    }

    /**
     * Decrease the value by percentage per the co-efficient.
     * @param i percentage to adjust down by
     * @exception ControlException if the object provider controls
     *          a non-numeric resource or if the value cannot be set
     */
    public synchronized void stepDown(int i) throws ControlException
    {
        if (!_trigger.allowsConcurrent())
        	return;
        
        if (isSuspended())
        	return;

        int decrement = 0;
        int currentHigh = _executorCount.getHighLimit();

        decrement =
            Math.round((( (float) i) / 100.0f) *
                       (float)_trigger.getMaxConcurrentThreads());

        // Never step below one thread, e.g. a limit of 3 stepped down by 50% of 10 (5) becomes 1.
        if (currentHigh - decrement >= 1)
            {
            _executorCount.setHighLimit(currentHigh - decrement);
            }
        else
            {
            _executorCount.setHighLimit(1);
            }

        Object[] args = {_name,
              Util.getStringFromBundle(
                   "com.wm.app.b2b.server.resources.DispatchExceptionBundle",
                   DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS),
              String.valueOf(
                   _executorCount.getHighLimit())      };

        JournalLogger.logDebugPlus
	        (
	        4,
	        1,
	        125,
	        args
	        );
        }

    /**
     * Re-start a suspended object.
     * @exception ControlException if the object does not support suspension
     */
    public synchronized void resume()
        throws ControlException
    {
        if (!_trigger.allowsConcurrent())
            _executorCount.setHighLimit(1);
        else
            _executorCount.setHighLimit(_trigger.getMaxConcurrentThreads());

	Object[] args = { Util.getStringFromBundle(
                "com.wm.app.b2b.server.resources.DispatchExceptionBundle",
                DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS),
                 _name};
				 
	
    // Post both arrival latches so the dispatchers rescan now that threads are allowed again.
    _dm.getMessageArrivalLatch(true).semPost();
    _dm.getMessageArrivalLatch(false).semPost();
    }
    
    
    public synchronized void 
    resetThrottleForUMTrigger(){
        /*
         * Rebuilds the Throttle for a UM trigger.
         */
        int high;
        try{
            high  = getMax();            
            if(_trigger.getMaxConcurrentThreads() != 0){
                /* 
                 * Scale the strategy's maximum by the trigger's
                 * max concurrent threads value.
                 */
                 TriggerDispatcherStrategy st =  TriggerDispatcherStrategy.getInstance();
                 if(st!=null){
                     // The strategy maximum is a percentage, e.g. 50 with 5 trigger threads gives
                     // round(2.5) = 3.
                     high  = Math.round(((st.getMax()/100.0f)*_trigger.getMaxConcurrentThreads())); 
                    /* never round down to zero threads while the strategy allows some */
                    if(high == 0 && st.getMax()!=0)
                        high = 1;
                }
            }
        }catch(Exception ex){                    
            /* Fall back to the trigger's configured max concurrent threads. */ 
            high = _trigger.getMaxConcurrentThreads();           
        }
        
        // low stays 0 for one thread or less; otherwise it is high - 1, e.g. high 4 gives low 3.
        int low = 0;
        if(high > 1){
            /* keep the low watermark one below the high limit */
            low = high - 1;
        }
        
        _executorCount = new Throttle(high, low, false);  
    }

    /**
     * Set the value of this element ot the specified percentage of
     * the maximum value for this element.
     * @param percentage value to use for configuration
     * @exception ControlException if the object provider controls
     *          a non-numeric resource or if the value cannot be set
     */

    public void stepTo(int percentage)
            throws ControlException
    {
        if (!_trigger.allowsConcurrent())
        	return;
	
        if (isSuspended())
        	return;

        /*
         * Validate the percentage is a legal value for this operation
         */
        if(percentage <0 || percentage >100)
            {
            String[] args = {_name, String.valueOf(percentage)};
        	throw new ControlException
            (DispatchExceptionBundle.STEP_SIZE_POSITIVE,
            "com.wm.app.b2b.server.resources.DispatchExceptionBundle",
            args);
        }
        int originalMax = _executorCount.getHighLimit();

        int configuredMax = _trigger.getMaxConcurrentThreads();

        /*
         * Calculate the new maximum
         */
		int newMax = Math.round((percentage / 100.0f) * configuredMax);
		// never go below a single thread
		if (newMax < 1) {
			newMax = 1;
		}
        _executorCount.setHighLimit(newMax);
        /*
         * if a low watermark is set, move it to Max-1
         */
        if (_executorCount.getLowLimit() > 0)
        	{
			int newLow = newMax - 1;
        	_executorCount.setLowLimit(newLow);
        	}
        	
		Object[] args = { _name,
	              Util.getStringFromBundle(
		                   "com.wm.app.b2b.server.resources.DispatchExceptionBundle",
        		           DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS),
		              String.valueOf(newMax)
                             };

		if (newMax > originalMax)
			JournalLogger.logDebugPlus
		        (
				4,
				2,
				125,
				args
				);
		else
			JournalLogger.logDebugPlus
		        (
				4,
				1,
				125,
				args
				);

    }

    /**
     * temporarily halt this resource
     * @exception ControlException if the object does not support suspension
     */
    public synchronized void suspend() throws ControlException
    {
        _executorCount.setHighLimit(0);

        Object[] args = { Util.getStringFromBundle(
                "com.wm.app.b2b.server.resources.DispatchExceptionBundle",
                DispatchExceptionBundle.TRIGGER_EXECUTION_THREADS),
                _name};
    }

    public int getPriority() throws ControlException
    {
        return -1;
    }

    /**
     * put the resource back into its baseline state
     */
    public void reset() throws ControlException
    {
        if (!_trigger.allowsConcurrent())
    		{
            _executorCount.setHighLimit(1);
            _executorCount.setLowLimit(0);
    		}
        else
            {
            _executorCount.setHighLimit(_trigger.getMaxConcurrentThreads());
            _executorCount.setLowLimit(0);
            }
        
    }

    /**
	 * Counts one more pending execution of a UM trigger without throttling.
	 * checkForSuspend is called with a wait time of 0 so that the throttle
	 * is aware of the request.
	 */
    public synchronized void prepareToExecuteUMTrigger(){        
        try
        { // don't throttle, just increment
            // A wait time of 0 lets the throttle record the request without blocking.
            _executorCount.checkForSuspend(0);
        }
        catch (InterruptedException ie)
        {
            // because we aren't waiting, we can't be interrupted
        }
        // we do keep count of the pending executions
        _executorCount.incrPendingCnt(1);
        
    }

    public synchronized Object[] prepareToExecute(Object store)
    {
        if ((!_processingState.isDeliveryEnabled()) ||
		(!_processingState.isExecuteEnabled()))
        	return null;

    	
        // No messages are fetched once pending executions reach the high limit.
        if (_executorCount.getCurrentPending() >= _executorCount.getHighLimit())
        {
            return null;
        }
        
        if ( ! _isRunnable)
        {
            return null;
        }

        // Fetch only as many messages as there are free executor slots, e.g. limit 5 with 2
        // pending asks for 3.
        int remain = _executorCount.getHighLimit() - _executorCount.getCurrentPending();

        Object[] msg = null;
        try {
            if(store instanceof IMessageStore)
            {
                msg = ((IMessageStore) store).getMessages(remain);
            } else {
                msg = ((SimpleQueue) store).get(remain);
            }
        } catch (Exception tse) {
            // nothing can be delivered; fail silently
            return null;
        }


        // The pending count rises by the number actually delivered; each must be matched by
        // onComplete.
        if(msg != null && msg.length > 0)
        {
            // increase the pending count by the number we are delivering out
            _executorCount.incrPendingCnt(msg.length);
        }

        return msg;
    }

    /**
     * Stops new executions and waits up to the configured shutdown timeout
     * (in seconds) for pending executions on this trigger to finish.
     */
    public void disable()
        throws InterruptedException
    {
    	// Only the flag is set under the lock; waiting happens outside it so onComplete and
    	// prepareToExecute are not blocked.
    	synchronized (this)
			{
    	    _isRunnable = false;
    		} // synchronized

    	// The timeout is in seconds, default 0, so without the property disable does not wait at
    	// all.
    	int timeout = Config.getIntProperty(0, TIMEOUT_PROPERTY);
    	
    	if (_executorCount.getCurrentPending() > 0)
        	JournalLogger.logInfo(
                              113,
                              153,
                              new String[]
                              {_trigger.getName(),
                               String.valueOf(_executorCount.getCurrentPending()), 
                                String.valueOf(timeout)});

    	// Polls once a second until no executions are pending or the timeout has passed;
    	// interrupts during the sleep are ignored.
    	for (int i = 0; i < timeout; i++)
			{
			if (_executorCount.getCurrentPending() > 0)
				try {Thread.sleep(1000);} catch (InterruptedException ie) {}
			else break;
    		} //for
        
        if (_executorCount.getCurrentPending() > 0)
        	JournalLogger.logDebug(
                              114,
                              153,
                              new String[]
                              {_trigger.getName(),
                               String.valueOf(_executorCount.getCurrentPending())});
        }

    /**
     * Callback for the executor to signal that the task is complete.
     */
    public void onComplete()
    	{
    	onComplete(true);
    	}

    /**
     * Callback for the executor to signal that the task is complete.
     */
    public void onComplete(boolean postAllLatches)
        {
        // Frees one executor slot; with postAllLatches both arrival latches are posted so the
        // dispatchers can fetch more work.
        _executorCount.decrPendingCnt(1);
		if (postAllLatches){
          _dm.getMessageArrivalLatch(true).semPost();
          _dm.getMessageArrivalLatch(false).semPost();
		}
        }

    /**
     * get an reference to the underlying trigger object
     */
    public Trigger getTrigger()
        {
        return _trigger;
        }


}
