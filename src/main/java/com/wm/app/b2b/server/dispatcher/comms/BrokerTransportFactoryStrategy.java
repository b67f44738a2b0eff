/*
 * Holds the single ControlStrategy that groups the controlled Broker transports of the transport
 * factory, created on first request.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.ControlStrategy;

/**
 * Groups the controlled Broker transports of the transport factory.
 */
public class BrokerTransportFactoryStrategy extends ControlStrategy {

    public static final String IDENTITY = "BrokerTransportFactoryStrategy";

    private static BrokerTransportFactoryStrategy _instance;

    private BrokerTransportFactoryStrategy() {
        super(IDENTITY, 100);
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static synchronized BrokerTransportFactoryStrategy getInstance() {
        if (_instance == null) {
            _instance = new BrokerTransportFactoryStrategy();
        }
        return _instance;
    }
}
