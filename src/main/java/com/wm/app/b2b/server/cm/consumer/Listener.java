package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.util.JournalLogger;
import com.wm.util.synch.LatchedSemaphore;

/**
 * @exclude
 * Listener is an abstract base class that defines the methods and capabilities needed
 * to support listening for messages and runs within its own thread.  This class
 * coordinates all of the necessary activities to listen for messages and manage
 * threads for processing the messages.
 */
public abstract class Listener implements Runnable
{
	/**
	 * The runtime status of a listener.
	 */
    public static enum Status
    {
        INIT("Initializing"),         // the listener is in the process of initializing
        STARTING("Starting"),         // the listener is in the process of starting
        RUNNING("Running"),           // teh listener is running
        RECONNECTING("Not Running (Trigger Reconnecting)"), // teh listener is unable to process messages due to temp disconnect
        PREPARING_TO_STOP("Preparing to Stop"), // the listener is preparing to be stopped
        STOPPING("Stopping"),         // the listener is in the process of being stopped
        SUSPENDED("Suspended"),       // the listener is suspended
        STOPPED("Not Running");       // the listener has been stopped

        private String displayName;
        Status(String display)
        {
            displayName = display;
        }
        public String toString()
        {
            return displayName;
        }
    }

	/**
	 * The trigger represented by this listener
	 */
    private Trigger _trigger;

    /**
     * The current status of this listener
     */
    protected Status _status;

    /**
     * Used for concurrency capabilities within the listener.
     */
    protected LatchedSemaphore _suspendLatch = new LatchedSemaphore( true );

    /**
     * Thread pool used to execute multiple threads.
     */
    protected ConsumerThreadPool _threadPool;

    /**
     * Lock used when coordinating start and stop actions.
     */
    private final Object _startStopLock = new Object();

    /**
     * Constructs a Listener object that is responsible for managing the
     * lifecycle of the specified trigger. Depending upon the threading
     * model, part or all of the listener will run in a separate thread
     * from the main VM.
     * @param trigger specifies the trigger about which this listener is
     * 		responsible for managing its lifecycle
     * @param threadPool specifies a thread pool that an implementation
     * 		can use to do its work
     */
    public Listener( Trigger trigger, ConsumerThreadPool threadPool )
    {
        setStatus( Status.INIT );
        _trigger = trigger;
        _threadPool = threadPool;
    }

    /**
     * Provides a way for sub-classes to initialize any resources needed
     * prior to processing messages.
     * @throws Exception will be thrown if initialization fails.
     */
    protected void init() throws Exception
    {
		// The trigger name is added to the name of the pool thread, and this happens on every run.
		// A reused pool thread keeps the suffix it was given before.
		Thread.currentThread().setName(Thread.currentThread().getName() + " - " + _trigger.getName());
		Server.waitForStartup();
    }

    /**
     * Schedules this listener to run in the thread pool.
     */
    public void runTarget()
    {
    	// a new start clears the STOPPED of an earlier stop; a stop issued after this still
    	// keeps run from starting
    	synchronized( _startStopLock )
    	{
    		setStatus( Status.INIT );
    	}
        getThreadPool().runTarget( this );
    }

    /**
	 * This is the method that is invoked when the method is scheduled in the thread
	 * pool.
	 */
	public void run()
	{
        JournalLogger.logDebugPlus( 4, 998, 173,
            "Listener for trigger " + _trigger.getName() + " is starting. Status: " + getStatus() );
        try
        {
        	// only if the status has not been set to Status.STOPPING or Status.STOPPED (meaning the listener is stopping/stopped)
        	// do we go through the action of starting the listener
        	synchronized( _startStopLock )
        	{
        		// This check runs under the same lock as stop. A stop issued before the pool ran
        		// this task makes it return, and the finally block still reports completion to the
        		// pool.
        		if( _status.equals( Status.STOPPING ) || _status.equals( Status.STOPPED ) )
        		{
        			JournalLogger.logDebugPlus( 4, 998, 173,
        	        "Listener for trigger " + _trigger.getName() + " is not starting because a stop request was already issued." );
        			return;
        		}
        		setStatus( Status.STARTING );

        		JournalLogger.logDebugPlus( 4, 998, 173,
	            	"Listener for trigger " + _trigger.getName() + " is initializing." );
	            // init runs inside the start/stop lock and waits for server startup. Any stop or
	            // suspend call blocks until init finishes.
	            init();

	            setStatus( Status.RUNNING );
        	}

            JournalLogger.logDebugPlus( 4, 998, 173,
                "Listener for trigger " + _trigger.getName() + " is processing. Status = " + getStatus() );
            // NOTE: child classes implement this to perform their job.
            processMessages();
        }
        catch( Throwable e )
        {
            //mark this listener thread as stopped, even though it really hasn't
            //mean to do this, but for all practical purposes, it is stopped and
            // will not be restart.
            setStatus( Status.STOPPED );

            //potential candidate to disable the trigger
            _trigger.setLastError( e, Trigger.FailureType.RUNTIME_ERROR );
            // After an unexpected failure the status is STOPPED and destroy has been called here.
            // A later stop returns at once and does not call destroy twice.
            destroy();

            JournalLogger.logError( 208, 173,
                new String[] { _trigger.getName(), e.toString() } );
            Server.logError( e );
        }
        finally
        {
            // Both branches log the same message id. Only the log level differs, with STOPPED at
            // debug and any other status at info.
            if( _status.equals( Status.STOPPED ) )
            {
                JournalLogger.logDebugPlus( 2, 226, 173,
                        new String[] { _trigger.getName(), _status.toString() } );
            }
            else
            {
                JournalLogger.logInfo( 226,
                        173, new String[] { _trigger.getName(), _status.toString() } );
            }
			//indicate to the thread pool this job is complete
			if( _threadPool != null ) {
				_threadPool.onComplete();
			}
        }
	}

	/**
	 * This is the method that needs implemented by each of the sub-classes in
	 * order to process messages
	 */
	protected abstract void processMessages();

	/**
	 * Suspends the listener. This prevents the listener from receiving messages
	 * until the listener is resumed.
	 */
    public void suspend() 
    {
    	// once the listener is suspended, it will block on the suspend semaphore
        // and prevent the listener from receiving any more messages
    	synchronized( _startStopLock )
    	{
    		setStatus( Status.SUSPENDED );
    		// Resetting the latch makes the message loop block on it until resume or stop posts
    		// it.
    		_suspendLatch.semReset();
    	}
    }

    /**
     * Resumes the listener.  This allows the listener to continue to receive
     * messages.
     */
    public void resume() 
    {
    	synchronized( _startStopLock )
    	{
    		// only resume the listener if it is currently suspended
    		if( _status.equals( Status.SUSPENDED) )
    		{
    			setStatus( Status.RUNNING );
                // this will cause the listener to continue to process messages
	    		_suspendLatch.semPost();
    		}
    	}
    }

    /**
     * Issues a notification to stop the listener/trigger.  This method will
     * be called when it is known the trigger is going to be stopped, however,
     * it is not guaranteed that stopTrigger will be called.  At this time
     * listeners can make a 'best effort' to notify any threads that the
     * trigger is going to be stopped.  Threads that opted to honor this signal
     * are encourage to check the status of the trigger before processing a
     * message to ensure it is in a proper state to receive a message.
     */
    public void prepareToStop()
    {
        // This check is made without the lock. It only moves RUNNING to PREPARING_TO_STOP and
        // leaves every other status unchanged.
        if( _status.equals( Status.RUNNING ) )
        {
            setStatus( Status.PREPARING_TO_STOP );
        }
    }

    /**
     * Stops the listener.  Unsubscribing/deregistering from a
     * queue/destination is an optional behaviour off of stopping a listener.
     * @param timeout number of milliseconds to wait before forcing the
     * 		listener to shutdown
     * @param unsubscribe when true, the listener will unsubscribe from
     * 		the queue/destination otherwise it will not.
     */
	public void stop(int timeout, boolean unsubscribe)
	{
        JournalLogger.logDebugPlus( 2, 225, 173,
            new String[] { _trigger.getName(), _status.toString() } );
        
        // all actions performed by this method will result in setting the status to
        // terminating or terminated.
    	synchronized( _startStopLock )
    	{
    		// if the listener is already stopped, there is no need to stop it again
    		if( _status.equals( Status.STOPPED ) )
    		{
    		    return;
    		}

            // timeout is in milliseconds; so convert it to seconds;
            // timeout = 0 means forcefully shutdown the trigger
            if( timeout > 0 )
            {
                // The stop path works in whole seconds. 30000 or more becomes 30, below 1000
                // becomes 1, and anything else is truncated, so 2500 becomes 2. Zero or a negative
                // value is left as is, so the wait loop below never sleeps.
                if( timeout > 30000 )  //timeout greater than 30 seconds
                {
                    timeout = 30;
                }
                else if( timeout < 1000 ) //timeout less than 1 second
                {
                    timeout = 1;
                }
                else
                {
                    timeout /= 1000;
                }
            }
	
	    	// give the listener a moment to complete what ever it
			// may be doing.  This will let the thread finish what is is doing.
	    	if( timeout > 1 && isProcessing() )
	    	{
	    	    setStatus( Status.PREPARING_TO_STOP );
	           	try {_startStopLock.wait( 100 ); } catch ( InterruptedException e ) { }	    		
	    	}
	    	
    		// indicate the listener is going to stop
    		setStatus( Status.STOPPING );
    		
    		// unblock the listener and have it behave as it normally would
    		_suspendLatch.semPost();
    		
            JournalLogger.logDebugPlus( 4, 998, 173, "[DEBUG " + _trigger.getName() + "] " + _status);
    		
    		// wait for the listener to become inactive,
            // or the timeout the expire
            for( int i = 0; isActive() && i < timeout; i++ ) 
            {
                JournalLogger.logDebugPlus( 4, 998, 173, "[DEBUG " + _trigger.getName() + "] " + _status + ", " + i);
            	try { Thread.sleep( 1000 ); } catch ( InterruptedException e ) { }
            }
	
            if( isActive() )
            {
                JournalLogger.logWarning( 207,
                    173, _trigger.getName(), Integer.valueOf( timeout ) );
            }

            if( unsubscribe )
            {
            	unsubscribe();
            }

            // destroy and STOPPED are reached even when work is still active after the wait. Only
            // a warning is logged for that case.
            destroy();
			setStatus( Status.STOPPED );

            JournalLogger.logInfo( 210, 173,
                    _trigger.getName() );
	    }
	}
	
    protected void stopAndReportError(Throwable e)
    {
        // The stop uses a zero timeout and no unsubscribe, so it does not wait. The error is
        // recorded only after the stop has returned.
        stop(0, false);
        _trigger.setLastError(e, Trigger.FailureType.RUNTIME_ERROR);
        getConnectionAlias().addFailedTrigger(_trigger.getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_RUNNING);
    }
		
    /**
     * Notification to perform any clean up when in the process of stopping the listener.
     */
    protected abstract void destroy();

    /**
     * Unsubscribe/deregister from a queue/destination
     */
    protected abstract void unsubscribe();

    /**
     * Provides access to the underlying connection alias that is object used for
     * getting connection to a destination/queue.
     */
    protected abstract ConnectionAlias getConnectionAlias();

    /**
     * Provides access to the thread pool used by the consumer.
     * @return the thread pool used by the constumer.
     */
    protected ConsumerThreadPool getThreadPool()
    {
        return _threadPool;
    }

    /**
     * Provides the number of threads executing on the consumer
     */
    public int getActiveThreadCount()
    {
    	// The control is fetched twice. Zero is returned when the trigger has no control.
    	if (_trigger.getTriggerControl() != null)
    		return _trigger.getTriggerControl().getActive();
    	return 0;
    }
    
    /**
     * Indicates whether the listener still has active work.
     */
    protected abstract boolean isActive();

    /**
     * Provides the status of whether the listener is actively receiving
     * and/or processing messages. When a polling interval is used,
     * the listener may be waiting in between polls. 
     * @return true, if listener is processing messages; false, otherwise
     */
    public abstract boolean isProcessing();
    
    /**
     * Provides the status of the listener.
     * @return the status of the listener.
     */
    public Status getStatus()
    {
        return _status;
    }

    /**
     * Indicates whether the listener is running or not.
     * @return true if it is running; otherwise, false.
     */
    public boolean isRunning()
    {
        return _status.equals( Status.RUNNING );
    }

    /**
     * Indicates whether the listener is stopped or not.
     * @return true if it is stopped; otherwise, false.
     */
    public boolean isStopped()
    {
        return _status.equals( Status.STOPPED );
    }

    /**
     * Indicates whether the listener is in the process or has already stopped
     * itself.  This also indicates that once the listener has been notified of
     * a stop (not necesarily directed at the listener), that unless a specific
     * start/init is sent to the listener it should not be started.
     */
    public boolean isStoppedOrStopping()
    {
        // INIT counts as stopped, so a listener that was built but not yet run reports itself as
        // stopped.
        return _status.equals( Status.STOPPED ) || _status.equals( Status.STOPPING ) || _status.equals( Status.INIT );
    }

    private void setStatus( Status status )
    {
        JournalLogger.logDebugPlus( 4, 998, 173,
            "Listener status changed from " + _status + " to " + status );
    	_status = status;
    }
}
