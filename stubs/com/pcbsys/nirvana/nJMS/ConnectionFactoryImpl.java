package com.pcbsys.nirvana.nJMS;

import com.pcbsys.nirvana.client.nDurableAttributes;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;

import java.io.Serializable;
import java.util.Properties;

/**
 * Stand-in for ConnectionFactoryImpl of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class ConnectionFactoryImpl implements ConnectionFactory, Serializable {

    private static final long serialVersionUID = 1L;

    private String _rname;
    private boolean _followMaster;
    private Properties _properties;
    private int _maxReconAttempts = -1;
    private boolean _conxExceptionOnFailure;
    private long _reconnectInterval = 5000;
    private nDurableAttributes.nDurableType _durableType = nDurableAttributes.nDurableType.Named;

    public ConnectionFactoryImpl() {
    }

    public ConnectionFactoryImpl(String rname) {
        _rname = rname;
    }

    /** The realm URL(s) the connections go to. */
    public String getRNAME() { return _rname; }
    public void setRNAME(String rname) { _rname = rname; }
    public void setFollowMaster(boolean follow) { _followMaster = follow; }
    public void setProperties(Properties properties) { _properties = properties; }
    public int getMaxReconAttempts() { return _maxReconAttempts; }
    public void setMaxReconAttempts(int attempts) { _maxReconAttempts = attempts; }
    public void setConxExceptionOnFailure(boolean on) { _conxExceptionOnFailure = on; }
    public void setReconnectInterval(long ms) { _reconnectInterval = ms; }
    public void setDurableType(nDurableAttributes.nDurableType type) { _durableType = type; }

    public Connection createConnection() throws JMSException {
        return createConnection(null, null);
    }

    /** Connects to the realm; no realm can be reached from this stand-in. */
    public Connection createConnection(String userName, String password) throws JMSException {
        throw new JMSException("Realm unreachable: " + _rname, "REALM_UNREACHABLE");
    }

    public JMSContext createContext() {
        throw new JMSRuntimeException("Realm unreachable: " + _rname);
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

    public String toString() {
        return "ConnectionFactoryImpl[" + _rname + "]";
    }
}
