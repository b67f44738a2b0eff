// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.impl;

import com.talrero.jms.WmConnectionFactory;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * Base of the connections of the Broker JMS provider: the factory that made it and the Broker
 * it is connected to.
 */
public abstract class WmConnectionImpl implements Connection {

    /** publishing goes on */
    public static final int PUBLISH_STATE_ACTIVE = 0;
    /** the Broker paused publishing */
    public static final int PUBLISH_STATE_PAUSED = 1;

    private final WmConnectionFactory _factory;
    private final String _broker;
    private final String _brokerName;

    protected WmConnectionImpl(WmConnectionFactory factory, String broker, String brokerName) {
        _factory = factory;
        _broker = broker;
        _brokerName = brokerName;
    }

    public WmConnectionFactory getFactory() {
        return _factory;
    }

    /** The host (and port) of the Broker. */
    public String getBroker() throws JMSException {
        return _broker;
    }

    public String getBrokerName() throws JMSException {
        return _brokerName;
    }

    /** Checks that the Broker still answers; throws when it does not. */
    public abstract void ping() throws JMSException;

    /** PUBLISH_STATE_ACTIVE or PUBLISH_STATE_PAUSED. */
    public abstract int getPublishProcessState() throws JMSException;
}
