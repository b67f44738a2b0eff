package com.zallador.is.rest;

import com.wm.net.HTTPMethod;

import java.util.Collection;
import java.util.Map;

/***
 * OperationDelta
 * 
 * Used to hold operations changed during RAD generation
 *
 */
public class OperationDelta {

    /**
     * Keys are paths and values are the HTTP methods affected on each path. Any of the three maps
     * may be null if it was never set.
     */
    private Map<String, Collection<HTTPMethod>> added;
    private Map<String, Collection<HTTPMethod>> removed;
    private Map<String, Collection<HTTPMethod>> updated;

    /**
     * @return the added
     */
    public Map<String, Collection<HTTPMethod>> getAdded() {
        return added;
    }

    /**
     * @param added
     *            the added to set
     */
    public void setAdded(Map<String, Collection<HTTPMethod>> added) {
        this.added = added;
    }

    /**
     * @return the removed
     */
    public Map<String, Collection<HTTPMethod>> getRemoved() {
        return removed;
    }

    /**
     * @param removed
     *            the removed to set
     */
    public void setRemoved(Map<String, Collection<HTTPMethod>> removed) {
        this.removed = removed;
    }

    /**
     * @return the updated
     */
    public Map<String, Collection<HTTPMethod>> getUpdated() {
        return updated;
    }

    /**
     * @param updated
     *            the updated to set
     */
    public void setUpdated(Map<String, Collection<HTTPMethod>> updated) {
        this.updated = updated;
    }
}
