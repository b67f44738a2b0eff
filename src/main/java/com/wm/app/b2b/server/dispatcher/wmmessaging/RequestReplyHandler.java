package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAlreadySubscribedException;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventListener;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingCoderException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for all Request/Reply handling for a connection alias.
 */
public class RequestReplyHandler {

    // The alias to which this object belongs.
    private UMConnectionAlias _alias;
    // The lock used to synchronize starting and stopping the listener. 
    private final Object _messageListenerStartStopLock = new Object();
    // The channel used for request/reply communications.
    private nChannel _channel = null;
    // The map of request response exchanges, keyed by tag.
    private ConcurrentHashMap<String, BlockingQueue<nConsumeEvent>> _map;
    // The listener.
    private RequestReplyListener _listener;
    // Our MessagingLogger.
    MessagingLogger _messagingLogger;
    // The request/reply channel name with :: replaced by /
    private String _loggableChannelName = null;

    /**
     * Constructor
     */
    public RequestReplyHandler(UMConnectionAlias alias) throws MessagingSubsystemException {
        // Every handler is bound to exactly one alias. Its channel name, client and logging all
        // come from that alias.
        if (alias == null) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "RequestReplyHandler: alias");
        }
        _alias = alias;
        // The map is concurrent because request threads add and remove entries while the listener
        // thread looks them up.
        _map = new ConcurrentHashMap<String, BlockingQueue<nConsumeEvent>>();
        _listener = new RequestReplyListener(_alias);
    }

    /**
     * Starts the RequestReplyHandler. 
     * @exception MessagingSubsystemException  If the request reply channel cannot be
     * created or the listener cannot be added to it.
     */    public void startListener() throws MessagingSubsystemException {
        JournalLogger.logDebugPlus(2, 80, 153, _alias.getName());
        // Create the request/reply channel.
        init();

        // Set up the logger.
        _messagingLogger = new MessagingLogger(_alias, MessagingLogger.Type.MSG_PRODUCER);
        // Only the logged asset name uses "/". The real channel name, with "::", is still used for
        // all lookups.
        _loggableChannelName = _alias.getRequestReplyChannelName().replaceAll("::", "/");
        _messagingLogger.setAsset(_loggableChannelName);

        // Add the listener to the channel.
        synchronized (_messageListenerStartStopLock) {
            try {
                // Starting and stopping share one lock, so a subscribe cannot interleave with a
                // removal.
                _channel.addSubscriber(_listener);
            } catch (nChannelAlreadySubscribedException e1) {
                // Already subscribed. Look up the channel again and retry.
                _channel = _alias.lookupChannel(_alias.getRequestReplyChannelName());
                try {
                    _channel.addSubscriber(_listener);
                } catch (nBaseClientException e) {
                    MessagingSubsystemException mse = new MessagingSubsystemException(MessagingBundle.REQ_REP_CANNOT_START_LISTENER, new String[] {_alias.getRequestReplyChannelName(), e.toString()});
                    Server.logError(mse);
                    throw mse;
                }
            } catch (nBaseClientException e) {
                MessagingSubsystemException mse = new MessagingSubsystemException(MessagingBundle.REQ_REP_CANNOT_START_LISTENER, new String[] {_alias.getRequestReplyChannelName(), e.toString()});
                Server.logError(mse);
                throw mse;
            }
        } // synchronized
    }

    /**
     * Stops the RequestReplyHandler.
     */
    public void stopListener() {
        JournalLogger.logDebugPlus(2, 81, 153, _alias.getName());
        // Remove the listener from the channel.
        synchronized (_messageListenerStartStopLock) {
            // Stays null if startListener was never called, or if channel creation failed; in that
            // case there is nothing to remove.
            if (_channel != null) {
                try {
                    _channel.removeSubscriber(_listener);
                } catch (nBaseClientException e) {
                    MessagingSubsystemException mse = new MessagingSubsystemException(MessagingBundle.REQ_REP_CANNOT_STOP_LISTENER, new String[] {_alias.getRequestReplyChannelName(), e.toString()});
                    // When the alias is already disconnected, a failure to unsubscribe is
                    // expected. It is logged only at debug level.
                    if (_alias.isConnected()) {
                        Server.logError(mse);
                        JournalLogger.logError(998, 153, mse.toString());
                    } else {
                        JournalLogger.logDebugPlus(4, 998, 153, mse.toString());
                    }
                } catch (Throwable t) {
                    Server.logError(t);
                }
            }
        } // synchronized    
    }

    /**
     * Initialize the handler.
     */
    private void init() throws MessagingSubsystemException {
        try {
            // Any creation failure is rethrown with the channel name, so the caller can tell which
            // channel failed.
            _channel = createChannel(_alias.getRequestReplyChannelName());
        } catch (MessagingSubsystemException e) {
            throw new MessagingSubsystemException(MessagingBundle.REQ_REP_CANNOT_CREATE_CHANNEL, new String[] {_alias.getRequestReplyChannelName(), e.toString()});
        }
    }

    /**
     * Creates a Request Reply Exchange, a queue on which the reply can
     * be delivered.
     */
    public RequestReplyExchange createRequestReplyExchange(String tag, long wait) throws MessagingSubsystemException {
        return new RequestReplyExchange(tag, wait);
    }

    /**
     * Request/Reply Exchange
     */
    public class RequestReplyExchange {
        /**
         * Capacity 1: only the first reply for a tag is kept. Any later offer for the same tag
         * fails and is dropped.
         */
        ArrayBlockingQueue<nConsumeEvent> _replyQueue;
        String _tag;
        long _startTime = 0, _wait;
        RequestReplyExchange(String tag, long wait) throws MessagingSubsystemException {
            if (tag == null) {
                throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "RequestReplyExchange: tag");
            }
            _tag = tag;
            // Negative waits become 1 ms and zero becomes Long.MAX_VALUE, which in practice means
            // no limit. Positive values are kept as given.
            if (wait < 0) {
                _wait = 1;
            } else {
                if (wait == 0) {
                    _wait = Long.MAX_VALUE;
                } else {
                    _wait = wait;
                }
            }
            // We create a single element ArrayBlockingQueue
            _replyQueue = new ArrayBlockingQueue<nConsumeEvent>(1);
            // Put it into the Map...
            _map.put(tag, _replyQueue);
        }

        public void startTimer() {
            // Zero means "not started". waitForReply then uses the full wait, as the synchronous
            // calls do.
            _startTime = System.currentTimeMillis();
        }

        public IData waitForReply() {
            long timeout;
            if (_startTime == 0) {
                timeout = _wait;
            } else {
                long now = System.currentTimeMillis();
                // The remaining time is the wait minus the time since startTimer. For example, a
                // wait of 10000 ms started 4000 ms ago gives 6000.
                timeout = _wait - (now - _startTime);
            }
            if (timeout < 0) {
                // If the budget is already used up, the reply is still polled once for 1 ms, so a
                // reply that has already arrived is returned.
                timeout = 1;
            }

            nConsumeEvent event = null;
            IData data = null;
            try {
                if (_messagingLogger.isLoggable()) {
                    _messagingLogger.logInfo(24, null, _alias.getName(),
                            _loggableChannelName,
                            new String[] {_tag, String.valueOf(timeout)});
                }

                event = _replyQueue.poll(timeout, TimeUnit.MILLISECONDS);

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // The exchange is unregistered whatever the outcome. Replies arriving after a
                // timeout or interrupt find no queue and are discarded.
                _map.remove(_tag);
                _replyQueue = null;
            }
            if (event != null) {
                // We got a reply. Decode it.
                DefaultMessageCoder mc = new DefaultMessageCoder();
                try {
                    // A reply that cannot be decoded is logged, and the method returns null just
                    // as for a timeout.
                    data = mc.decodeToIData(event);
                } catch (MessagingCoderException e) {
                    Server.logError(e);
                }
            } else {
                // Timeout! We return null.
                if (_messagingLogger.isLoggable()) {
                    _messagingLogger.logInfo(25, "", _alias.getName(),
                            _loggableChannelName,
                            new String[] {_tag, "TIMEOUT"});
                }
            }
            return data;
        }

        public void close() {
            // Remove the exchange so no more replies are queued for it.
            _map.remove(_tag);
        }
    }

    /**
     * Entry point when the listener receives a reply.
     */
    public void receiveReply(String key, nConsumeEvent message) {
        // Events without a tag cannot be matched to an exchange and are ignored.
        if (key == null) {
            return;
        }
        BlockingQueue<nConsumeEvent> messageExchange = _map.get(key);
        // The exchange may already have been removed by another thread,
        // e.g. after a timeout; the reply is then dropped.
        if (messageExchange != null) {
            // offer never blocks the listener thread. If the single slot is already full, the
            // extra reply is discarded.
            messageExchange.offer(message);
        }
    }

    /**
     * Creates the request/reply channel.
     */
    protected nChannel createChannel(String channelName) throws MessagingSubsystemException {
        // Channel creation is delegated to the alias with 0 as its numeric argument; the channel
        // is then looked up by name to get a usable handle.
        _alias.createChannel(channelName, 0L);
        return _alias.lookupChannel(channelName);
    }

    /**
     * The listener on the request/reply channel. It routes every incoming reply to the waiting
     * exchange by its "tag" property.
     */
    public class RequestReplyListener implements nEventListener {
        // The alias used to connect to the Universal Messaging
        // server
        UMConnectionAlias _alias;

        /**
         * Constructor
         * @param alias The alias that is used to connect to the Universal Messaging 
         * server.
         */
        public RequestReplyListener(UMConnectionAlias alias) {
            _alias = alias;
        }

        public void go(nConsumeEvent event) {
            try {
                // The "tag" property carries the same value that the facade sent with the request.
                String tag = event.getProperties().getString("tag");
                if (_messagingLogger.isLoggable()) {
                    _messagingLogger.logDebug(26, event.getEventTag(), _alias.getName(),
                            _loggableChannelName,
                            new String[] {tag});
                }

                if (tag != null) {
                    receiveReply(tag, event);
                }
            } finally {
                try {
                    // Every event is acknowledged, including untagged, unmatched or late ones.
                    // Otherwise unacknowledged replies would stay pending on the channel.
                    event.ack();
                } catch (Exception e) {
                    Server.logError(e);
                }
            }
        }
    }
}
