// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * A producer of the Broker JMS provider, which can send several messages in one call.
 */
public interface WmMessageProducer extends MessageProducer {

    void send(Message[] messages, int deliveryMode, int priority, long timeToLive) throws JMSException;
}
