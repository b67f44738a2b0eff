// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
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
