package com.wm.app.b2b.server.dispatcher;

/**
 * Groups the input controls that take documents from the messaging server into the inbound store.
 */
public class InboundDeliveryStrategy extends ControlStrategy {

    public static final String IDENTITY = "InboundDeliveryStrategy";

    private static InboundDeliveryStrategy _instance;

    private InboundDeliveryStrategy() {
        super(IDENTITY, 100);
    }

    public static synchronized InboundDeliveryStrategy getInstance() {
        if (_instance == null) {
            _instance = new InboundDeliveryStrategy();
        }
        return _instance;
    }
}
