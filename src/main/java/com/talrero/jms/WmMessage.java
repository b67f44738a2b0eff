package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message of the Broker JMS provider; it can be acknowledged on its own, without the other
 * messages received in its session.
 */
public interface WmMessage extends Message {

    void explicitAcknowledge() throws JMSException;
}
