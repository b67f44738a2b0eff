package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.message.IDataMessage;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * A producer that sends to one destination directly, outside the connection aliases.
 */
public interface DirectProducer {

    BytesMessage createBytesMessage() throws JMSSubsystemException;

    TextMessage createTextMessage() throws JMSSubsystemException;

    void send(IDataMessage idataMessage) throws JMSSubsystemException;

    /** Sends and waits up to waitTime ms for the reply; null when none came. */
    Message sendAndWait(String replyToDestinationName, int replyToDestinationType, IDataMessage idataMessage, long waitTime)
            throws JMSSubsystemException;

    void close() throws JMSSubsystemException;
}
