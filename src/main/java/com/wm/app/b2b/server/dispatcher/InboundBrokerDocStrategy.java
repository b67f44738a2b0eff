package com.wm.app.b2b.server.dispatcher;

/**
 * Groups the input controls of the triggers (how many documents each trigger fetches into its
 * store). Its maximum is the document store throttle, in percent.
 */
public class InboundBrokerDocStrategy extends ControlStrategy {

    public static final String IDENTITY = "InboundBrokerDocStrategy";

    private static InboundBrokerDocStrategy _instance;

    private InboundBrokerDocStrategy() {
        super(IDENTITY, Configurator.getTriggerDocumentStoreThrottle());
    }

    public static synchronized InboundBrokerDocStrategy getInstance() {
        if (_instance == null) {
            _instance = new InboundBrokerDocStrategy();
        }
        return _instance;
    }
}
