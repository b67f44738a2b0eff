package com.wm.app.store;

/**
 * Told when messages have been rejected into an endpoint's reject store.
 */
public interface IRejectedMsgListener {

    void handleRejectedMessages(IMessageStore rejectStore);
}
