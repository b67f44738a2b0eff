package com.pcbsys.nirvana.client;

/**
 * Stand-in for nTransactionAttributes of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nTransactionAttributes {

    private final nChannel _channel;
    private final long _timeout;

    public nTransactionAttributes(nChannel channel, long timeout) throws nTransactionException {
        if (channel == null) {
            throw new nTransactionException("no channel");
        }
        _channel = channel;
        _timeout = timeout;
    }

    public nChannel getChannel() { return _channel; }
    public long getTimeout() { return _timeout; }
}
