// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;

/**
 * A cluster connection over several Broker clusters (a cluster of clusters); destinations
 * cannot be managed through it.
 */
public abstract class WmCompositeClusterConnectionImpl extends WmClusterConnectionImpl {
}
