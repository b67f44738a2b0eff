package com.pcbsys.nirvana.client;

/**
 * Stand-in for nSessionFactory of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nSessionFactory {

    private nSessionFactory() {
    }

    public static nSession create(nSessionAttributes attributes) throws nIllegalArgumentException {
        return create(attributes, null, null, null);
    }

    public static nSession create(nSessionAttributes attributes, nReconnectHandler handler) throws nIllegalArgumentException {
        return create(attributes, handler, null, null);
    }

    public static nSession create(nSessionAttributes attributes, String user, String password) throws nIllegalArgumentException {
        return create(attributes, null, user, password);
    }

    public static nSession create(nSessionAttributes attributes, nReconnectHandler handler, String user, String password)
            throws nIllegalArgumentException {
        if (attributes == null) {
            throw new nIllegalArgumentException("no session attributes");
        }
        return new nSession(attributes, handler, user);
    }
}
