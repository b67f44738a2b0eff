/*
 * Holds the single ControlStrategy grouping the producers that send outbound documents to the
 * Broker, created when first requested.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.ControlStrategy;

/**
 * Groups the producers that send outbound documents to the Broker.
 */
public class OutboundBrokerProducerStrategy extends ControlStrategy {

    public static final String IDENTITY = "OutboundBrokerProducerStrategy";

    private static OutboundBrokerProducerStrategy _instance;

    private OutboundBrokerProducerStrategy() {
        super(IDENTITY, 100);
    }

    /**
     * The class lock makes concurrent first calls share one instance instead of each making its
     * own.
     */
    public static synchronized OutboundBrokerProducerStrategy getInstance() {
        if (_instance == null) {
            _instance = new OutboundBrokerProducerStrategy();
        }
        return _instance;
    }
}
