package com.pcbsys.nirvana.client;

/**
 * Stand-in for nSessionNotConnectedException of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class nSessionNotConnectedException extends nBaseClientException {
    private static final long serialVersionUID = 1L;

    public nSessionNotConnectedException(String message) {
        super(message);
    }
}
