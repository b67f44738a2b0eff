package com.wm.app.store;

/**
 * Takes the messages of a message store as they come.
 */
public interface IMessageListener {

    void handleMessage(Object msg, IMessageState state, IMessageCB cb) throws Exception;
}
