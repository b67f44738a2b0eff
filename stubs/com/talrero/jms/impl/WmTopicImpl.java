// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.impl;

import com.talrero.jms.WmTopic;

import java.io.Serializable;

/**
 * A topic by its name (the document type name on the Broker).
 */
public class WmTopicImpl implements WmTopic, Serializable {

    private static final long serialVersionUID = 1L;

    private final String _name;

    public WmTopicImpl(String name) {
        _name = name;
    }

    private boolean _sharedState;
    private int _sharedStateOrdering;
    private boolean _priorityOrdering;

    public String getTopicName() {
        return _name;
    }

    public String getName() {
        return _name;
    }

    public boolean getSharedState() { return _sharedState; }
    public void setSharedState(boolean sharedState) { _sharedState = sharedState; }
    public int getSharedStateOrdering() { return _sharedStateOrdering; }
    public void setSharedStateOrdering(int ordering) { _sharedStateOrdering = ordering; }
    public boolean getPriorityOrdering() { return _priorityOrdering; }
    public void setPriorityOrdering(boolean priorityOrdering) { _priorityOrdering = priorityOrdering; }

    public boolean equals(Object o) {
        return o instanceof WmTopicImpl && _name.equals(((WmTopicImpl) o)._name);
    }

    public int hashCode() {
        return _name.hashCode();
    }

    public String toString() {
        return _name;
    }
}
