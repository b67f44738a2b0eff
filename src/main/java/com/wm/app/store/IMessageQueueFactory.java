package com.wm.app.store;

/**
 * Makes simple queues over a queue store.
 */
public interface IMessageQueueFactory {

    /**
     * Opens the queue of the name, making it first when it does not exist.
     *
     * @param size the most messages the queue holds; not above 0 for no limit
     * @param queueType the class of the queue implementation
     */
    ISimpleQueue create(String name, long size, Class queueType) throws TSException;
}
