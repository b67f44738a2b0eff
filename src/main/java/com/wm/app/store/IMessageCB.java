package com.wm.app.store;

/**
 * Given to a message listener with each message: through it the listener acknowledges, hands back
 * or rejects the message, and commits or rolls back a transacted store's work.
 */
public interface IMessageCB {

    String getId();

    boolean isTransacted() throws TSException;

    boolean isAutoAcknowledge() throws TSException;

    boolean isClientAcknowledge() throws TSException;

    void ackMessage() throws TSException;

    void nackMessage() throws TSException;

    void rejectMessage(Object errinfo) throws TSException;

    void commit() throws TSException;

    void rollback() throws TSException;
}
