package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * 
 * Implementation of a <code>Consumer</code> that consumes messages asynchronously.
 * 
 */
class AsynchronousConsumer extends Consumer { 

    // tracks whether a message handed over by the listener is currently being processed
    private boolean _isProcessing = false;

    private ConsumerContext _consumerContext; 

    private MessageConsumer[] _messageConsumers;

    /**
     * With a SynchronousQueue nothing is buffered, so the listener thread waits until
     * receiveMessages() takes the message, and at most one message is in flight at a time.
     */
    private BlockingQueue<Message> _queue = new SynchronousQueue<Message>();

    protected AsynchronousConsumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool, ConsumerContextFactory contextFactory)
    throws JMSSubsystemException, ResourceUnavailableException 
    {
        super(alias, trigger, threadPool, contextFactory);
        //create a consumer context (contains connection, session, and messageConsumers)
        _consumerContext = _contextFactory.createConsumerContext(); 
        _messageConsumers = _consumerContext.getMessageConsumers();

        // asynchronous consumers don't support joins
        if (_messageConsumers.length > 1) {
            throw new JMSSubsystemException("IS-JMS AsynchronousConsumer does not support joins");
        }

        try {
            // register a listener 
            _messageConsumers[0].setMessageListener(new Listener());
        } catch (JMSException jmse) {
            throw new JMSSubsystemException(jmse);
        }

    }


    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.jms.consumer.Consumer#hasOutstandingTransactions()
     */
    protected boolean hasOutstandingTransactions() {
        //asynchronous consumers never report outstanding transactions
        return false;
    }

    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.jms.consumer.Consumer#receiveMessages()
     */
    //Drive message extraction and execution from listener when running as an asynchronous consumer
    protected void receiveMessages() throws Exception {
        
        // The 100 ms poll returns null when nothing was handed over, so the caller's loop keeps
        // running and can notice state changes.
        Message msg = _queue.poll(100, TimeUnit.MILLISECONDS);
        if (msg == null)
            return;
        
        try{

            // set state to indicate that this consumer is currently processing
            _isProcessing = true;
            
            Message[] messages = {msg};
            ExecutionTask task = new ExecutionTask(_alias, messages, _trigger, 
                    0, _consumerContext.getSession(), _messagingLogger);
            task.processMessages(messages);
            
        }
        catch (Throwable exc) {
            // only rethrow while the consumer is still active (state 0)
            if (_state == 0) {
                throw new Exception(exc);
            }
        } finally {
            // Cleanup runs only if processing began, so a failure before the flag was set skips
            // it.
            if(_isProcessing) {
                // Set state to indicate that this consumer is not processing.
                _isProcessing = false;
                // Thread cleanup is skipped after a kill and on threads that are not
                // ServerThreads, since the cast would fail there.
                if (!LifecycleManager.getLifecycleHandler().isKilled() && Thread.currentThread() instanceof ServerThread) {
                    ServerThread serverThread = (ServerThread) Thread.currentThread();
                    serverThread.cleanup();
                }
            }
        }
    }

    /**
     * Returns the number of threads in use by this consumer 
     */ 
    protected int getCurrentThreadCount() {
        // Since an AsynchronousConsumer only consumes using a single thread -- return 1 if actively processing a message
        if (_isProcessing) {
            return 1; 
        }
        
        // else return 0 to indicate no threads are in use
        return 0;
    }
      
    /**
     * No throttling call backs are required for Asynchronous Consumers
     */
    protected void notifyThrottleChange() {
    }  
    
    /**
     * No explicit destruction required for Asynchronous Consumers
     */
    protected void destroyIfInactive() {
    }     

    /**
     * Hands each message over to receiveMessages() through the queue;
     * onMessage(..) blocks until the message is taken or the consumer is no longer active.
     */
    class Listener implements MessageListener {
        public void onMessage(Message msg) {
            boolean isQueued = false; 
            // Each 100 ms offer timeout rechecks _state, so a stopped consumer's listener returns
            // without the message being queued.
            while (!isQueued) {
                if (_state != 0) {
                    return;
                }
                try {
                    isQueued = _queue.offer(msg, 100, TimeUnit.MILLISECONDS);                
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }


    /* (non-Javadoc)
     * @see com.wm.app.b2b.server.jms.consumer.Consumer#destroy()
     */
    protected void destroy() {
        _consumerContext.destroy();
        // Clearing after destroying the context drops anything still waiting in the queue.
        _queue.clear();
    }

}
