package com.wm.app.store;

/**
 * Told once, after it registered, that a message store or simple queue holds messages.
 */
public interface INotifyListener {

    /** @param source the message store or simple queue */
    void handleEvent(Object source);
}
