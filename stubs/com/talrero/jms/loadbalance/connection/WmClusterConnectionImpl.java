// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.loadbalance.connection;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XASession;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a connection of the Broker JMS provider to a cluster of Brokers: one worker
 * connection to each active Broker; sessions spread their work over the workers.
 */
public abstract class WmClusterConnectionImpl implements XAConnection {

    /** Which Brokers of the cluster are connected. */
    public static class ConnectionStatus {
        private final List<String> _activeBrokers = new ArrayList<String>();

        public synchronized List<String> getActiveBrokers() {
            return new ArrayList<String>(_activeBrokers);
        }

        public synchronized void setActive(String broker, boolean active) {
            _activeBrokers.remove(broker);
            if (active) {
                _activeBrokers.add(broker);
            }
        }
    }

    private final ConnectionStatus _status = new ConnectionStatus();

    public ConnectionStatus getConnectionStatus() {
        return _status;
    }

    /** The worker connection to the Broker at the host, or null. */
    public abstract WmClusterConnectionWorker getWorker(String brokerHost);

    /** An XA session over all active Brokers. */
    public abstract XASession createXASession() throws JMSException;

    /** An XA session on the Broker at the URL. */
    public abstract XASession createXASession(String brokerURL) throws JMSException;
}
