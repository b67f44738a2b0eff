// Stand-in for a class of the broker's JMS provider library, which no package registry serves; written
// from what this program calls. Connections need the broker client, which refuses here.
package com.talrero.jms.impl;

import com.talrero.jms.WmQueue;

import java.io.Serializable;

/**
 * A queue by its name (the client name on the Broker).
 */
public class WmQueueImpl implements WmQueue, Serializable {

    private static final long serialVersionUID = 1L;

    private final String _name;

    public WmQueueImpl(String name) {
        _name = name;
    }

    private boolean _sharedState;
    private int _sharedStateOrdering;
    private boolean _priorityOrdering;

    public String getQueueName() {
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
        return o instanceof WmQueueImpl && _name.equals(((WmQueueImpl) o)._name);
    }

    public int hashCode() {
        return _name.hashCode();
    }

    public String toString() {
        return _name;
    }
}
