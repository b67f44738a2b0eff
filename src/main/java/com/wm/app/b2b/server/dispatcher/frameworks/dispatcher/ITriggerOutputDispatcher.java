package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.store.IMessageStore;

/**
 * Hands the messages of the trigger stores to the triggers' services and acknowledges them.
 */
public interface ITriggerOutputDispatcher {

    void init() throws CommException;

    void start();

    void stop() throws CommException;

    void shutdown() throws CommException;

    boolean isActive();

    /** Queues the acknowledgement of a processed message to its store. */
    void queueAckToMsgStore(DispatcherMessage msg, IMessageStore store);
}
