/*
 * Holds the settings that endpoints, consumers and their message stores fall back to, together
 * with the thread pool and timeout manager they share. TSContainer reads a default from here only
 * when neither the owner nor its endpoint holds a value of 0 or more.
 */
package com.wm.app.store;

import java.util.Enumeration;
import com.wm.util.pool.ThreadPool;

/**
 * The transient store: its endpoints and simple queues, the defaults of their message stores, and
 * the thread pool and timeout manager they share.
 */
public interface ITSFactory {

    /**
     * Endpoints and consumers pass their checkState on to the factory only once it has started or
     * stopped, so their stores can start before the factory's first start.
     */
    boolean isStarted() throws TSException;
    void setDefaultProducerListener(IMessageListener l) throws TSException;
    void setDefaultConsumerListener(IMessageListener l) throws TSException;
    /**
     * With no reject or exception listener set, the owners' reject notices and listener failures
     * go nowhere.
     */
    void setDefaultRejectListener(IRejectedMsgListener l) throws TSException;
    void setDefaultExceptionListener(IExceptionListener l) throws TSException;
    void resetDefaultAckTimeout() throws TSException;
    void resetDefaultMsgHistLifetime() throws TSException;
    void resetDefaultMsgSeqCheck() throws TSException;
    /**
     * An owner whose own timeout is -1 reaches this value through getDefaultAckTimeout, after its
     * endpoint.
     */
    void setDefaultAckTimeout(long to) throws TSException;
    void setDefaultMsgHistLifetime(long life) throws TSException;
    void setTimeoutMgrInterval(int interval) throws TSException;
    void setDefaultMsgSeqCheck() throws TSException;
    void setThreadPool(ThreadPool pool) throws TSException;
    void setThreadPoolMin(int m) throws TSException;
    void setThreadPoolMax(int m) throws TSException;
    void enableThreadPool() throws TSException;
    void stop() throws TSException;
    void start() throws TSException;
    void startAll() throws TSException;
    void quiesce() throws TSException;
    IEndPoint createEndpoint(String id) throws TSException;
    IEndPoint getEndpoint(String id) throws TSException;
    IEndPoint[] getActiveEndPoints() throws TSException;
    void deleteEndpoint(String id) throws TSException;
    Enumeration endpoints() throws TSException;
    boolean endpointExists(String id) throws TSException;
    ISimpleQueue getSimpleQueue(String id) throws TSException;
    void deleteSimpleQueue(String id) throws TSException;
    boolean simpleQueueExists(String id) throws TSException;
    ISimpleQueue[] getActiveSimpleQueues() throws TSException;
    ISimpleQueue createSimpleQueue(String id, int mode) throws TSException;
    void close() throws TSException;
    boolean isClosed();
    boolean isStopped();
    String[] getEndpointList() throws TSException;
    void disableTimeoutMgr() throws TSException;
    void enableTimeoutMgr() throws TSException;
}
