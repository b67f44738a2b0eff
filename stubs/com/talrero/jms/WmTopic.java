// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * A topic of the Broker JMS provider and how the Broker keeps its messages: shared state
 * (several clients share it), the order kept for shared state, and priority ordering.
 */
public interface WmTopic extends Topic {

    String getName() throws JMSException;

    boolean getSharedState() throws JMSException;

    void setSharedState(boolean sharedState) throws JMSException;

    int getSharedStateOrdering() throws JMSException;

    void setSharedStateOrdering(int ordering) throws JMSException;

    boolean getPriorityOrdering() throws JMSException;

    void setPriorityOrdering(boolean priorityOrdering) throws JMSException;
}
