package com.wm.app.store;

/**
 * Gets messages from a simple queue. get does not wait; getWait waits up to the time (ms) for a
 * message. With an at-least-once queue the messages got are acknowledged or handed back.
 */
public interface ISimpleQueueConsumer {

    Object get() throws TSException;

    Object[] get(int count) throws TSException;

    Object getWait(int time) throws TSException;

    Object[] getWait(int count, int time) throws TSException;

    void ack() throws TSException;

    void nack() throws TSException;
}
