package com.pcbsys.nirvana.client;

import java.util.Vector;

/**
 * Stand-in for nTransaction of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nTransaction {

    private static long _nextId = System.currentTimeMillis();

    private final nTransactionAttributes _attributes;
    private final long _txid;
    private boolean _committed;

    nTransaction(nTransactionAttributes attributes) {
        _attributes = attributes;
        synchronized (nTransaction.class) {
            _txid = _nextId++;
        }
    }

    public long getTXID() { return _txid; }
    public boolean isCommitted() { return _committed; }

    public void publish(nConsumeEvent event) throws nBaseClientException {
        _attributes.getChannel().connected();
    }

    public void publish(Vector<nConsumeEvent> events) throws nBaseClientException {
        _attributes.getChannel().connected();
    }

    public void commit() throws nBaseClientException {
        _attributes.getChannel().connected();
        _committed = true;
    }
}
