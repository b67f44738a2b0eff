/*
 * Declares a consumer of a transient-store endpoint, which is itself a message store and owns
 * named message stores. Producers persist messages into those stores through the persist methods.
 */
package com.wm.app.store;

import com.wm.data.IData;

/**
 * A consumer of an endpoint: it owns message stores into which producers persist messages for it.
 */
public interface IConsumer extends IMessageStore {

    String getId();

    void startAll() throws TSException;

    void stop() throws TSException;

    void quiesce() throws TSException;

    boolean isStopped();

    void close() throws TSException;

    /**
     * Sets this consumer's message history lifetime. The createMessageStore overloads below also
     * take a histlife for a single store.
     */
    void setMsgHistLifetime(long life) throws TSException;

    void setListener(IMessageListener l) throws TSException;

    /**
     * Stores are created either with a byte acknowledge mode or with a transacted flag. The longer
     * forms add an acknowledge timeout and a history lifetime.
     */
    IMessageStore createMessageStore(String id, byte ackmode) throws TSException;
    IMessageStore createMessageStore(String id, byte ackmode, long acktimeout, long histlife) throws TSException;
    IMessageStore createMessageStore(String id, boolean transacted) throws TSException;
    IMessageStore createMessageStore(String id, boolean transacted, long acktimeout, long histlife) throws TSException;
    IMessageStore getMessageStore(String id) throws TSException;
    IMessageStore[] getMessageStores() throws TSException;
    void deleteMessageStore(String id) throws TSException;
    IMessageListener getDefaultListener();
    /**
     * The persist overloads differ in whether one message or arrays of ids, sequence numbers and
     * messages are given, and whether they go to one store or to an array of stores.
     * persistVolatile mirrors each persist form except the overwrite one.
     */
    void persist(String msgid, long seq, Object msg, IMessageStore store) throws TSException;
    void persistVolatile(String msgid, long seq, Object msg, IMessageStore store) throws TSException;
    void persist(String msgid, long seq, Object msg, IMessageStore[] store) throws TSException;
    void persistVolatile(String msgid, long seq, Object msg, IMessageStore[] store) throws TSException;
    void persist(String[] msgid, long[] seq, Object[] msg, IMessageStore store) throws TSException;
    /**
     * The overwrite array adds a flag per message, and only this form takes it.
     */
    void persist(String[] msgid, long[] seq, Object[] msg, IMessageStore store, boolean[] overwrite) throws TSException;
    void persistVolatile(String[] msgid, long[] seq, Object[] msg, IMessageStore store) throws TSException;
    void persist(String[] msgid, long[] seq, Object[] msg, IMessageStore[] store) throws TSException;
    void persistVolatile(String[] msgid, long[] seq, Object[] msg, IMessageStore[] store) throws TSException;
    boolean messageStoreExists(String id) throws TSException;
    String[] getMessageStoreList() throws TSException;
}
