package com.wm.app.b2b.server.jms.consumer;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.transaction.Transaction;

/**
 * This class is run by the ControlledConsumerThreadPool (or directly by the polling
 * thread) when the ConcurrentConsumer finds messages.  The PooledConsumerContext
 * is passed into this ExecutionTask and returned to the pool when processing completes.
 */
class ConcurrentExecutionTask extends ExecutionTask implements Runnable{
  private final PooledConsumerContext _pooledConsumerContext;
  protected ControlledConsumerThreadPool _threadPool;
  private Transaction _xaTransaction;
  private boolean _synchronousInvoke =false;

  /**
   * Set to false for good once the client library lacks hasMessagesCached(), so the probe is not
   * tried again.
   */
  private static boolean _hasCachingFix = true;

  /**
   * When false, transacted contexts are returned with a refresh instead of being reused as they
   * are.
   */
  private static final boolean REUSE_TX_SESSION = Config.getBooleanProperty(true, "watt.server.jms.trigger.reuseJmsTxSession");

  /*******************************************************************
   * Constructor for non-XA messages.
   */
  public ConcurrentExecutionTask(ConnectionAlias alias, Message[] messages, JMSTrigger trigger, int destinationIndex, PooledConsumerContext pooledConsumerContext, ControlledConsumerThreadPool threadPool, MessagingLogger messagingLogger) {
    super(alias, messages, trigger, destinationIndex, pooledConsumerContext.getConsumerContext().getSession(), messagingLogger);
    _pooledConsumerContext = pooledConsumerContext;
    _threadPool = threadPool; 
  }

    /*******************************************************************
   * Constructor for XA messages.  The XA transaction is registered with the
   * executing thread when the task runs asynchronously.
   */
  public ConcurrentExecutionTask(ConnectionAlias alias, Message[] message, JMSTrigger trigger, int destinationIndex, PooledConsumerContext pooledConsumerContext, ControlledConsumerThreadPool threadPool, Transaction xaTransaction, MessagingLogger messagingLogger) {
    this(alias, message, trigger, destinationIndex, pooledConsumerContext, threadPool, messagingLogger);
    _xaTransaction = xaTransaction;
  }


  /**
   * run
   *
   * Processes messages in a _messages array.
   */
  public void run() {

    //Rename the thread with the trigger name
    if(!_synchronousInvoke){
      // Renamed only on pool threads; inline runs keep the polling thread's name.
      Thread.currentThread().setName(Thread.currentThread().getName()+" - Trigger Execution Task - " + _trigger.getName());
    }

    /**
     * With XA transactions & trigger message delivery, the message will be associated to a controlled thread
     * that may be or may not be the same thread / thread pool used to poll for messages.  Because of this, the
     * special case requires we register the association of our transaction to our current thread.
     */
    if(_xaTransaction != null && !_synchronousInvoke){
      // Asynchronous XA runs on a different thread than the one that started the transaction, so
      // this thread is registered first; inline runs are already on the right thread.
      try {
        WmTransactionManager tm = (WmTransactionManager)_isArtBridge.getARTTransactionManager();
        tm.registerThread(Thread.currentThread(), _xaTransaction);
      } catch (Throwable t) {
        JournalLogger.logError(999, 134, t);
      }
    }


    // loop through all the messages
    try {
      // Cleanup below runs even if processing throws.
      processMessages(_messages);
    } finally {
      // return the thread to the controlled thread pool
      if(_threadPool != null  && !_synchronousInvoke){
        try{
          // Only pool-run tasks free a pool slot; an inline run took none.
          _threadPool.onComplete();
        }catch(Throwable t){
          JournalLogger.logError(999, 134, "ConcurrentExecutionTask#run unable to return thread: " + t);
        }
      }

      //notify polling thread that the sessions are free and can be reused for polling purposes
      if (_alias.isTransacted() && !REUSE_TX_SESSION) {
        // transacted session reuse is disabled: return and refresh the context
        _pooledConsumerContext.poolReturnAndRefresh(false);
      } else {
        // Stays false unless the horizontal scalability probe succeeds; any failure there counts
        // as "nothing cached".
        boolean hasCachedMsg= false;

        // NOTES: with JMS horizontal scalability enabled, ask the Nirvana MessageConsumer whether
        // it still has cached messages; this is passed to poolReturn to avoid destroying the
        // pooledConsumerContext while messages are cached.

        if (_alias.isHorizontalScalabilityEnabled() && _hasCachingFix) 
        try {
          // Only the consumer for destination 0 is probed.
          MessageConsumer mc = _pooledConsumerContext.getConsumerContext().getMessageConsumer(0);
          if (mc instanceof MessageConsumerImpl) {
            try {
              hasCachedMsg = ((MessageConsumerImpl)mc).hasMessagesCached();
            } catch(NoSuchMethodError nsme) {
              _hasCachingFix=false;
              JournalLogger.logWarning(998,134, "The method MessageConsumerImpl.hasMessagesCached() is not found."
                  +" For better performance, please install latest UM client fix.");
            } catch(Throwable t) {
            } 
          }
        } catch(Throwable t) {
        }
        // false tells poolReturn there was no receive error; the cached flag keeps a context with
        // buffered messages from being destroyed.
        _pooledConsumerContext.poolReturn(false, hasCachedMsg);
      }
    }
  }

  void setSynchronousInvoke(boolean synchronousInvoke){
    _synchronousInvoke =synchronousInvoke;
  }

}
