package com.wm.app.b2b.server.jms.consumer;

import com.pcbsys.nirvana.nJMS.MessageConsumerImpl;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * This class is used to run continuous JMS triggers for {@link PooledConsumerContext} if
 * one of the following is true:<br/>
 * <ul>
 * <li>It is using Horizontal Scaling. Enabled by connection alias configuration Horizontal Scalability Enabled="true"</li>
 * <li>Enabled via the Config property <i>watt.beta.jms.trigger.caching.enableContinuousConsumer</i>. Disabled/false by default</li>
 * </ul>
 *
 */
class ContinuousExecutionTask extends ExecutionTask implements Runnable {

    /** If enabled, thread continues to process messages for this {@link PooledConsumerContext}
     * It uses the <i>watt.server.jms.trigger.caching.pollingInterval</i>(default 3000ms) and <i>watt.beta.jms.trigger.caching.enableContinuousConsumer</i> */
    static final boolean ENABLE_CONTINUOUS_RUN = Config.getBooleanProperty(false, "watt.beta.jms.trigger.caching.enableContinuousConsumer");

    /** Receive timeout in milliseconds when polling for the next message; never less than 100ms. */
    static final int POLLING_INTERVAL = Math.max(Config.getIntProperty(3000, "watt.server.jms.trigger.caching.pollingInterval"), 100);

    /**
     * Pool whose onComplete is called once when run ends; may be null, in which case nothing is
     * returned to it.
     */
    protected ControlledConsumerThreadPool _threadPool;
    private final PooledConsumerContext _pooledConsumerContext;
    /**
     * Cleared when the messaging client lacks the cache receive method, which ends the Horizontal
     * Scaling loop after its fallback poll.
     */
    private boolean _hasCachedMethod;
    /**
     * Running count of messages received after the first round, used only in trace and info log
     * parameters.
     */
    private int _nextMessageCount = 0;
    /** Number of outstanding Horizontal Scaling requests reported by the last cache retrieval */
    int _outstandingHsRequests;

    public ContinuousExecutionTask(ConnectionAlias alias, Message[] messages,
            JMSTrigger trigger, int destinationIndex,
            PooledConsumerContext pooledConsumerContext,
            ControlledConsumerThreadPool threadPool, MessagingLogger messagingLogger) {

        // The session comes from the pooled consumer context, so this task works on the same
        // session as the consumer it polls later.
        super(alias, messages, trigger, destinationIndex,
                pooledConsumerContext.getConsumerContext().getSession(), messagingLogger);
        _pooledConsumerContext = pooledConsumerContext;
        _threadPool = threadPool;
    }

    /**
     * Processes the initial messages, then continues with the same consumer for JMS triggers
     * using Horizontal Scalability, or when continuous running is enabled.
     */
    @Override
    public void run() {
        try {
            // process the first round of messages (if present)
            processMessages(_messages);

            // The first round is always processed; further polling happens only when one of the
            // two switches is set.
            if (_alias.isHorizontalScalabilityEnabled() || ENABLE_CONTINUOUS_RUN) {
                // the same consumer continues to be used
                MessageConsumer consumer = _pooledConsumerContext.getConsumerContext().
                        getMessageConsumer(_destinationIndex);
                processNext(consumer);
            }
        }
        finally {
            // Runs even if processing throws, so the pool slot and the consumer context are always
            // released.
            if (_threadPool != null) {
                try {
                    // return the thread to the pool
                    _threadPool.onComplete();

                }
                catch (Throwable t) {
                    // don't abort other processing if the pool counter goes awry
                    JournalLogger.logError(999, 134, "ContinuousExecutionTask#run unable to return thread to pool: " + t);
                }
            }

            // return the consumer context to the pool, noting whether HS requests are still outstanding
            _pooledConsumerContext.poolReturn(false, _outstandingHsRequests > 0);
        }
    }

    /**
     * Called by {@link #run()} to continue polling for messages while the trigger is running.
     * Uses {@link #receiveHsCachedMessages(MessageConsumerImpl)} when Horizontal Scalability is enabled,
     * otherwise {@link #receiveMessage(MessageConsumer)} for a single poll.
     *
     * @param consumer the MessageConsumer instance, which should be a MessageConsumerImpl instance
     */
    void processNext(MessageConsumer consumer) {
        // Assume the cache method exists until a NoSuchMethodError proves otherwise.
        _hasCachedMethod = true;
        boolean continueProcessing = true;

        // The loop also ends once the trigger stops or leaves state 0, checked before each
        // receive.
        while (continueProcessing && _trigger.isConsumerStarted() &&
                _trigger.getState() == 0) {
            List<Message> nextMessageList = null;
            try {

                // Horizontal Scaling keeps looping while the cache keeps yielding messages; the
                // plain path polls once.
                if (_alias.isHorizontalScalabilityEnabled()) {
                    // The cast throws ClassCastException for any other consumer class; this is not
                    // caught here.
                    nextMessageList = receiveHsCachedMessages((MessageConsumerImpl) consumer);
                    if (!_hasCachedMethod) {
                        // the cache method is unavailable; process what was received and stop
                        continueProcessing = false;
                    }

                }
                else {
                    if (_messagingLogger.isLoggable()) {
                        _messagingLogger.logTrace(472, _alias.getName(),
                                _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID()),
                                String.valueOf(POLLING_INTERVAL)});
                    }
                    // A single receive with a POLLING_INTERVAL timeout, e.g. waits up to 3000ms by
                    // default.
                    nextMessageList = receiveMessage(consumer);
                    // Exit loop after one poll
                    continueProcessing = false;
                }
            }
            catch(JMSException jmse) {
                JournalLogger.logError(998, 134, "JMS trigger " +
                        _trigger.getAliasName() + " failed continuous message retrieval: " + jmse);
                // Returning here skips any remaining work; run's finally block still returns the
                // consumer context.
                return;
            }

            // An empty or null result ends the loop, so one idle poll stops this continuous run.
            if (nextMessageList != null && nextMessageList.size() > 0) {
                processMessages(nextMessageList);
            }
            else {
                // Stop processing. No messages received
                break;
            }
        }
    }

    private List<Message> receiveMessage(MessageConsumer consumer) throws JMSException {
        // Returns null on timeout, which the caller treats as no more messages.
        Message message = consumer.receive(POLLING_INTERVAL);
        if (message == null) {
            if (_messagingLogger.isLoggable()) {
                _messagingLogger.logTrace(473, _alias.getName(),
                        _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID()), 
                        String.valueOf((long)POLLING_INTERVAL), String.valueOf(_nextMessageCount)});
            }
            return null;
        } else {
            // Logged at info level whether or not tracing is enabled; the count is incremented
            // before logging, so the first message shows 1.
            _messagingLogger.logInfoWithoutUUID(474, _alias.getName(),
                    message.getJMSDestination().toString(), message.getJMSMessageID(), 
                    _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID()), 
                    String.valueOf(++_nextMessageCount)});
        }
        
        List<Message> l = new ArrayList<Message>();
        l.add(message);
        return l;
    }

    /**
     * Fills a list from the client's local cache; _outstandingHsRequests is read in run's finally
     * to tell the pool whether requests are pending.
     */
    private List<Message> receiveHsCachedMessages(MessageConsumerImpl consumer) throws JMSException {
        List<Message> nextMessages = new ArrayList<Message>();

        // retrieve messages from the consumer's local cache, along with the number of outstanding requests
        _outstandingHsRequests = 0;
        if (_messagingLogger.isLoggable()) {
            _messagingLogger.logTrace(468, _alias.getName(),
                    _trigger.getName(), new String[]{String.valueOf(_pooledConsumerContext.getID())});
        }

        try {
            // Read before the cache receive, so the logged flag shows the state before messages
            // were taken.
            final boolean hasCached = consumer.hasMessagesCached();
            _outstandingHsRequests = consumer.receiveCacheReturnOutstandingRequests(nextMessages);
            // Zero or negative counts are logged as "none".
            final String outstandingReqStr = _outstandingHsRequests < 1 ? "none" : String.valueOf(_outstandingHsRequests);

            if (_messagingLogger.isLoggable()) {
                if (nextMessages == null || nextMessages.isEmpty()) {
                    _messagingLogger.logTrace(471, _alias.getName(), _trigger.getName(),
                            new String[]{String.valueOf(_pooledConsumerContext.getID()),
                            String.valueOf(_nextMessageCount), outstandingReqStr,
                                String.valueOf(hasCached)});
                }
                else {
                    _messagingLogger.logInfo(469, _alias.getName(), _trigger.getName(),
                            new String[]{String.valueOf(nextMessages.size()), String.valueOf(_pooledConsumerContext.getID()), 
                            outstandingReqStr});
                // Per-message logging happens only when tracing is loggable, so _nextMessageCount
                // advances only then on this path.
                for (int i = 0; i < nextMessages.size(); i++) {
                    Message message = nextMessages.get(i);
                    _nextMessageCount++;
                        _messagingLogger.logInfoWithoutUUID(470,
                                _alias.getName(), message.getJMSDestination().toString(),
                                message.getJMSMessageID(), _trigger.getName(),
                                new String[]{String.valueOf(i), String.valueOf(_pooledConsumerContext.getID())});
                }
                }
            }
        } catch (NoSuchMethodError umFixNotInstalled) {
            // receiveCache wasn't implemented yet, try to fallback
            _hasCachedMethod = false;
            // Falls back to a single timed receive only if the cache call delivered nothing before
            // failing.
            if (nextMessages == null || nextMessages.size() < 1) {
                nextMessages = receiveMessage(consumer);
            }
        }

        return nextMessages;
    }

    /**
     * Hands the list to the array overload, which honours the trigger's batch size.
     */
    private void processMessages(List<Message> messageList) {
        if (messageList == null) {
            return;
        }
        // pass the whole list on, so the batch size is applied
        processMessages(messageList.toArray(new Message[messageList.size()]));
    }

    @Override
    public void processMessages(Message[] messages) {
        if (messages == null) {
            return;
        }
        // Batching processes the whole array at once
        if (_trigger.getBatchSize() > 1) {
            // Batch size above 1 hands the whole array over in one call; otherwise each message is
            // processed alone.
            super.processMessages(messages);
        }
        else {
            // process each message on its own
            for (Message m : messages) {
                super.processMessages(new Message[] {m});
            }
        }
    }
}
