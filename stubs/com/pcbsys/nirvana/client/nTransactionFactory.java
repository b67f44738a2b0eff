package com.pcbsys.nirvana.client;

/**
 * Stand-in for nTransactionFactory of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nTransactionFactory {

    private nTransactionFactory() {
    }

    /** A transaction on the channel; its publish and commit fail while the session is not connected. */
    public static nTransaction create(nTransactionAttributes attributes) {
        return new nTransaction(attributes);
    }
}
