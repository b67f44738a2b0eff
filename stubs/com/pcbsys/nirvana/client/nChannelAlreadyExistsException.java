package com.pcbsys.nirvana.client;

/**
 * Stand-in for nChannelAlreadyExistsException of the client library of the Universal Messaging (Nirvana) server, which no package registry serves.
 * Written from what this program calls; there is no server here to reach.
 */
public class nChannelAlreadyExistsException extends nBaseClientException {
    private static final long serialVersionUID = 1L;

    public nChannelAlreadyExistsException(String message) {
        super(message);
    }
}
