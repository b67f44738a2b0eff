package com.pcbsys.nirvana.nJMS;

import java.io.Serializable;

/**
 * Stand-in for QueueImpl of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public class QueueImpl implements javax.jms.Queue, Serializable {

    private static final long serialVersionUID = 1L;

    private final String _name;

    public QueueImpl(String name) {
        _name = name;
    }

    public String getQueueName() throws javax.jms.JMSException {
        return _name;
    }

    public boolean equals(Object o) {
        return o instanceof QueueImpl && _name.equals(((QueueImpl) o)._name);
    }

    public int hashCode() {
        return _name.hashCode();
    }

    public String toString() {
        return _name;
    }
}
