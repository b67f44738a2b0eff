package com.wm.app.b2b.server.dispatcher.comms;

/**
 * Told when the Broker behind the transports becomes connected or disconnected.
 */
public interface BrokerTransportObserver {

    void update(boolean isConnected);
}
