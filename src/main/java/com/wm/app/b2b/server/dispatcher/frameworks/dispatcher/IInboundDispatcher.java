package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/**
 * Takes messages from a transport into the trigger stores.
 */
public interface IInboundDispatcher {

    void start() throws CommException;

    void stop() throws CommException;
}
