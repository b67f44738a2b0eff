package com.wm.app.b2b.server.jms.consumer;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * Continuously consumes messages by polling for one or more messages at a
 * time and handing the received messages to the thread pool for processing.
 */
class ContinuousConsumer extends Consumer {

    /**
     * Poll for new messages for this many milliseconds every pass
     */
    static final int POLLING_INTERVAL = Math.max(Config.getIntProperty(
        3000, "watt.server.jms.trigger.caching.pollingInterval"), 100);

    /**
     * A session pool containing session wrappers for this consumer.
     */
    ConsumerContextPool _sessionPool;

    /**
     * If there are multiple triggers per connection, this index will mark which trigger this consumer
     * is associated with
     */
    int _consumerIndex;

    /**
     * Instantiate a ContinuousConsumer.
     * 
     * @param alias a JMS connection alias
     * @param trigger a JMS trigger
     * @param contextFactory a consumer session context factory
     * @param consumerIndex index of trigger for connections with multiple triggers
     * @exception JMSSubsystemException if an error occurs
     */
    protected ContinuousConsumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool,
                                 ConsumerContextFactory contextFactory, int consumerIndex)
                                                                    throws JMSSubsystemException {
        // The pool starts at 1 and its maximum is the throttled thread count for this trigger
        // index. notifyThrottleChange later adjusts that maximum.
        super(alias, trigger, threadPool, contextFactory);
        _consumerIndex = consumerIndex;

        _sessionPool = new ConsumerContextPool(1, _trigger.getTotalThrottledThreads(consumerIndex), this);
    }

    /**
     * Listen for messages and send to the associated target JMSTrigger for
     * processing.
     * 
     * @exception Exception if an error occurs
     */
    protected void receiveMessages() throws Exception {

        boolean msgFound = false;
        boolean resourceReturned = false;

        // Each pass holds one pooled context. Unless it is returned below, the execution task owns
        // it and must return it to the pool.
        PooledConsumerContext pooledConsumerContext = _sessionPool.allocate();
        if (pooledConsumerContext == null) {
            JournalLogger.logDebugPlus(5, 998, 134, "ConcurrentConsumer#receiveMessages: pooledConsumerContext = null.");
            throw new ConsumerContextException("Could not allocate PooledConsumerContext");
        }

        ConsumerContext consumerContext = pooledConsumerContext.getConsumerContext();

        int destinationIndex;
        MessageConsumer consumer;
        try {
            // getNextIndex rotates across the trigger's destinations, so successive passes poll
            // them in turn.
            destinationIndex = consumerContext.getNextIndex();
            // this is for multiple destination triggers - 
            // the rotating index of destinations - basically a round robin
            consumer = pooledConsumerContext.getConsumerContext().getMessageConsumer(destinationIndex);
        } catch (Exception e) {
            // The context allocated above is returned on this path before the error is raised.
            pooledConsumerContext.poolReturn(true);
            JournalLogger.logDebugPlus(5, 998, 134, "ContinuousConsumer#receiveMessages: " + e);
            throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR,
                    new String[]{(_trigger.getName()), "Error retrieving continuous consumer"});
        }

        if (!isSuspended()) {
            if (_messagingLogger.isLoggable()) {
                _messagingLogger.logTrace(460, _alias.getName(), _trigger.getName(), new String[]{
                    String.valueOf(pooledConsumerContext.getID()), String.valueOf(_sessionPool.available()),
                    String.valueOf(POLLING_INTERVAL)});
            }

            try {

            	Message[] messages;

            	// Universal Messaging can receive several messages in one call
            	if (_alias.isNirvana() && (_trigger.getPrefetchSize() > 1 || _batchSize > 1)) {
            		messages = receiveCachedMessagesFromUM((MessageConsumerImpl)consumer,
            				Math.max(_trigger.getPrefetchSize(), _batchSize), pooledConsumerContext);
            	} else if (_batchSize > 1)
                    messages = receiveBatchOfMessages(consumer, pooledConsumerContext);
                else
                    messages = receiveSingleMessage(consumer, pooledConsumerContext);

                if (messages != null && messages.length > 0) {
                    msgFound = true;
                }

                /*
                 * call recover so the message(s) are redelivered if the
                 * redelivery action is session recover
                 */
                if (msgFound) {
                    // Messages received after a suspend are recovered when the redelivery failure
                    // action is 1, rather than handed to a task, so they can be delivered again.
                    if (isSuspended() && _trigger.getRedeliveryFailureAction() == 1) {
                        pooledConsumerContext.getConsumerContext().getSession().recover();

                        if (_messagingLogger.isLoggable()) {
                            _messagingLogger.logTrace(463, _alias.getName(), _trigger.getName(), new String[]{
                                String.valueOf(pooledConsumerContext.getID()), String.valueOf(messages.length)});
                        }
                        pooledConsumerContext.poolReturn(true);
                        resourceReturned = true;
                    } else {
                        /*
                         * run new runnable in thread pool, passing in the pooled
                         * context so the task can return it to the pool. Also
                         * keeps the thread name for association with the task.
                         */
                        ContinuousExecutionTask task = new ContinuousExecutionTask(_alias, messages, _trigger,
                                destinationIndex, pooledConsumerContext, _threadPool, _messagingLogger);
                        // The thread id is recorded on the context so the running task can be
                        // matched to it.
                        String threadID = _threadPool.runTarget(task);
                        pooledConsumerContext.setThreadID(threadID);
                    }
                }

            } catch (Throwable t) {
                // On any failure the context is returned right away, with true, and flagged so it
                // is not returned twice below.
                pooledConsumerContext.poolReturn(true);
                resourceReturned = true;

                /*
                 * Errors are only handled while the consumer is active;
                 * receive may fail while the consumer is being stopped.
                 */
                if (_state == 0) {
                    if (t instanceof javax.jms.IllegalStateException) {
                        // Handle this so consumers start trying to recreate session
                        handleIllegalStateException((javax.jms.IllegalStateException) t);
                    } else if (t instanceof OutOfMemoryError) {
                        handleOutOfMemoryError((OutOfMemoryError) t, pooledConsumerContext.getConsumerContext());
                    } else
                        throw new Exception(t);
                }
            }
        }

        // Once stopped, the context is returned here only if it was not returned yet and no
        // task was given it.
        if (_state != 0 && !resourceReturned && !msgFound) {
            /*
             * The consumer is no longer active; return the context to the
             * pool.
             */
            pooledConsumerContext.poolReturn(!msgFound);
            resourceReturned = true;
        }

        /*
         * No message was received and the context was not returned yet, so
         * return it here. Otherwise the execution task returns it.
         */
        if (!resourceReturned && !msgFound) {
            pooledConsumerContext.poolReturn(true);
        }

    }

    private Message[] receiveBatchOfMessages(MessageConsumer consumer, PooledConsumerContext pooledConsumerContext)
            throws JMSException {
        Message[] messages = null;
        // _isWaiting marks a context that is blocked in receive. The finally always clears it,
        // even when receive throws.
        _isWaiting = true;
        try {
            // Only the first receive waits the full polling interval. Later ones wait 1 ms, so a
            // batch holds whatever is already available, up to _batchSize, and stops at the first
            // gap.
            Message firstMsg = consumer.receive(POLLING_INTERVAL);
            if (firstMsg != null) {
                ArrayList<Message> tmpMsgList = new ArrayList<Message>();
                tmpMsgList.add(firstMsg);
                if (_messagingLogger.isLoggable()) {
                    _messagingLogger.logInfoWithoutUUID(466, _alias.getName(), firstMsg.getJMSDestination()
                        .toString(), firstMsg.getJMSMessageID(), _trigger.getName(), new String[]{String
                        .valueOf(pooledConsumerContext.getID())});
                }
                for (int j = 0; j < _batchSize - 1; j++) {
                    Message batchMsg = consumer.receive(1);
                    if (batchMsg != null) {
                        tmpMsgList.add(batchMsg);
                        if (_messagingLogger.isLoggable())
                            _messagingLogger.logInfoWithoutUUID(467, _alias.getName(),
                                batchMsg.getJMSDestination().toString(), batchMsg.getJMSMessageID(),
                                _trigger.getName(), new String[]{String.valueOf(pooledConsumerContext.getID())});
                    } else {
                        break;
                    }
                }
                messages = new Message[tmpMsgList.size()];
                tmpMsgList.toArray(messages);
            }
        } finally {
            _isWaiting = false;
        }
        return messages;

    }

    private
    Message[] receiveSingleMessage(MessageConsumer consumer, PooledConsumerContext pooledConsumerContext)
            throws JMSException {
        Message msg;
        _isWaiting = true;
        try {
            msg = consumer.receive(POLLING_INTERVAL);
        } finally {
            _isWaiting = false;
        }

        if (msg != null) {
            if (_messagingLogger.isLoggable()) {
                _messagingLogger.logInfoWithoutUUID(
                    462, //continuousConsumer_receive_msg
                    _alias.getName(),
                    msg.getJMSDestination().toString(), msg.getJMSMessageID(), _trigger.getName(),
                    new String[]{String.valueOf(pooledConsumerContext.getID())});
            }
            // Returns null rather than an empty array when nothing arrives. The caller treats both
            // as no message.
            return new Message[]{ msg };
        } else if (_messagingLogger.isLoggable()) {
            _messagingLogger.logTrace(461, _alias.getName(), _trigger.getName(), new String[]{
                String.valueOf(pooledConsumerContext.getID()), String.valueOf(_sessionPool.available()),
                String.valueOf(POLLING_INTERVAL)});
        }
        return null;
    }
    
    private Message[] receiveCachedMessagesFromUM(MessageConsumerImpl consumer, int cnt, PooledConsumerContext pooledConsumerContext)
            throws JMSException {
        Message[] messages = null;
        _isWaiting = true;
        try {
        	// If the client library lacks receiveMessages, the NoSuchMethodError below falls back
        	// to receiving one message.
        	List<Message> tmpMsgList = consumer.receiveMessages(POLLING_INTERVAL, cnt);
        	if (tmpMsgList != null && tmpMsgList.size() > 0) {
        		messages = new Message[tmpMsgList.size()];
                messages = tmpMsgList.toArray(messages);
                if (_messagingLogger.isLoggable()) {
                    _messagingLogger.logInfo(464, _alias.getName(), _trigger.getName(), 
                    		new String[]{String.valueOf(pooledConsumerContext.getID()) ,String.valueOf(messages.length)});
                    for (int i = 0; i < messages.length; i++) {
                    	Message msg = messages[i];
                        _messagingLogger.logTraceWithoutUUID(465, _alias.getName(), 
                                msg.getJMSDestination().toString(),
                                msg.getJMSMessageID(), _trigger.getName(),
                                new String[]{String.valueOf(i), String.valueOf(pooledConsumerContext.getID())});
                    }
                }
        	} else {
        		if (_messagingLogger.isLoggable()) {
                    _messagingLogger.logTrace(461, _alias.getName(), _trigger.getName(),
                        new String[]{String.valueOf(pooledConsumerContext.getID()),
                        String.valueOf(_sessionPool.available()), String.valueOf(POLLING_INTERVAL)});
                }
        	}
        } catch (NoSuchMethodError ex) {
        	// the client library has no receiveMessages - 
        	// fall back to pulling a single message at a time.
        	return receiveSingleMessage(consumer, pooledConsumerContext);
        	
        } finally {
            _isWaiting = false;
        }
        return messages;
    }
    
    

    /**
     * This is called when the throttle property is modified in the trigger.
     * Adjusts the maximum size of the session pool.
     */
    protected void notifyThrottleChange() {
        if (_state == 0) {
            int throttledMax = _trigger.getTotalThrottledThreads(_consumerIndex);
            _sessionPool.setMaxSize(throttledMax);
            JournalLogger.logDebugPlus(1, 50, 134, new Object[]{_trigger.getName(), _sessionPool.getMaxSize(),
                throttledMax});
        }
    }

    protected int getCurrentThreadCount() {
        if (_sessionPool == null)
            return -1;
        else {
            int used = _sessionPool.usedCount();
            // A context blocked in receive is counted as used but is not running a task, so it is
            // left out. For example, 3 used with one waiting reports 2.
            if (used > 0 && _isWaiting) {
                return used - 1;
            } else {
                return used;
            }
        }
    }

    /**
     * Always reports no outstanding transactions.
     */
    protected boolean hasOutstandingTransactions() {
        // Always reports no outstanding transactions.
        return false;
    }

    /*
     * Destroy the consumer if no pooled context is in use.
     */
    protected synchronized void destroyIfInactive() {
        // Destroys only when no context is checked out, so running tasks keep their sessions.
        if (_sessionPool != null && _sessionPool.usedCount() < 1) {
            destroy();
        }
    }

    /**
     * Destroys the consumer.
     */
    protected synchronized void destroy() {
        if (_sessionPool != null) {
            _sessionPool.destroy();
            _sessionPool = null;
        }
    }

    /**
     * Waits up to 10 x 500 ms (5 s) for in-use sessions to finish, then releases all pooled
     * sessions so new ones are created. If they never drain, or the consumer stops first, nothing
     * is released.
     */
    private void handleIllegalStateException(javax.jms.IllegalStateException ise) {
        JournalLogger.logWarning(39, 134, _trigger.getAliasName(), ise);
        int waitForSessions = 10;

        JournalLogger.logDebugPlus(5, 998, 134, "Bad session detected. Waiting for inuse sessions to complete.");

        while (_state == 0 && waitForSessions-- > 0) {
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {
            }

            if (_sessionPool.usedCount() == 0) {
                JournalLogger.logInfo(998, 134, "Session Pool being destroyed and recreated due to bad session(s).");
                _sessionPool.releaseAll();
                break;
            }
        }
    }

}
