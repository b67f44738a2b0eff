package com.wm.app.b2b.server.dispatcher.frameworks.publisher;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/**
 * Sends outbound messages to the messaging server, keeping those that cannot be sent now in a
 * store (the client side queue) from which they are sent later.
 */
public interface IAsyncPublisher {

    void init() throws CommException;

    void start() throws CommException;

    void stop() throws CommException;

    /** Sends the message now; false if it could not be sent. */
    boolean publish(DispatcherMessage msg) throws CommException;

    /** Whether the store holds no message waiting to be sent. */
    boolean storeIsDrained() throws CommException;

    /** Keeps the message in the store to be sent later. */
    void persistOutboundMessage(String msgId, long seqno, DispatcherMessage msg) throws CommException;

    /** The number of messages waiting in the store. */
    int getMessageCount();
}
