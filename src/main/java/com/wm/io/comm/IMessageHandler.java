package com.wm.io.comm;

/**
 * Handles the messages of one command that arrive on a link.
 */
public interface IMessageHandler {

    void handleMessage(ILink link, IMessage message);
}
