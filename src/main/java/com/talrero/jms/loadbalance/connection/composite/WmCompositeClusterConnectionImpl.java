package com.talrero.jms.loadbalance.connection.composite;

import com.talrero.jms.loadbalance.connection.WmClusterConnectionImpl;

/**
 * A cluster connection over several Broker clusters (a cluster of clusters); destinations
 * cannot be managed through it.
 */
public abstract class WmCompositeClusterConnectionImpl extends WmClusterConnectionImpl {
}
