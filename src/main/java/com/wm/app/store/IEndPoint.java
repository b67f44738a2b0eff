/*
 * Declares an endpoint that creates and looks up consumers and producers by id, holds a store for
 * rejected messages, and starts, quiesces or closes them together.
 */
package com.wm.app.store;

/**
 * An endpoint of the transient store: it holds producers and consumers, and a store for the
 * messages that they reject.
 */
public interface IEndPoint {

    String getId();

    ITSFactory getFactory();

    IMessageListener getDefaultConsumerListener();
    void setDefaultMsgHistLifetime(long life) throws TSException;
    IMessageStore getRejectMsgStore();
    /**
     * As with IConsumer's stores, creation takes either a transacted flag or a byte acknowledge
     * mode.
     */
    IConsumer createConsumer(String id, boolean transacted) throws TSException;
    IConsumer createConsumer(String id, byte ackmode) throws TSException;
    boolean consumerExists(String id) throws TSException;
    IConsumer getConsumer(String id) throws TSException;
    IConsumer[] getConsumers() throws TSException;
    IProducer createProducer(String id, boolean transacted) throws TSException;
    IProducer createProducer(String id, byte ackmode) throws TSException;
    boolean producerExists(String id) throws TSException;
    IProducer getProducer(String id) throws TSException;
    IProducer[] getProducers() throws TSException;
    void startAll() throws TSException;
    void quiesce() throws TSException;
    boolean isEmpty() throws TSException;
    void close() throws TSException;
}
