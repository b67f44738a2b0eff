// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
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
