package com.pcbsys.nirvana.nJMS;

/**
 * Stand-in for QueueFactory of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class QueueFactory {

    private QueueFactory() {
    }

    public static QueueImpl create(String name) {
        return new QueueImpl(name);
    }
}
