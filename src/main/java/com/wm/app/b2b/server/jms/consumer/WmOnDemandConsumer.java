package com.wm.app.b2b.server.jms.consumer;

import com.talrero.jms.impl.WmJMSInputStream;
import com.wm.app.b2b.server.jms.ConnectionAlias;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * An on-demand consumer of the Broker JMS provider, which also receives streams (a bytes message
 * read as an input stream).
 */
public class WmOnDemandConsumer extends OnDemandConsumer {

    WmOnDemandConsumer(ConnectionAlias alias, Session session, MessageConsumer consumer) {
        super(alias, session, consumer);
    }

    /** The next stream, waiting up to waitTime ms; null when none came. */
    public WmJMSInputStream receiveWmJMSInputStream(long waitTime) throws JMSException {
        Message m = receive(waitTime);
        if (m == null) {
            return null;
        }
        if (!(m instanceof BytesMessage)) {
            throw new JMSException("Not a stream message: " + m.getClass().getName());
        }
        return new WmJMSInputStream((BytesMessage) m);
    }
}
