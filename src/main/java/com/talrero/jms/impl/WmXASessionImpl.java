package com.talrero.jms.impl;

import javax.jms.JMSException;
import javax.jms.XASession;

/**
 * Base of the XA sessions of the Broker JMS provider.
 */
public abstract class WmXASessionImpl implements XASession {

    /** The resource (Broker) that the session works on, e.g. name@host. */
    public abstract String getResourceName() throws JMSException;
}
