package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.synch.LatchedSemaphore;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Base class for both Thread and Polling consumers.
 */
public abstract class Consumer implements Runnable
{
    /**
     * Logical alias name for the JMS Provider.
     */
    protected ConnectionAlias _alias;
    
    /**
     * Reference to the JMSTrigger that wraps and maintains the consumer.
     */
    protected JMSTrigger _trigger;
    
    /**
     * Reference to the threadpool (null for polling)
     */
    protected ControlledConsumerThreadPool _threadPool;
    
    /**
     * Reference to the consumer context factory.
     */
    protected ConsumerContextFactory _contextFactory;
    
    /**
     * Unique identifier of this consumer (per alias). Note that this id is represented
     * as a String for a reason! It is desirable for the "pseudo" polling thread id to
     * be a different type than the threaded trigger (e.g., Integer). 
     */
    protected String _threadID = null;
    
    /**
     * Maximum number of messages this consumer can receive in a batch.
     */
    protected int _batchSize;
    
    /**
     * Flag indicating if this consumer is in its waiting state. 
     */
    protected boolean _isWaiting;
    
    /**
     * State of this consumer.
     * <p>
     * <table border="1" width="75%">
     * <tr><td><b>Value</b></td><td><b>Description</b></td></tr>
     * <tr><td>-1</td><td>INIT</td></tr>
     * <tr><td>0</td><td>RUNNING</td></tr>
     * <tr><td>1</td><td>STOPPING</td></tr>
     * <tr><td>2</td><td>STOPPED</td></tr>
     * <tr><td>3</td><td>PREPARING_TO_STOP</td></tr>
     * </table>
     */
    protected int _state = -1;
    protected static final int STATE_INIT = -1;
    protected static final int STATE_RUNNING = 0;
    protected static final int STATE_STOPPING = 1;
    protected static final int STATE_STOPPED = 2;
    protected static final int STATE_PREPARING_TO_STOP = 3;
    
    /**
     * Constant used to indicate a no wait situation.
     */
    protected static final int NOWAIT = -1;
    
    /**
     * Maximum number of milliseconds you are willing to wait.
     */
    protected static final int MAX_WAIT = 7000;
    
    protected static final int MAX_WAIT_IN_SEC = 7;
    
    /**
     * Used to suspend processing.
     */
    private LatchedSemaphore _suspendLatch;
    private ISARTTransactionBridge _isArtBridge = ISARTTransactionBridge.getInstance();
    
    /**
     * Flag set to true it we do NOT want to restart the trigger on error.
     */
    private boolean doNotRestartTrigger = false;
       
    /**
     * Polling session timeout.
     */
       
    private static final String POLLING_SESSION_TIMEOUT_PROPERTY = "watt.server.jms.trigger.pollingSession.timeout";
    private static final int POLLING_SESSION_TIMEOUT_DEFAULT = 30;
    static final int POLLING_SESSION_TIMEOUT;
    MessagingLogger _messagingLogger;
    
    static {     
        // The property is given in minutes; the default of 30 gives 30 * 60 * 1000 = 1,800,000 ms.
        // The result is never allowed below the pooled consumer timeout.
        int timeout = Config.getIntProperty(POLLING_SESSION_TIMEOUT_DEFAULT, POLLING_SESSION_TIMEOUT_PROPERTY) * 60 * 1000 ;
        if (timeout < PooledConsumerContext.POOLED_CONSUMER_TIMEOUT) {
            timeout = PooledConsumerContext.POOLED_CONSUMER_TIMEOUT;
        }
        POLLING_SESSION_TIMEOUT = timeout;
        
    }
    
    /**
     * Property that enables the server to restart the trigger after its
     * consumer has stopped on an error.
     */
    private final static boolean RETRY_ON_CONSUMER_ERROR = Config.getBooleanProperty(true, "watt.server.jms.trigger.retryOnConsumerError");

    /**
     * Constructor. 
     *
     *
     * @param alias
     * @param trigger
     * @param threadPool
     * @param contextFactory
     * @throws JMSSubsystemException 
     */
    protected Consumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool, ConsumerContextFactory contextFactory) throws JMSSubsystemException 
    {
    	_alias = alias;
        _trigger = trigger;
        _threadPool = threadPool;
        _contextFactory = contextFactory;
        
        // Initialize our SuspendLatch
        _suspendLatch = new LatchedSemaphore(true);
        
        // The batch size is never less than one
        if (_trigger.getBatchSize() < 1) {
            _batchSize = 1;
        }
        else {
            _batchSize = _trigger.getBatchSize();
        }
        
        // create the logger for this consumer
        _messagingLogger = new MessagingLogger(_alias, MessagingLogger.Type.JMS_CONSUMER, _trigger.getName());
    }

    /**
     * Starts up the consumer. Start is implemented through the run method (similar to a Thread). Once started, 
     * the consumer loop is entered and messages are recieved until the consumer is signaled to stop. Execution
     * will complete and the thread will die. On exit the consumers final state will be changed to STATE_STOPPED. 
     */
    public void run() 
    {
        boolean retried = false;
        // Only a consumer still in INIT becomes RUNNING, so a stop requested before the thread ran
        // is not undone here.
        if ( _state == -1 ) _state = 0;

        String currentThreadName = Thread.currentThread().getName();
        // The original name is restored in the finally block, since the thread may come from a
        // pool and be reused.
        Thread.currentThread().setName(currentThreadName + " - Trigger - " + _trigger.getName());
        // Both waits block before any message is received, so a consumer started early does no
        // work until the server and alias are up.
        Server.waitForStartup();
        _alias.waitForAliasStartup();
        boolean consumerStoppedOnError = false;
        try
        {
            try
            {
                while ( continueRunning() ) 
                {
				    receiveMessages();
                }
            }
            catch (JMSException jmsEx) 
            {
                Exception linkedException = jmsEx.getLinkedException();
                if (linkedException != null) {
                    JournalLogger.logError(58, 134, _trigger.getName(), linkedException);
                }
                // Rethrown so the outer handler records the error, destroys the consumer and marks
                // it stopped on error, which allows a restart.
                throw jmsEx;
            }
            catch(ConsumerContextException cx)
            {
                //it stopped the consumer and set the error msg in the trigger once the consumer completed.
                try
                {
                    //ENDED VIA STOP REQUEST
                    //check if async consumer and stop the trigger. This Error will be thrown
                    _trigger.stopTrigger(true);
                    // A consumer ended this way stopped its own trigger, so the restart logic in
                    // the finally block must be skipped.
                    doNotRestartTrigger=true;
                }
                catch(Exception exc)  
                {
                    //do nothing;
                }
            }
        }
        catch(Exception ex)
        {
            JournalLogger.logError(58, 134, _trigger.getName(), ex);
            Server.logError(ex);
            _trigger.setLastError(ex);
            destroy();
            consumerStoppedOnError = true;
        }
        finally
        {
            // Set before the pool is told of completion, because stopConsumerPhase2 polls this
            // state to know the thread has finished.
            _state = STATE_STOPPED;
            if(_threadPool != null)
            {
                _threadPool.onComplete();
            }
            Thread.currentThread().setName(currentThreadName);

            /**
             * Restarts the trigger when a consumer has been abnormally terminated.
             * This only happens once the consumer thread has completed.
             */
            // if the consumer of an XA trigger stopped on error, wait for 3 seconds
            // before restarting the trigger to avoid intermittent issue where
            // trigger may try to get consumer before nirvana has finished "cleaning up"
            // the broken consumer.
            if (RETRY_ON_CONSUMER_ERROR &&
                consumerStoppedOnError &&
                _alias.isConnected() &&
                _trigger.isEnabled() &&
                _alias.getTransactionType() == 2) {
                try {
                    // Only XA aliases (transaction type 2) get this 3 second pause, ahead of the
                    // restart attempts below.
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {

                }
            }

            

            if(!doNotRestartTrigger) {
                // The loop ends when a restart succeeds, the alias disconnects, the trigger is
                // disabled or its consumer is no longer stopped.
                while ( RETRY_ON_CONSUMER_ERROR &&
                        consumerStoppedOnError &&
                        _alias.isConnected() &&
                        _trigger.isEnabled() &&
                        _trigger.isConsumerStopped()
                ) {
                    JournalLogger.logDebugPlus(2, 998, 134, "Attempting to re-start trigger " + _trigger.getName());
                    try {
                        _trigger.startTrigger(_alias, _threadPool, true);
                        retried = true;
                        JournalLogger.logInfo(69, 134, _trigger.getName());
                        consumerStoppedOnError = false;
                    } catch (Throwable t) {
                        Server.logError(t);
                        JournalLogger.logError(101, 134, _trigger.getName(), t);
                        //retry again with 1 second in between to see if
                        // alias connects and/or trigger becomes enabled.
                        consumerStoppedOnError = true;
                        // Waits up to 30 seconds between attempts, leaving early once the alias
                        // disconnects or the trigger is disabled so the outer loop can exit.
                        for (int compNum = 0; compNum < 30; compNum++) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                //catch all exceptions
                            }
                            if (!_alias.isConnected() || !_trigger.isEnabled()) {
                                break;
                            }
                        }
                    }
                }
            
                /*
                 * If we are in shutdown mode and the trigger is non-concurrent
                 * and was not restarted above, start the trigger again.
                 */
            
                if (!retried && !_trigger.allowsConcurrent() && LifecycleManager.getLifecycleHandler().isKilled()) {
                    try {
                        _trigger.startTrigger(_alias, _threadPool);
                    } catch (Exception e) {
                        JournalLogger.logError(9998, 134, e);
                    }
                }
            }
        }
    }
    
// ===================================================================================================    
//                                     Consumer State Related Methods
//                                             (Start Block) 
// ===================================================================================================    
      
  
  
    /**
	Pause the current thread while the consumer is suspended. This will
	be called at the top of the loop, so that a consumer which becomes
	suspended in the middle of a transaction will not actually suspend
	until that transaction is committed. <p>
	@return boolean - true if the consumer is not stopped and should 
    continue running, false if the consumer is stopped and should exit.
    */
    private boolean continueRunning()
    {
		// if the consumer is running then we will just fall out after acquiring the suspend
        // semaphore and will immediately stab the input queue.
        if(_state == STATE_PREPARING_TO_STOP)
        {
            // A consumer preparing to stop sleeps one second, then asks the subclass to destroy
            // itself if inactive, and then waits on the suspend latch like a running one.
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException x)
            {
                // whatever
            }
            destroyIfInactive();
        }
        else if (_state != STATE_RUNNING) 
        {
        	// if the consumer is neither running nor preparing to stop we will exit
            return false;
        }
        
	    try
	    {
	    	// Blocks while suspended; prepareToStop resets the latch, so a preparing consumer
	    	// stays here until resumed or stopped.
	    	_suspendLatch.semWait();
	    }
	    catch (InterruptedException x)
	    {
	    }

        
        // If, while we were sleeping, the consumer was stopped, then return
        // false.
        if (_state != STATE_RUNNING) return false;
        return true;
    }
    
// ===================================================================================================    
//                                     Consumer State Related Methods
//                                               (End Block) 
// ===================================================================================================    

    protected ConsumerContextFactory getConsumerContextFactory()
    {
    	return _contextFactory;
    }
    
    /*
	Set the ID used to identify this consumer thread. This is called by
	the thread if the thread is not busy. 
    */
    public void setThreadID(String threadID) 
    {
        _threadID = threadID;
    }


    /*
	Returns true if this consumer is running. 
    */
    public boolean isRunning()
    {
        return (_state == STATE_RUNNING);
    }
    
    /*
	Returns true if this consumer thread is suspended. 
    */
    public boolean isSuspended()
        {
            return !_suspendLatch.isSignaled();
        }
    
    /*
	Returns true if this consumer is stopped. 
    */
    public boolean isStopped()
    {
        return (_state == STATE_STOPPED);
    }

    protected void prepareToStop()
    {
    	// The state is set before the latch is reset, so continueRunning sees PREPARING_TO_STOP on
    	// its next pass.
    	_state = STATE_PREPARING_TO_STOP;
        suspendConsumer();
    }
    
    /*
	Suspend the consumer.   If the consumer is currently waiting for
	a message, it will not wake up. 
    */
    protected void suspendConsumer() 
    {

    	// Only the next pass through continueRunning blocks; a receive already in progress is not
    	// interrupted.
    	_suspendLatch.semReset();

    }

    /*
	Resume a consumer. 
    */
    protected void resumeConsumer() 
    {
    	_suspendLatch.semPost();
    }

    /**
     * This method is one half of a two step process and its purpose is to 
     * set the consumer to the correct state in preparation to stop.
     */
    protected boolean stopConsumerPhase1()
    {
        // Returns false for an already stopped consumer so stopConsumer skips the wait and destroy
        // of phase 2.
        if (_state == STATE_STOPPED) return false;
        _state = STATE_STOPPING;

        // Releases a suspended consumer so it wakes, sees STOPPING and leaves its loop.
        _suspendLatch.semPost();

        return true;
    }
    
    /**
     * This method is one half of a two step process and its purpose is to 
     * safely stop the consumer, to be called only after the trigger is locked (concurrent trigger).
     * It also requires the consumers STATE to be set to STATE_STOPPING mode,
     * which should be called at the trigger level when the trigger
     * is locked (stopConsumerPhase1).  Otherwise a new session may be created and
     * connection could be left open.
     * @param timeout
     */
    protected void stopConsumerPhase2(int timeout)
    {
        // The timeout is in seconds and capped at 7; nirvana aliases get at least 5.
        timeout = Math.min(timeout, MAX_WAIT_IN_SEC);

        // wait at least 5 seconds to stop nirvana as it can take some time
        // for the connection to close
        if (_alias.isNirvana() && (timeout < 5)) {
            timeout = 5;
        }
        
        // Allow consumer a few milliseconds to finish processing.
        if (_state != STATE_STOPPED) 
        {
            try 
            {
                Thread.sleep(10);
            } 
            catch (InterruptedException x) 
            {
            }
        }

        //
        // If we aren't done yet, wait up to the timeout
        // for consumer to finish
        //
        if (_state != STATE_STOPPED)
        {
            if (timeout > 0) 
            {
                int i = 0;
                // Polls every 100 ms, so the loop runs at most timeout * 10 times, e.g. 70 passes
                // for 7 seconds.
                while (_state != STATE_STOPPED && i < (timeout * 10)) 
                {
                    JournalLogger.logDebugPlus(4, 998, 134,
                                    "[Consumer.stop] waiting for active consumer: state = "
                                    + _state);
                    
                    try 
                    {
                        Thread.sleep(100);
                    } 
                    catch (InterruptedException x) 
                    {
                    }

                    i++;
                }
                if (_state != STATE_STOPPED)
                {
                    JournalLogger.logWarning(57, 134, _trigger.getName(), Integer.valueOf(timeout));
                }
            }
        }
        JournalLogger.logDebugPlus(4, 998, 134, "[Consumer.stop] closing session pool");

        destroy();

        JournalLogger.logDebugPlus(4, 998, 134, "[Consumer.stop] session pool closed");

        //pooled consumer could still be waiting even when pool is closed -- wait for 
        //30 seconds to give threadPooled consumer a chance to respond to wakeUp
        int counter = 0;
        // Stops waiting after about 300 passes of 100 ms, roughly 30 seconds, and logs it as
        // critical.
        while (_state != STATE_STOPPED && _isWaiting){
            try 
            { 
                Thread.sleep(100);
            }
            catch (InterruptedException x) 
            {
            }
            if (counter > 300){

                JournalLogger.logCritical(999, 134,
                                "JMS trigger cannot be stopped after 30 seconds.");
                break;

            }
            counter++;
        }

        JournalLogger.logDebugPlus(4, 998, 134, "[Consumer.stop] consumer stopped");
    }
    /*
	Stop the consumer.  If the consumer is busy, wait <timeout> seconds
	for the consumer to finish, then close the threadPool to force the
	release of the consumer thread.
	<p>
	NOTE: to be used ONLY for stopping single system non-concurrent triggers wrapped by the poller. This
	method should never be called in the context of clusters. instead phase1 and phase2 shutdown methods are required.
	@see com.wm.app.b2b.server.jms.consumer.PollingConsumer. 
    */
    protected void stopConsumer(int timeout)
    {
    	// Phase 2 runs only when phase 1 reports the consumer was not already stopped.
    	if ( stopConsumerPhase1() )
    		stopConsumerPhase2(timeout);

    }
   
// ===================================================================================================    
//                                         Abstract Methods
//                                         	(Start Block) 
// ===================================================================================================    
    protected abstract void receiveMessages() throws Exception;
    
    /**
     * Signal the consumer there has been a system change that may result in the need to throttle the inbound traffic.
     * Derived classes should implement this method to perform any throttle related tasks as necessary.
     */
    protected abstract void notifyThrottleChange();
	
    protected abstract void destroy();
    
    protected abstract void destroyIfInactive();
    
    protected abstract int getCurrentThreadCount();
    
    /**
     * Used to test if we have any transactions that are currently in-flight.
     */
    protected abstract boolean hasOutstandingTransactions();
    
// ===================================================================================================    
//                                          Abstract Methods
//                                             (End Block) 
// ===================================================================================================    

	protected void handleOutOfMemoryError(OutOfMemoryError oome, ConsumerContext consumerContext) throws Exception 
    {
		JournalLogger.logWarning(40, 134, _trigger.getAliasName());
		// We'll give the system a couple seconds to breathe. If we're really low we might find
		// ourselves done before we really know it!
		try 
        {
			// We won't do any more than 2 seconds since having a suspended consumer is a real bad thing
			Thread.sleep(2000);
		} 
        catch (InterruptedException x) 
        {
		}
		// Don't forget to rollback the message that we were processing. It will be available
		// later
        if (consumerContext != null)
        {
            // Recovering the session makes the unacknowledged message available for redelivery.
            consumerContext.getSession().recover();
        }
	}


   /**
    * Start transaction associated with thread.
	* @param session
	*/
    Transaction startXATransaction(TransactedSession session) throws Exception
    {
        Transaction transaction = null;

        try
        {
            // start a transaction on this thread
            TransactionManager tm = _isArtBridge.getARTTransactionManager();
            ((WmTransactionManager) tm).setXRID(_alias.getName());
            // An existing transaction on this thread is reused; a new one is begun only when none
            // is associated.
            transaction = tm.getTransaction();

            // start new transaction if there is no current thread association
            if(transaction == null)
            {
                tm.begin();
                transaction = tm.getTransaction();
            }

            // enlist the xa resource
            session.enlist(transaction);

            return transaction;
        }
        catch(Exception ex)
        {
            throw ex;
        }
    }


	/**
	 * Commit the transaction associated with thread.
	 */
	void endXATransaction() throws Exception {
		WmTransactionManager tm = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
		tm.commit();		
		tm.cleanup();
	}

    /**
	 * Dissociate thread from transaction and cleanup resources.
	 */
	void dissociateThreadFromXATransaction() throws Exception {
		WmTransactionManager tm = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
		tm.dissociateThread(Thread.currentThread());		
	}
    
    /**
     * When ConsumerPooling is being used, the initialContext is opened repetitively.
     * We need to make sure we close it. 
     * @param ctx
     */
    public void closeJNDIContext(InitialContext ctx)
    {
        try
        {
            if(ctx != null)
            {
                ctx.close();
            }
        }
        catch(Exception ex)
        {
            //do nothing
        }
    }
}
