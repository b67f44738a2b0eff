package com.wm.app.store.impl;

import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.util.pool.PooledThread;

/**
 * The owner of message stores (an endpoint for its producers, a consumer for its stores): what a
 * message store asks of its owner.
 */
public interface ITSCommon {

    String getId();

    /** "EndPoint" or "Consumer". */
    String getType();

    IEndPoint getEndpoint();

    ITSFactory getFactory();

    Object getParm(IDataSharedCursor cursor, String key) throws TSException;

    void setParm(IDataSharedCursor cursor, String key, Object value) throws TSException;

    /** Default acknowledgement timeout of new stores, in seconds; -1 for none. */
    long getDefaultAckTimeout();

    /** Default lifetime of message histories of new stores, in seconds; -1 for none. */
    long getDefaultMsgHistLifetime();

    boolean getDefaultMsgSeqCheck();

    IMessageListener getDefaultListener();

    boolean isThreadPoolEnabled();

    PooledThread getPooledThread();

    void validateSeqNumber(long seq, boolean check) throws TSException;

    void validateTimeout(long to) throws TSException;

    /** @param storeStartable whether the store itself is in a state to be started */
    boolean isStartable(boolean storeStartable) throws TSException;

    void checkState() throws TSException;

    void incrActivity();

    void decrActivity();

    void notifyEvent(Object object) throws TSException;

    void registerNotify(Object object, INotifyListener listener) throws TSException;

    void addMsgStore(TSMessageStore store);

    void removeMsgStore(TSMessageStore store) throws TSException;

    /** Hands a failure of a message listener to the exception listener. */
    void addException(IData info);

    /** Moves the state of a rejected message (with the message) to the endpoint's reject store. */
    void _rejectMessage(TSMessageState state, ITransaction txn) throws TSException;

    /** Tells the reject listener that rejected messages are waiting. */
    void _notifyRejectHandler() throws TSException;
}
