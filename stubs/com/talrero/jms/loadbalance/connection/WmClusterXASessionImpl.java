// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.loadbalance.connection;

import javax.jms.JMSException;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

import java.util.ArrayList;

/**
 * An XA session of a cluster connection: one XA resource for each Broker it sends to.
 */
public abstract class WmClusterXASessionImpl implements XASession {

    /** Whether the session has an XA resource on more than one Broker. */
    public abstract boolean isMultiXAResourcesAvailable() throws JMSException;

    /** The XA resources on all active Brokers. */
    public abstract ArrayList<XAResource> getMultiXAResources() throws JMSException;

    /** The XA resources on the Brokers named (comma separated). */
    public abstract ArrayList<XAResource> getMultiXAResources(String clusterNodes) throws JMSException;
}
