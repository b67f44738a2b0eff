package com.talrero.lwq;

/**
 * A queue whose removed messages stay pending until they are acknowledged; recover() puts the
 * pending messages back at the head of the queue to be delivered again.
 */
public interface ExplicitAckQueue {

    String getQueueId();

    Message createMessage();

    void insert(Message msg) throws LwqException;

    void insert(Message[] msgs) throws LwqException;

    /** Inserts with a storage type, a priority and a time to live in ms (0: no expiry). */
    void insert(Message msg, Message.StorageType type, int priority, long timeToLive) throws LwqException;

    void insert(Message[] msgs, Message.StorageType type, int priority, long timeToLive) throws LwqException;

    /** Takes the next message, waiting up to timeout ms for one (0: no wait); null if none. */
    Message remove(long timeout) throws InterruptedException, LwqException;

    /** Takes up to count messages, waiting up to timeout ms for the first (0: no wait). */
    Message[] remove(int count, long timeout) throws InterruptedException, LwqException;

    /** The next message without taking it; null if none. */
    Message peek() throws LwqException;

    /** Drops the messages taken since the last acknowledge or recover. */
    void acknowledge() throws LwqException;

    /** Returns the messages taken since the last acknowledge to the head of the queue. */
    void recover() throws LwqException;

    /** Removes every message. */
    void clear() throws LwqException;

    long getNumberOfMessages() throws LwqException;

    void setMaximumSize(long size) throws LwqException;

    void close();
}
