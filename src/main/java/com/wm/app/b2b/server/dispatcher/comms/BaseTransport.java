package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;

/**
 * A connection of the dispatcher to a messaging server, made and kept by a TransportFactory:
 * it publishes messages and takes in the messages of its subscriptions.
 */
public abstract class BaseTransport {

    public abstract String getClientID();

    public abstract boolean isConnected();

    public abstract boolean publish(DispatcherMessage msg) throws TransportException, InvalidDocumentException;

    public abstract boolean publish(DispatcherMessage[] msgs) throws TransportException, InvalidDocumentException;

    /**
     * Takes up to maxNoOfEvents messages, first acknowledging those up to ackSequenceNo, waiting
     * up to waitMsecs for them.
     */
    public abstract DispatcherMessage[] getEvents(int maxNoOfEvents, long ackSequenceNo, int waitMsecs) throws CommException;

    public abstract void interruptGetEvents() throws TransportException;

    public abstract void acknowledge(long[] sequenceNos) throws TransportException;

    public abstract void negativeAcknowledge(long[] sequenceNos) throws TransportException;

    public abstract int getQueueLength() throws TransportException;

    public abstract long getLastPublishSequenceNumber() throws TransportException;

    public abstract void reconnect(TransportFactory tf, IData props) throws TransportException;

    public abstract void disconnect() throws TransportException;

    public abstract void destroy() throws TransportException;
}
