// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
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
