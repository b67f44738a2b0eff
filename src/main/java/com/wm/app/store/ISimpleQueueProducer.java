package com.wm.app.store;

/**
 * Puts messages at the end of a simple queue.
 */
public interface ISimpleQueueProducer {

    void put(Object msg) throws TSException;

    void put(Object[] msgs) throws TSException;
}
