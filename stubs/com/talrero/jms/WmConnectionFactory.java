// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;

import javax.jms.Connection;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * Connection factory of the Broker JMS provider: where the Broker is (host, name, or a list of
 * Brokers of a cluster), the client group and application of the clients it makes, and SSL.
 * A connection needs a Broker client; when the Broker cannot be reached, creating the
 * connection fails with a JMSException linked to the client's error.
 */
public class WmConnectionFactory implements javax.jms.ConnectionFactory, XAConnectionFactory, Serializable {

    private static final long serialVersionUID = 1L;

    public static final int CLUSTER_POLICY_NONE = 0;

    private final boolean _xa;
    private String _brokerHost;
    private String _brokerName;
    private String _brokerList;
    private String _clientGroup = "JMSClient";
    private String _application = "JMS";
    private String _sslKeystore;
    private String _sslKeystoreType;
    private String _sslTruststore;
    private String _sslTruststoreType;
    private boolean _sslEncrypted;
    private int _clusterPolicy = CLUSTER_POLICY_NONE;
    private boolean _clusterPolicyOverride;
    private int _multiSendCount = 1;
    private long _clusterRefreshInterval = 60 * 1000;

    WmConnectionFactory(boolean xa) {
        _xa = xa;
    }

    public boolean isXA() {
        return _xa;
    }

    public String getBrokerHost() { return _brokerHost; }
    public void setBrokerHost(String host) { _brokerHost = host; }
    public String getBrokerName() { return _brokerName; }
    public void setBrokerName(String name) { _brokerName = name; }
    public String getBrokerList() { return _brokerList; }
    public void setBrokerList(String list) { _brokerList = list; }
    public String getClientGroup() { return _clientGroup; }
    public void setClientGroup(String group) { _clientGroup = group; }
    public String getApplication() { return _application; }
    public void setApplication(String application) { _application = application; }
    public String getSSLKeystore() { return _sslKeystore; }
    public void setSSLKeystore(String keystore) { _sslKeystore = keystore; }
    public String getSSLKeystoreType() { return _sslKeystoreType; }
    public void setSSLKeystoreType(String type) { _sslKeystoreType = type; }
    public String getSSLTruststore() { return _sslTruststore; }
    public void setSSLTruststore(String truststore) { _sslTruststore = truststore; }
    public String getSSLTruststoreType() { return _sslTruststoreType; }
    public void setSSLTruststoreType(String type) { _sslTruststoreType = type; }
    public boolean getSSLEncrypted() { return _sslEncrypted; }
    public void setSSLEncrypted(boolean encrypted) { _sslEncrypted = encrypted; }
    public int getClusterPolicy() { return _clusterPolicy; }
    public void setClusterPolicy(int policy) { _clusterPolicy = policy; }
    public boolean getClusterPolicyOverride() { return _clusterPolicyOverride; }
    public void setClusterPolicyOverride(boolean override) { _clusterPolicyOverride = override; }
    public int getMultiSendCount() { return _multiSendCount; }
    /** How often (ms) the cluster's Broker list is read again. */
    public long getClusterRefreshInterval() { return _clusterRefreshInterval; }
    public void setClusterRefreshInterval(long ms) { _clusterRefreshInterval = ms; }
    public void setMultiSendCount(int count) { _multiSendCount = count; }

    /** Whether the factory connects to one of several Brokers (a Broker list). */
    public boolean isClusterFactory() {
        return _brokerList != null && _brokerList.indexOf(',') > 0;
    }

    public boolean isCompositeClusterFactory() {
        return isClusterFactory() && _clusterPolicy != CLUSTER_POLICY_NONE;
    }

    /** The Brokers of the cluster, "name@host" each. */
    public String[] getBrokerCluster() {
        if (_brokerList == null || _brokerList.trim().length() == 0) {
            return new String[] { _brokerName + "@" + _brokerHost };
        }
        String[] brokers = _brokerList.split(",");
        for (int i = 0; i < brokers.length; i++) {
            brokers[i] = brokers[i].trim();
        }
        return brokers;
    }

    /** Whether the other factory connects the same way (same Brokers, group and settings). */
    public boolean compareConnectionFactory(WmConnectionFactory other) {
        return other != null && Objects.equals(_brokerHost, other._brokerHost) && Objects.equals(_brokerName, other._brokerName)
                && Objects.equals(_brokerList, other._brokerList) && Objects.equals(_clientGroup, other._clientGroup)
                && _clusterPolicy == other._clusterPolicy && _sslEncrypted == other._sslEncrypted;
    }

    public Connection createConnection() throws JMSException {
        return createConnection(null, null);
    }

    public Connection createConnection(String userName, String password) throws JMSException {
        throw connectFailure(userName, password);
    }

    public XAConnection createXAConnection() throws JMSException {
        return createXAConnection(null, null);
    }

    public XAConnection createXAConnection(String userName, String password) throws JMSException {
        throw connectFailure(userName, password);
    }

    /** Opens a Broker client for the connection; the error when it cannot reach the Broker. */
    private JMSException connectFailure(String userName, String password) {
        BrokerConnectionDescriptor bcd = new BrokerConnectionDescriptor();
        if (userName != null && password != null) {
            bcd.setAuthInfo(userName, password);
        }
        JMSException je;
        try {
            BrokerClient client = BrokerClient.newOrReconnect(_brokerHost, _brokerName, null, _clientGroup, _application, bcd);
            client.disconnect();
            je = new JMSException("Broker " + _brokerName + "@" + _brokerHost + " reached, but this provider makes no JMS connection over it");
        } catch (BrokerException be) {
            je = new JMSException("Cannot connect to Broker " + _brokerName + "@" + _brokerHost + ": " + be.getMessage());
            je.setLinkedException(be);
            je.initCause(be);
        }
        return je;
    }

    public JMSContext createContext() {
        throw new JMSRuntimeException("JMSContext is not supported by the Broker JMS provider");
    }

    public JMSContext createContext(String userName, String password) {
        return createContext();
    }

    public JMSContext createContext(String userName, String password, int sessionMode) {
        return createContext();
    }

    public JMSContext createContext(int sessionMode) {
        return createContext();
    }

    public XAJMSContext createXAContext() {
        throw new JMSRuntimeException("JMSContext is not supported by the Broker JMS provider");
    }

    public XAJMSContext createXAContext(String userName, String password) {
        return createXAContext();
    }

    public String toString() {
        return "WmConnectionFactory[" + (_brokerList != null ? Arrays.toString(getBrokerCluster()) : _brokerName + "@" + _brokerHost)
                + ", clientGroup=" + _clientGroup + "]";
    }
}
