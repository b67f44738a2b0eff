package com.wm.app.log;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Receives the entries of a journal log manager and hands those that pass its filter to its
 * listener. The filter lets an entry through when its level is at most the filter level and,
 * if product ids are set, its product is among them (and its major code among that product's
 * codes, when codes are given).
 */
public class JournalLogConsumer {

    /** Product id to the major codes of interest; an empty array means every code. */
    protected final Hashtable<String, int[]> productFilter = new Hashtable<>();
    protected volatile int filterLevel = 3;
    protected volatile JournalLogListener listener;
    private final Collection<JournalLogFailureListener> failureListeners;

    public JournalLogConsumer() {
        this(Collections.emptyList());
    }

    public JournalLogConsumer(Collection<JournalLogFailureListener> failureListeners) {
        this.failureListeners = failureListeners;
    }

    public void setListener(JournalLogListener listener) {
        this.listener = listener;
    }

    public void setFilterLevel(int level) {
        this.filterLevel = level;
    }

    public int getFilterLevel() {
        return filterLevel;
    }

    public void addFilterProductId(String prodId) {
        addFilterProductId(prodId, new int[0]);
    }

    public void addFilterProductId(String prodId, int[] majors) {
        if (prodId != null) {
            productFilter.put(prodId, majors == null ? new int[0] : majors.clone());
        }
    }

    public void removeFilterProductId(String prodId) {
        if (prodId != null) {
            productFilter.remove(prodId);
        }
    }

    /**
     * The product filter: product id to a Hashtable of its major codes (Integer to Integer).
     */
    public Hashtable getFilterProductIds() {
        Hashtable<String, Hashtable<Integer, Integer>> copy = new Hashtable<>();
        for (Enumeration<String> e = productFilter.keys(); e.hasMoreElements(); ) {
            String id = e.nextElement();
            Hashtable<Integer, Integer> majors = new Hashtable<>();
            for (int m : productFilter.get(id)) {
                majors.put(m, m);
            }
            copy.put(id, majors);
        }
        return copy;
    }

    /**
     * Whether an entry of this product, major code and level passes the filter.
     */
    public boolean accepts(String productId, int major, int level) {
        if (level > filterLevel) {
            return false;
        }
        if (productFilter.isEmpty()) {
            return true;
        }
        int[] majors = productId == null ? null : productFilter.get(productId);
        if (majors == null) {
            return false;
        }
        if (majors.length == 0) {
            return true;
        }
        for (int m : majors) {
            if (m == major) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the entry to the listener when it passes the filter.
     */
    public void deliver(JournalLogEntry entry) {
        JournalLogListener l = listener;
        if (l != null && accepts(entry.getProductId(), entry.getMajor(), entry.getLevel())) {
            l.processEntry(entry);
        }
    }

    /**
     * Tells the failure listeners of the manager that this consumer could not write.
     */
    public void failureNotify(Throwable failure) {
        for (JournalLogFailureListener fl : failureListeners) {
            fl.logFailure(this, failure);
        }
    }
}
