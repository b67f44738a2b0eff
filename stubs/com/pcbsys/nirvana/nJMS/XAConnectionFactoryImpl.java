package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;
import javax.jms.JMSRuntimeException;

/**
 * Stand-in for XAConnectionFactoryImpl of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class XAConnectionFactoryImpl extends ConnectionFactoryImpl implements XAConnectionFactory {

    private static final long serialVersionUID = 1L;

    public XAConnectionFactoryImpl(String rname) {
        super(rname);
    }

    public XAConnection createXAConnection() throws JMSException {
        return createXAConnection(null, null);
    }

    public XAConnection createXAConnection(String userName, String password) throws JMSException {
        throw new JMSException("Realm unreachable: " + getRNAME(), "REALM_UNREACHABLE");
    }

    public XAJMSContext createXAContext() {
        throw new JMSRuntimeException("Realm unreachable: " + getRNAME());
    }

    public XAJMSContext createXAContext(String userName, String password) {
        return createXAContext();
    }
}
