package com.pcbsys.nirvana.client;

/**
 * Stand-in for nBaseClientException of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nBaseClientException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int _id;

    public nBaseClientException(String message) {
        this(message, 0);
    }

    public nBaseClientException(String message, int id) {
        super(message);
        _id = id;
    }

    /** The error number of the client library. */
    public int getID() {
        return _id;
    }
}
