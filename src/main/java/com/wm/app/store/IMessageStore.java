/*
 * Declares what a message store offers: start, stop, quiesce and close; persisting messages with
 * an id and a sequence number, one at a time or in arrays; handing them out through a listener or
 * through nextMessage and getMessages; and settling them by ack, nack or reject. The peek and
 * id-listing calls look at messages and states without taking them. In impl, TSCommon forwards
 * these calls to a consumer's default message store.
 */
package com.wm.app.store;

import com.wm.util.pool.PooledThread;

/**
 * A message store of the transient store: messages persisted in order with their states, handed
 * to a listener (or got by the caller) and acknowledged, rejected or redelivered.
 */
public interface IMessageStore {

    boolean isStarted() throws TSException;
    boolean isInit() throws TSException;
    boolean isStartable() throws TSException;
    IConsumer getConsumer() throws TSException;
    IEndPoint getEndpoint() throws TSException;
    ITSFactory getFactory() throws TSException;
    void disableAutoRedelivery() throws TSException;
    void enableAutoRedelivery() throws TSException;
    boolean isTransacted();
    boolean isAutoAcknowledge() throws TSException;
    boolean isClientAcknowledge() throws TSException;
    byte getAckMode() throws TSException;
    void persist(String msgid, long seq, Object message) throws TSException;
    void persistVolatile(String msgid, long seq, Object message) throws TSException;
    /**
     * In the array forms, entry i of each array belongs to the same message.
     */
    void persist(String[] msgid, long[] seq, Object[] msg, boolean[] type) throws TSException;
    void persist(String[] msgid, long[] seq, Object[] message) throws TSException;
    void persistVolatile(String[] msgid, long[] seq, Object[] message) throws TSException;
    void ackMessage(String id) throws TSException;
    void ackMessage(String[] id) throws TSException;
    void nackMessage(String id) throws TSException;
    void nackMessage(String[] id) throws TSException;
    /**
     * Per IMessageState, a rejected message ends with status 3; the array form pairs id i with
     * errinfo i.
     */
    void rejectMessage(String id, Object errinfo) throws TSException;
    void rejectMessage(String[] id, Object[] errinfo) throws TSException;
    Object[] getMessages(int maxmsg) throws TSException;
    Object nextMessage() throws TSException;
    Object nextMessage(long time) throws TSException;
    Object peekMessage(String id) throws TSException;
    Object[] peekMessage(String[] id) throws TSException;
    /**
     * The status of the returned state is one of the codes listed on IMessageState, from 1 active
     * to 5 expired.
     */
    IMessageState peekMsgState(String id) throws TSException;
    IMessageState[] peekMsgState(String[] id) throws TSException;
    String[] getMsgIds() throws TSException;
    String[] getMsgIds(int limit) throws TSException;
    String[] getMsgIds(String skiptoid, int limit) throws TSException;
    String[] getMsgStateIds() throws TSException;
    String[] getMsgStateIds(int limit) throws TSException;
    String[] getMsgStateIds(String skiptoid, int limit) throws TSException;
    void commit() throws TSException;
    void rollback() throws TSException;
    /**
     * The listener gets each message with its IMessageState and a callback object.
     */
    void setListener(IMessageListener l) throws TSException;
    void resetAckTimeout() throws TSException;
    void resetMsgSeqCheck() throws TSException;
    void resetMsgHistLifetime() throws TSException;
    /**
     * ITSCommon gives default timeouts in seconds, with -1 for none.
     */
    void setAckTimeout(long to) throws TSException;
    void setMsgSeqCheck() throws TSException;
    void setMsgHistLifetime(long life) throws TSException;
    boolean isThreadPoolEnabled() throws TSException;
    PooledThread getPooledThread();
    String getId();
    long getAckTimeout();
    long getMsgHistLifetime();
    boolean getMsgSeqCheck();
    boolean isEmpty() throws TSException;
    void stop() throws TSException;
    void waitForStart() throws TSException;
    void start() throws TSException;
    void start(boolean enableThreads) throws TSException;
    void close() throws TSException;
    boolean isClosed() throws TSException;
    boolean isStopped() throws TSException;
    void quiesce() throws TSException;
    void purgeMessage(String msgid) throws TSException;
    void purgeMessage(String[] msgid) throws TSException;
    /**
     * Declares no TSException; TSCommon returns null here when it has no default store.
     */
    String ageMessageStore(String id, int limit);
    int getMsgStoreSize() throws TSException;
    int getMsgStateSize() throws TSException;
    /**
     * Per INotifyListener, the listener is told once, after registering, that the store holds
     * messages.
     */
    void registerNotify(INotifyListener listener) throws TSException;
}
