package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.TSException;
import com.wm.msg.Header;
import com.wm.util.sync.LatchedSemaphore;

/**
 * Base of the publishers that send outbound documents to the Broker through the default
 * transport and keep those that cannot be sent in a store (the client side queue), from which a
 * reader of the subclass sends them once the Broker is connected.
 */
public abstract class OutboundBrokerDocHandler implements IAsyncPublisher {

    protected final BrokerSensor _brokerSensor;
    protected final Object _msgStore;
    protected BrokerTransportFactory _btf;

    /** Posted when a document is put into the store. */
    protected final LatchedSemaphore _tsNotEmptyLatch = new LatchedSemaphore();

    /** Posted when the reader found the store empty. */
    protected final LatchedSemaphore _tsEmptyLatch = new LatchedSemaphore();

    protected OutboundBrokerDocHandler(BrokerSensor brokerSensor, Object msgStore) {
        _brokerSensor = brokerSensor;
        _msgStore = msgStore;
    }

    protected abstract void persist(String msgId, long seqId, Object msg) throws TSException;

    public abstract boolean storeIsEmpty() throws TSException;

    public abstract int getMessageCount();

    protected abstract Object[] getMessages(int num) throws TSException;

    protected abstract void nackMessage(String[] msgIds) throws TSException;

    protected abstract void ackMessage(String[] msgIds) throws TSException;

    /** Stops the reader for good (server shutdown). */
    public abstract void shutdown();

    /** Called when memory ran out while reading the store: read fewer documents at once. */
    abstract void handleOutOfMemory();

    /** Back to normal reading once memory is available again. */
    abstract void resetOutOfMemoryState();

    public void init() throws CommException {
        _btf = (BrokerTransportFactory) CommsFactory.getFactory(BrokerTransportFactory.FACTORY_TYPE);
    }

    public boolean storeIsDrained() throws CommException {
        try {
            return storeIsEmpty();
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
    }

    public void persistOutboundMessage(String msgId, long seqno, DispatcherMessage msg) throws CommException {
        try {
            persist(msgId, seqno, msg);
        } catch (TSException e) {
            throw new PersistenceException(e);
        }
        _tsNotEmptyLatch.semPost();
    }

    public boolean publish(DispatcherMessage msg) throws CommException {
        return publish(new DispatcherMessage[] { msg });
    }

    /** Sends the documents through the default transport; false if they could not be sent. */
    public boolean publish(DispatcherMessage[] msgs) throws CommException {
        BrokerTransport transport = _btf == null ? null : _btf.getDefaultTransport();
        if (transport == null || !transport.isConnected()) {
            throw new EndpointUnavailableException(DispatchExceptionBundle.class, DispatchExceptionBundle.BROKER_NOT_CONNECTED_GENERAL,
                    "", msgs.length == 0 ? "" : msgs[0].getType());
        }
        return msgs.length == 1 ? transport.publish(msgs[0]) : transport.publish(msgs);
    }

    /** Audits the documents as failed (status 4). */
    protected void auditLogDocument(DispatcherMessage[] msgs) {
        for (DispatcherMessage msg : msgs) {
            auditLogDocument(msg, 4);
        }
    }

    protected void auditLogDocument(DispatcherMessage msg, int status) {
        if (msg == null) {
            return;
        }
        Header dest = msg.getHeader("destId");
        PersistenceManager.auditLogDocument(msg, dest == null ? null : dest.getValue(), status);
    }
}
