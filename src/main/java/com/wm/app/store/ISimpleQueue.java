package com.wm.app.store;

/**
 * A simple queue of messages: put at the end, got from the front and, for an at-least-once queue,
 * acknowledged or handed back.
 */
public interface ISimpleQueue extends ISimpleQueueConsumer, ISimpleQueueProducer {

    void close() throws TSException;
    ISimpleQueueConsumer createSimpleQueueConsumer() throws TSException;
    ISimpleQueueProducer createSimpleQueueProducer() throws TSException;
    String getId();
    boolean isAtLeastOnce() throws TSException;
    boolean isAtMostOnce() throws TSException;
    boolean isClosed() throws TSException;
    boolean isEmpty() throws TSException;
    void registerNotify(INotifyListener listener) throws TSException;
    int size() throws TSException;
}
