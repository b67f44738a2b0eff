package com.pcbsys.nirvana.client;

/**
 * Stand-in for nSessionPausedException of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class nSessionPausedException extends nBaseClientException {
    private static final long serialVersionUID = 1L;

    public nSessionPausedException(String message) {
        super(message);
    }
}
