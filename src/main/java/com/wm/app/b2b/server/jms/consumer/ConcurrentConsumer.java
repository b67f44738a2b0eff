package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.naming.InitialContext;
import javax.transaction.Transaction;

/**
 * Concurrent Consumer
 * This class is responsible for polling and kicking off JMSTriggers
 * on message arrivals.
 *
 * ConcurrentConsumer relies on PooledConsumerContext to maintain
 * connection resources used for polling.
 *
 * ConcurrentConsumer.receiveMessages() allocates a PooledConsumerContext
 * in order to listen for new messages.  A received message is processed
 * directly on the polling thread while the primary destination is polled,
 * the pool holds at most one context and the consecutive message threshold
 * has not been reached.  Otherwise the message is placed in an ExecutionTask
 * that is run via the ControlledConsumerThreadPool.
 */
class ConcurrentConsumer extends Consumer {

  // private variables for self
  private ConsumerContextPool _sessionPool;
  /**
   * Index of this consumer within the trigger; it selects the throttled thread count for the
   * session pool and appears in log entries as "consumerIndex-destinationIndex".
   */
  private final int _consumerIndex;
  /**
   * Counts received messages, batch members included; once it reaches CONCURRENT_THRESHOLD,
   * messages go to the thread pool instead of the polling thread.
   */
  private long _consecutiveMessages = 0; //the number of consecutive messages
  /**
   * Reset by any received message; two misses in a row reset _consecutiveMessages, so one empty
   * poll alone does not end a run.
   */
  private int _consecutiveMisses = 0; // No received msgs
  
  /**
   * Receive timeout for Nirvana JMS while the pool is idle or no other case applies
   */
  private static final int NIRVANA_POLLING_INTERVAL;

  /**
   * Receive timeout for Nirvana JMS when the pooled context uses join semantics
   */
  private static final int NIRVANA_JOIN_POLLING_INTERVAL;

  /**
   * Receive timeout for Nirvana JMS with horizontal scalability enabled
   */
  private static final int NIRVANA_HS_POLLING_INTERVAL;

  /**
   * How long we wait for a message on an active endpoint. This value represents how
   * long a process has to do other things upkeep (example: applying a MaxPool adjustment)
   * before >again< polling for a message.
   */
  private static final String SECONDARYTHREAD_POLLING_INTERVAL_PROPERTY = "watt.server.jms.trigger.concurrent.secondaryThread.pollingInterval";

  /**
   * The default interval value in milliseconds
   */
  private static final int SECONDARYTHREAD_POLLING_INTERVAL_DEFAULT = 1;

  /**
   * Capped at PooledConsumerContext.POOLED_CONSUMER_TIMEOUT in the static block.
   */
  private static final int SECONDARYTHREAD_POLLING_INTERVAL; //milliseconds

  /**
   * Each element of the delays list is an "inactive delay" for the primary thread
   * before the poll checks for the next message.
   */
  public final static String TRIGGER_DELAYS_PROPERTY = "watt.server.jms.trigger.extendedDelay.delays";
  private final static String DEFAULT_TRIGGER_DELAYS = "0, 1000, 2000, 3000"; //# milliseconds
  /**
   * Stays null unless TRIGGER_DELAYS_INCREMENT_INTERVAL is positive; every reader checks the
   * interval first, so that check must stay ahead of any length access.
   */
  private static long[] TRIGGER_DELAYS;
  
  /**
   * The trigger delays are separated by an interval provided by this property, in
   * milliseconds of inactivity. Extended delays are only used if this value is positive.
   */
  public final static String TRIGGER_DELAYS_INCREMENT_INTERVAL_PROPERTY = "watt.server.jms.trigger.extendedDelay.delayIncrementInterval";
  /**
   * Zero (the default) turns extended delays off, and TRIGGER_DELAYS is then never built.
   */
  private final static long TRIGGER_DELAYS_INCREMENT_INTERVAL = Config.getPositiveIntProperty(0, TRIGGER_DELAYS_INCREMENT_INTERVAL_PROPERTY);

  /**
   * Number of consecutive messages that must be found before the receiving of
   * asynchronous task execution commences (used to optimize time and resources
   * in the case that the processing of each message is transient, yet dominant)
   */
  private static final String CONCURRENT_THRESHOLD_PROPERTY = "watt.server.jms.trigger.concurrent.consecutiveMessageThreshold";
  /**
   * With the default 0, the test _consecutiveMessages < CONCURRENT_THRESHOLD is never true, so
   * messages always go to the thread pool.
   */
  private static final int CONCURRENT_THRESHOLD = Config.getPositiveIntProperty(0, CONCURRENT_THRESHOLD_PROPERTY);
  
  /**
   * How long we wait for a message on an endpoint that has been starved of activity.
   * This interval is never smaller than the secondary threads interval.
   */
  private static final String PRIMARYTHREAD_POLLING_INTERVAL_PROPERTY = "watt.server.jms.trigger.concurrent.primaryThread.pollingInterval";

  /**
   * The default interval value in milliseconds
   */
  private static final int PRIMARYTHREAD_POLLING_INTERVAL_DEFAULT = 500;

  private static final int PRIMARYTHREAD_POLLING_INTERVAL;

  //Static Block to set the polling intervals and TRIGGER_DELAYS
  static
  {
    // Both intervals are in milliseconds and go through the positive-int lookup with their
    // defaults, 500 and 1.
    int primPI = Config.getPositiveIntProperty(PRIMARYTHREAD_POLLING_INTERVAL_DEFAULT, PRIMARYTHREAD_POLLING_INTERVAL_PROPERTY);
    int secPI = Config.getPositiveIntProperty(SECONDARYTHREAD_POLLING_INTERVAL_DEFAULT, SECONDARYTHREAD_POLLING_INTERVAL_PROPERTY);

    // cap the secondary interval at the pooled consumer timeout;
    // the primary interval is never shorter than the secondary one
    if (secPI > PooledConsumerContext.POOLED_CONSUMER_TIMEOUT) {
      // Capping here keeps the secondary receive within the pooled consumer timeout.
      secPI = PooledConsumerContext.POOLED_CONSUMER_TIMEOUT;
    }

    // Raising primary to secondary keeps the documented rule that an idle endpoint never waits
    // less than an active one; e.g. primary 5 and secondary 20 give 20 for both.
    if(primPI < secPI)
      primPI = secPI;
    PRIMARYTHREAD_POLLING_INTERVAL = primPI;

    SECONDARYTHREAD_POLLING_INTERVAL = secPI;

    if (TRIGGER_DELAYS_INCREMENT_INTERVAL > 0) {
      // Entries are comma separated and in milliseconds; the default yields {0, 1000, 2000, 3000}.
      String str = Config.getProperty(DEFAULT_TRIGGER_DELAYS, TRIGGER_DELAYS_PROPERTY);
      StringTokenizer tokenizer = new StringTokenizer(str, ",");
      
      Vector<String> delays = new Vector<String>();
      
      while (tokenizer.hasMoreElements()) {
        try {
          String nextStr = tokenizer.nextToken();
          if (nextStr != null) {
            nextStr = nextStr.trim();
            // test for parsing errors
            Long.parseLong(nextStr);
            delays.add(nextStr);
          }
        }
        catch (NumberFormatException nfe) {
          // ignore and continue
        }
      }
      
      // Every kept token already parsed once, so the second parse here cannot throw.
      TRIGGER_DELAYS = new long[delays.size()];
      for (int i=0; i<delays.size(); i++) {
        String elem = delays.elementAt(i);
        long value = Long.parseLong(elem);
        TRIGGER_DELAYS[i] = value;
      }
    }

    // Nirvana gets floors on its intervals: idle polling waits at least 3000 ms, join at least 10
    // ms, horizontal scalability at least 1000 ms.
    NIRVANA_POLLING_INTERVAL = Math.max(primPI, 3000);
    NIRVANA_JOIN_POLLING_INTERVAL = Math.max(secPI, 10);
    NIRVANA_HS_POLLING_INTERVAL = Math.max(secPI, 1000);
  }
  
  /*********************************************************************
   * ConcurrentConsumer
   *
   * Constructs a ConcurrentConsumer for the alias provided.
   *********************************************************************/
  protected ConcurrentConsumer(ConnectionAlias alias, JMSTrigger jmsTrigger, ControlledConsumerThreadPool threadPool, ConsumerContextFactory factory, int consumerIndex) throws JMSSubsystemException {
    super(alias, jmsTrigger, threadPool, factory);
    // NOTES : If the max pool for JMS Trigger is other than 1 then, calculate the pollers based on Max pool configured.
    _consumerIndex = consumerIndex;
    // The pool starts at 1 context and grows up to the trigger's throttled thread count for this
    // consumer; notifyThrottleChange updates that maximum later.
    _sessionPool = new ConsumerContextPool(1, _trigger.getTotalThrottledThreads(_consumerIndex), this);
  }

  /**
   * Allocates a pooled consumer context, receives a message (or a batch of messages)
   * from the next destination and either processes it on this thread or hands it to
   * the controlled thread pool.
   */
  protected void receiveMessages() throws Exception {
    boolean msgFound = false;
    boolean msgProcessed = false;
    boolean resourceReturned = false;
    boolean synchronousInvoke = false;
    boolean trasactionCleanedUp = false;


    /**
     * A PooledConsumerContext can only be handed out to one thread at a time.
     */
    PooledConsumerContext pooledConsumerContext = _sessionPool.allocate();
    // With no context there are no consumers to poll, so the call fails instead of continuing.
    if(pooledConsumerContext == null) {
      JournalLogger.logDebugPlus(5, 998, 134, "ConcurrentConsumer#receiveMessages: pooledConsumerContext = null.");
      throw new ConsumerContextException("Could not allocate PooledConsumerContext");
    }
    ConsumerContext consumerContext = pooledConsumerContext.getConsumerContext();
    MessageConsumer[] messageConsumers = consumerContext.getMessageConsumers();
    
    int destinationIndex;
    try {
      destinationIndex = consumerContext.getNextIndex(); 
    } catch (Exception ex){
      // A null consumer array means the context is closing; the error is wrapped with the trigger
      // name, otherwise the original exception is rethrown.
      if (messageConsumers == null) { //Messageconsumer is getting closed
        throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR, new String[] {_trigger.getName(),"Error retreving destination index :messageconsumer is getting closed"});
      } else {
        throw ex;
      }
    }

    // The polling interval is calculated via the following scenarios.
    //
    // If only a single context is in use and the pool is inactive, we take the larger polling
    // interval (optionally preceded by an extended inactivity delay).
    //
    // If we are receiving multiple messages, we take the shorter polling interval.
    int timeout;
    if(_alias.isNirvana()){
      // The pool is idle and at most one context is in use, so the long wait applies and an
      // extended inactivity delay may run first.
      if ( _sessionPool.count() <= 1 && _sessionPool.isInactive() )
      {
        timeout = NIRVANA_POLLING_INTERVAL;
        // The length check keeps an empty delay list from indexing TRIGGER_DELAYS in getSleepTime.
        if (TRIGGER_DELAYS_INCREMENT_INTERVAL > 0 && TRIGGER_DELAYS.length > 0) {
          long lastActive = pooledConsumerContext.getInactiveTimeStamp();
          long sleep = getSleepTime(lastActive);
          putToSleep(sleep);
        }
      } 
      else if (pooledConsumerContext.isJoin()) 
      {
        timeout = NIRVANA_JOIN_POLLING_INTERVAL;
      }
      else if (_alias.isHorizontalScalabilityEnabled()) {
        timeout = NIRVANA_HS_POLLING_INTERVAL;
      }
      else
      {
        timeout = NIRVANA_POLLING_INTERVAL;
      }
    } 
    else { //Not Nirvana
      
      // Secondary destinations are only sampled briefly, so the primary destination is not held up
      // behind them.
      if (destinationIndex > 0) {
        // secondary destinations are received with a 1 ms timeout
        timeout = -1; 
      } else {
        if ( _sessionPool.count() <= 1 && _sessionPool.isInactive() )
        {
          timeout = PRIMARYTHREAD_POLLING_INTERVAL;
          if (TRIGGER_DELAYS_INCREMENT_INTERVAL > 0 && TRIGGER_DELAYS.length > 0) {
            long lastActive = pooledConsumerContext.getInactiveTimeStamp();
            long sleep = getSleepTime(lastActive);
            putToSleep(sleep);
          }
        } 
        else
        {
          timeout = SECONDARYTHREAD_POLLING_INTERVAL;
        }
      }
    }

    MessagingLogger messagingLogger = _messagingLogger;
    
    try
    {
      try {
        MessageConsumer consumer = pooledConsumerContext.getConsumerContext().getMessageConsumer(destinationIndex);
        Message msg = null;
        Transaction xaTransaction = null;
        String destinationString = null;
        
        if (messagingLogger.isLoggable()) {
          try {
            destinationString = ((JMSDestinationFilterPair) consumerContext.getDestinations().get(destinationIndex)).getDestinationName();
          }
          catch (Exception e) {
            destinationString = "---";
          }
          
          messagingLogger.logTraceWithoutUUID(400,  
              _alias.getName(),  //0
              _trigger.getName(), //1
              destinationString, //2
              new String[] {     //3, 4, 5, 6(optional)
                String.valueOf(pooledConsumerContext.getID()), 
                String.valueOf(_sessionPool.available()), 
                String.valueOf(timeout),
                String.valueOf(destinationIndex),
              });

        }

        /**
         * A transaction must be associated to the thread that is listening for messages,
         * and not the thread that is processing the messages. XA transactions MUST be
         * started before the thread has entered any JMS calls on JMS broker (in this case,
         * on MessageConsumer.receive()).
         */

        if (_alias.getTransactionType() == 2) {
          // The XA transaction has to start on this thread before receive() enters the broker;
          // moving it after receive would leave the message outside the transaction.
          xaTransaction = this.startXATransaction((TransactedSession)pooledConsumerContext.getConsumerContext().getSession());
        }

        // While this is set, getCurrentThreadCount leaves out the context blocked in receive.
        _isWaiting = true;

        InitialContext context = null;

        try {
          if(_alias.isWeblogicJNDISecured())
            context = ((JNDIConnectionAlias) _alias).initJNDIContext();

          if(!isSuspended()){

            // -1 marks the 1 ms secondary receive, and 0 maps to receiveNoWait, because receive(0)
            // in JMS blocks with no time limit.
            if(timeout == -1){
              msg = consumer.receive(1);
            } else if(timeout == 0){
              msg = consumer.receiveNoWait();
            } else
              msg = consumer.receive(timeout);

            // A suspend that arrives during receive, with redelivery action 1 on a non-transacted
            // session, leads to recover() so the broker redelivers the message, and the message is
            // dropped here.
            if (isSuspended() &&
                _trigger.getRedeliveryFailureAction() == 1 &&
                !_alias.isTransacted()) {
                  pooledConsumerContext.getConsumerContext().getSession().recover();
                msg = null;
            }
          }
        } finally {
          // Cleared in finally so the thread count is right even when receive throws.
          _isWaiting = false;
          closeJNDIContext(context);
        }

        if (msg != null){
          if (messagingLogger.isLoggable()) {
            if(_batchSize>1){
              messagingLogger.logInfoWithoutUUID(450,
                  _alias.getName(), 
                  msg.getJMSDestination().toString(), 
                  msg.getJMSMessageID(), 
                  _trigger.getName(), 
                  new String[]{String.valueOf(pooledConsumerContext.getID())});
            }else{
              messagingLogger.logInfoWithoutUUID(404, 
                  _alias.getName(), 
                  msg.getJMSDestination().toString(), 
                  msg.getJMSMessageID(), 
                  _trigger.getName(), 
                  new String[]{String.valueOf(pooledConsumerContext.getID()),_consumerIndex+"-"+destinationIndex});
            }

          }
          msgFound = true;
          // Any received message ends the run of misses.
          _consecutiveMessages++;
          _consecutiveMisses = 0;

          if(_trigger.getAcknowledgeMode() == 1) {
            JournalLogger.logDebugPlus(5, 95, 134, _trigger.getName());
          }

          /**
           * If a batch is required, the remaining messages are received from the same
           * MessageConsumer until the batch is full or no message is available.
           */
          Message[] messages = null;
          // Batch members come from the same consumer with a 1 ms wait, and the first empty
          // receive stops the batch. With _batchSize 5 and two more messages ready, the task gets
          // 3.
          if (_batchSize != 1) {
            ArrayList<Message> messageList;
            messageList = new ArrayList<Message>();
            messageList.add(msg);
            for(int j=0; j<(_batchSize - 1) ; j++){
              Message bacthmsg = consumer.receive(1);
              if(bacthmsg != null){
                messageList.add(bacthmsg);
                _consecutiveMessages++;
                if (messagingLogger.isLoggable()) {
                  messagingLogger.logInfoWithoutUUID(452, 
                      _alias.getName(),  
                      bacthmsg.getJMSDestination().toString(), 
                      bacthmsg.getJMSMessageID(), 
                      _trigger.getName(), 
                      new String[]{String.valueOf(pooledConsumerContext.getID())});

                }
              }else{
                break;
              }
            }
            messages = new Message[messageList.size()];
            messageList.toArray(messages);
          } else {
            messages = new Message[] {msg};
          }


          //pass the messages (and if required the xaTransaction object) into a ConcurrentExecutionTask instance
          ConcurrentExecutionTask scmIspTask = createTask(messages,pooledConsumerContext,destinationIndex,xaTransaction);
          // Inline processing only for the primary destination, with one context in use and the
          // threshold not yet reached; this keeps messages in arrival order and avoids a thread
          // handoff.
          if(destinationIndex < 1 && _sessionPool.count() <= 1 &&  _consecutiveMessages < CONCURRENT_THRESHOLD){
            /* Process on the polling thread instead of checking out another thread,
             * so the trigger messages are processed in the order they come in.
             */
            if (CONCURRENT_THRESHOLD > 0) { // just pass through to save overhead
              JournalLogger
                  .logDebugPlus(4,998,134,"[TRACE]: Concurrent trigger threshold not reached ["+_consecutiveMessages+ " of "+CONCURRENT_THRESHOLD+"]");
            }
            synchronousInvoke = true;
            scmIspTask.setSynchronousInvoke(true);
            // Runs on the polling thread; the task returns the pooled context when it finishes.
            scmIspTask.run();
          }else{
            if (CONCURRENT_THRESHOLD > 0) { // just pass through to save overhead
              JournalLogger
                  .logDebugPlus(4,998,134,"[TRACE]: Concurrent trigger threshold reached");
            }
            synchronousInvoke=false;
            String threadID = _threadPool.runTarget(scmIspTask);
            // Asynchronous path: the task on the pool thread now owns the context and returns it
            // when done.
            pooledConsumerContext.setThreadID(threadID);
          }

          msgProcessed = true;

        }else{
          if (messagingLogger.isLoggable()) {
            messagingLogger.logTraceWithoutUUID(401, 
                _alias.getName(),  //0
                _trigger.getName(), //1
                destinationString, //2
                new String[] {     //3, 4, 5, 6(optional)
                  String.valueOf(pooledConsumerContext.getID()), 
                  String.valueOf(_sessionPool.available()), 
                  String.valueOf(timeout),
                  _consumerIndex+"-"+destinationIndex
                });

          }
          _consecutiveMisses++;
          // Two empty polls in a row end a run of consecutive messages.
          if( _consecutiveMisses > 1)
          {
            _consecutiveMessages = 0;
          }
        }

      } catch(Throwable t) {
           // Failure path: the XA transaction is rolled back and cleaned up here, and the finally
           // block below skips endXATransaction.
           _consecutiveMessages = 0;
        //Start of Cleaning XA Transaction in case of exception
        if(_alias.getTransactionType() == 2){
              WmTransactionManager tm =
                  (WmTransactionManager)ISARTTransactionBridge.getInstance().getARTTransactionManager();
                try {
                  tm.rollback();
                } catch(Exception ex){
                  Server.logError(ex);
                } finally {
                  tm.cleanup();
                  trasactionCleanedUp = true;
                }
            }
        
        /**
         * Return the pooled context (refreshing it for transacted aliases) so the
         * trigger can continue polling.
         */
        if(_alias.isTransacted()){
          // The context goes back now so the trigger can keep polling; transacted aliases refresh
          // it to get a usable session.
          pooledConsumerContext.poolReturnAndRefresh(true);
        }else{
          pooledConsumerContext.poolReturn(true);
        }
        resourceReturned = true;

        //when state is zero and not shutting down
        if (_state == 0) {
          if(t instanceof javax.jms.IllegalStateException){
            handleIllegalStateException((javax.jms.IllegalStateException)t);
          } else if (t instanceof OutOfMemoryError) {
            handleOutOfMemoryError((OutOfMemoryError)t, pooledConsumerContext.getConsumerContext());
          }else{
            //rethrow the throwable.
            throw new Exception(t);
          }
        }
      }
    } finally {
      // The transaction's owner decides the ending: an inline task keeps the thread association,
      // an async task has the thread dissociated here, and with no processed message the
      // transaction is ended unless the failure path already cleaned it up.
      if (_alias.getTransactionType() == 2) {
        if(msgProcessed){
          if(!synchronousInvoke){
            this.dissociateThreadFromXATransaction();
          }
        }else{
          if(!trasactionCleanedUp)
            this.endXATransaction();
        }
      }
    }

    // While deactivating, a context goes back to the pool only if it was not returned yet and no
    // task was given it.
    if (_state != 0 && !resourceReturned && !msgFound) { //State is not zero (deactivating...)
      pooledConsumerContext.poolReturn(!msgFound);
      resourceReturned = true;
    }

    // Idle context after a miss: return it here. When a message was found, the task owns the
    // return.
    if(!resourceReturned && !msgFound)
      pooledConsumerContext.poolReturn(true, false);
  }



  /**
   * Resizes the session pool to the trigger's current throttled thread count, so the
   * user does not need to delete and create triggers every time they want to adjust a threadcount
   */
  protected void notifyThrottleChange() {
    // Only while active; a pool being torn down is not resized.
    if(_state == 0){
      int throttledMax = _trigger.getTotalThrottledThreads(_consumerIndex);
      _sessionPool.setMaxSize(throttledMax);
      JournalLogger.logDebugPlus(1, 50, 134, 
          new Object[] {_trigger.getName(), _sessionPool.getMaxSize(), throttledMax});
    }
  }

  /**
   * Creates an ExecutionTask instance for the arrived messages.  The pooled context given
   * to the task is returned to the pool when the task completes.
   */
  protected ConcurrentExecutionTask createTask(Message[] message,PooledConsumerContext pooledConsumerContext, int consumerIndex, Transaction xaTransaction) {
    // Only XA tasks carry the transaction, which the task registers with its own thread.
    if(xaTransaction != null){
      return new ConcurrentExecutionTask(_alias, message, _trigger, consumerIndex, pooledConsumerContext, _threadPool, xaTransaction, _messagingLogger);
    }
    return new ConcurrentExecutionTask(_alias, message, _trigger, consumerIndex, pooledConsumerContext, _threadPool, _messagingLogger);
  }

  /**
   * Number of pooled contexts in use, not counting the one waiting in receive.
   */
  protected int getCurrentThreadCount() {
    // -1 means the pool was already destroyed.
    if ( _sessionPool == null ) return -1;
    int used = _sessionPool.usedCount();
    // The context blocked in receive is not processing work, so it is not counted.
    if(used > 0 && _isWaiting){
      return (used - 1);
    }
    return used;
  }

  /**
   * A transacted trigger processing takes one of two forms
   *
   * 1.  Transaction is processed within the busy receive() loop of the trigger poller
   * 2.  Transaction is processed as an asynchronous task
   *
   * For either case the transaction will hold onto the trigger pool resource.
   * We must not reclaim the resource until the transaction is completed.
   * @return boolean indicate whether any outstanding transaction still exist
   */
  protected boolean hasOutstandingTransactions() {
    // Only XA aliases count: while any context is in use a transaction may still hold it.
    return (_alias.getTransactionType() == 2 && _sessionPool != null && _sessionPool.usedCount() > 0);
  }

  /**
   * For non-XA aliases, the session pool is destroyed only when no resources are
   * held in operation.
   */
  protected synchronized void destroyIfInactive() {
    // XA aliases are never destroyed here, because a used context may still hold a transaction.
    if (_alias.getTransactionType() != 2 &&
        _sessionPool != null && _sessionPool.usedCount() < 1)
      destroy();
  }

  /**
   * Destroys the session pool.
   */
  protected synchronized void destroy() {
    // Setting the pool to null is what the null checks elsewhere rely on after destruction.
    if (_sessionPool != null) {
      _sessionPool.destroy();
      _sessionPool = null;
    }
  }




  /******************************************************************
   * Number of times to wait for in-use sessions after a bad session was detected
   */
  private static final int MAX_BAD_SESSION_RETRIES = 10;



  /**
   * handleIllegalStateException
   *
   * This procedure handles an exception that was encountered when
   * the receiver loop tried to reuse a session.  The procedure looks
   * to see if there are sessions in use, if any are found
   * it gives them up to 5 seconds to finish.  If no sessions are in use
   * it releases all sessions of the pool.
   *
   */
  private void handleIllegalStateException(
      javax.jms.IllegalStateException ise) {
    JournalLogger.logWarning(39, 134, _trigger.getAliasName(), ise);
    int waitForSessions = MAX_BAD_SESSION_RETRIES;
    JournalLogger.logDebugPlus(5, 998, 134, "Bad session detected. Waiting for inuse sessions to complete.");
    // Waits at most 10 × 500 ms = 5 s and stops early if the consumer leaves state 0. If contexts
    // are still in use after that, the pool is left as is.
    while (_state == 0 && waitForSessions-- > 0) {
      try { Thread.sleep(500); } catch (Exception ex) {}
      if (_sessionPool.usedCount() == 0) {
        JournalLogger.logInfo(998, 134, "Session Pool being destroyed and recreated due to bad session(s).");
        _sessionPool.releaseAll();
        break;
      }
    }
  }
  
  void putToSleep(long totalSleep) {
    if (totalSleep > 0) {
      // 2500 ms becomes a 500 ms sleep followed by two 1 s steps. A remainder of 1 ms is skipped.
      long sleepSeconds = totalSleep / 1000;
      long sleepMilliseconds = totalSleep % 1000;
      
      if (sleepMilliseconds > 1) {
        try {
          Thread.sleep(sleepMilliseconds);
        }
        catch (InterruptedException ignored) {
        }
      }

      // sleep second by second so a state change ends the delay early
      if (sleepSeconds > 0) {
        // Sleeping one second at a time lets deactivation cut the delay short.
        while (_state == 0 && (sleepSeconds--) > 0) {
          try {
            Thread.sleep(1000);
          }
          catch (InterruptedException ignored) {
          }
        }
      }
    }
  }

  long getSleepTime(long lastActive) {
    long sleep = 0;
    // the delay grows with the time the context has been inactive,
    // capped at the last configured delay
    if (TRIGGER_DELAYS_INCREMENT_INTERVAL > 0 && TRIGGER_DELAYS.length > 0 && lastActive > 0) {
      long inactive = System.currentTimeMillis() - lastActive;
      // With interval 60000 and 150000 ms inactive, the index is 2, giving 2000 ms by default; any
      // index past the end uses the last delay.
      int delayIndex = (int) (inactive / TRIGGER_DELAYS_INCREMENT_INTERVAL);
      if (delayIndex >= TRIGGER_DELAYS.length) {
        delayIndex = TRIGGER_DELAYS.length - 1;
      }
      long delay = TRIGGER_DELAYS[delayIndex];
      sleep = delay;
    }
    return sleep;
  }

  
}
