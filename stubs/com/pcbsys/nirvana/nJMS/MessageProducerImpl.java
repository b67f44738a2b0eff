package com.pcbsys.nirvana.nJMS;

import javax.jms.MessageProducer;

/**
 * Stand-in for MessageProducerImpl of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; there is no realm server to
 * reach from here, so connecting fails the way callers handle it.
 */
public abstract class MessageProducerImpl implements MessageProducer {

    /** Sends the messages in one request to the realm. */
    public abstract void send(javax.jms.Message[] messages, int deliveryMode, int priority, long timeToLive)
            throws javax.jms.JMSException;
}
