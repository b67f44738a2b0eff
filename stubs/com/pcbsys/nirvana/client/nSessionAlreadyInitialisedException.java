package com.pcbsys.nirvana.client;

/**
 * Stand-in for nSessionAlreadyInitialisedException of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class nSessionAlreadyInitialisedException extends nBaseClientException {
    private static final long serialVersionUID = 1L;

    public nSessionAlreadyInitialisedException(String message) {
        super(message);
    }
}
