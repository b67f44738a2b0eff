package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/**
 * Creates the message coder of a dispatcher framework.
 */
public interface IDispatcherMessageCoderFactory {

    IDispatcherMessageCoder create() throws CommException;
}
