package com.pcbsys.nirvana.nJMS;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import java.util.List;

/**
 * Stand-in for MessageConsumerImpl of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public abstract class MessageConsumerImpl implements MessageConsumer {

    /** Receives up to count messages, waiting up to timeout ms for the first. */
    public abstract List<Message> receiveMessages(long timeout, int count) throws JMSException;

    /** Whether messages fetched ahead from the realm wait in the local cache. */
    public abstract boolean hasMessagesCached() throws JMSException;

    /** Moves the cached messages to the list; returns the number of fetches still outstanding. */
    public abstract int receiveCacheReturnOutstandingRequests(List<Message> messages) throws JMSException;
}
