// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;

/**
 * A consumer of the Broker JMS provider, which fetches up to a number of messages at once.
 */
public interface WmMessageConsumer extends MessageConsumer {

    void setMaxReceive(int maxReceive) throws JMSException;
}
