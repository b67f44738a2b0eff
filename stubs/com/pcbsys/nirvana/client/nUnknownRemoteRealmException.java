package com.pcbsys.nirvana.client;

/**
 * Stand-in for nUnknownRemoteRealmException of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class nUnknownRemoteRealmException extends nBaseClientException {
    private static final long serialVersionUID = 1L;

    public nUnknownRemoteRealmException(String message) {
        super(message);
    }
}
