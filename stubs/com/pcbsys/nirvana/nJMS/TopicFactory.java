package com.pcbsys.nirvana.nJMS;

/**
 * Stand-in for TopicFactory of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class TopicFactory {

    private TopicFactory() {
    }

    public static TopicImpl create(String name) {
        return new TopicImpl(name);
    }
}
