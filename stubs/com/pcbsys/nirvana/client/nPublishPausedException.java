package com.pcbsys.nirvana.client;

/**
 * Stand-in for nPublishPausedException of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class nPublishPausedException extends nBaseClientException {
    private static final long serialVersionUID = 1L;

    public nPublishPausedException(String message) {
        super(message);
    }
}
