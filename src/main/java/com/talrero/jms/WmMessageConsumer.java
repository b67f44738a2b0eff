package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;

/**
 * A consumer of the Broker JMS provider, which fetches up to a number of messages at once.
 */
public interface WmMessageConsumer extends MessageConsumer {

    void setMaxReceive(int maxReceive) throws JMSException;
}
