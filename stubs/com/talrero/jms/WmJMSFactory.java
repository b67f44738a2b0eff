// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms;

import com.talrero.jms.impl.WmQueueImpl;
import com.talrero.jms.impl.WmTopicImpl;

import javax.jms.JMSException;

/**
 * Makes the administered objects of the Broker JMS provider.
 */
public class WmJMSFactory {

    private WmJMSFactory() {
    }

    public static WmConnectionFactory getConnectionFactory() {
        return new WmConnectionFactory(false);
    }

    public static WmConnectionFactory getXAConnectionFactory() {
        return new WmConnectionFactory(true);
    }

    public static WmQueue getQueue(String name) throws JMSException {
        return new WmQueueImpl(name);
    }

    public static WmTopic getTopic(String name) throws JMSException {
        return new WmTopicImpl(name);
    }
}
