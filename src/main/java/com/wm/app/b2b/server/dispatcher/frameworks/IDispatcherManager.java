package com.wm.app.b2b.server.dispatcher.frameworks;

import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.TransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IDispatcherMessageCoder;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.util.sync.LatchedSemaphore;

import java.util.Enumeration;

/**
 * One dispatcher framework: its outbound dispatcher, the publishers that send through the
 * transport, the transport factory, the message coder and the dispatchers of the triggers.
 */
public interface IDispatcherManager {

    /** The kind of framework, e.g. "DEFAULT" or "EXACTLY_ONCE". */
    String getType();

    IOutboundDispatcher getOutboundDispatcher();

    IAsyncPublisher getAsyncPublisher() throws CommException;

    /** The publisher of publish-on-success documents, or null when they go through the default one. */
    IAsyncPublisher getAsyncPosPublisher() throws CommException;

    TransportFactory getTransportFactory();

    BaseTransport getTransport(String id);

    IDispatcherMessageCoder getDispatcherMessageCoder();

    /** The latch posted when messages arrive, for persistent (true) or volatile (false) stores. */
    LatchedSemaphore getMessageArrivalLatch(boolean persistent);

    Enumeration getInboundDispatchers();

    Enumeration getTriggerOutputDispatchers();
}
