package com.pcbsys.nirvana.client;

/**
 * Stand-in for nAsyncExceptionListener of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public interface nAsyncExceptionListener {

    void handleException(nBaseClientException exception);
}
