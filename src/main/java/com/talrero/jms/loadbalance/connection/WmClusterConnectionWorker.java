package com.talrero.jms.loadbalance.connection;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.impl.WmConnectionImpl;

/**
 * The connection of a cluster connection to one Broker of the cluster.
 */
public abstract class WmClusterConnectionWorker extends WmConnectionImpl {

    protected WmClusterConnectionWorker(WmConnectionFactory factory, String broker, String brokerName) {
        super(factory, broker, brokerName);
    }
}
