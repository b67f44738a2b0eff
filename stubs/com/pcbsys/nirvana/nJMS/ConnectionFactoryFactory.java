package com.pcbsys.nirvana.nJMS;

/**
 * Stand-in for ConnectionFactoryFactory of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class ConnectionFactoryFactory {

    private ConnectionFactoryFactory() {
    }

    public static ConnectionFactoryImpl create(String rname) {
        return new ConnectionFactoryImpl(rname);
    }

    public static XAConnectionFactoryImpl createXA(String rname) {
        return new XAConnectionFactoryImpl(rname);
    }
}
