package com.wm.app.log;

import com.wm.app.log.impl.basic.BasicLogEntry;

import java.util.Collection;
import java.util.Collections;

/**
 * Makes journal log entries and hands them to the consumers of its manager.
 */
public class JournalLogProducer {

    private final Collection<JournalLogConsumer> consumers;

    protected JournalLogProducer() {
        this(Collections.emptyList());
    }

    public JournalLogProducer(Collection<JournalLogConsumer> consumers) {
        this.consumers = consumers;
    }

    /**
     * Logs an entry whose bundle key is "major.minor" when lookupByMajor is true and the minor
     * code alone otherwise.
     */
    public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level, String dfltTxt, Object[] parms, boolean lookupByMajor) {
        if (!anyListeners(productId, majorCode, level)) {
            return;
        }
        logEntry(new BasicLogEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms, lookupByMajor));
    }

    public void logEntry(String bundle, String productId, int majorCode, int minorCode, int level, String dfltTxt, Object[] parms) {
        logEntry(bundle, productId, majorCode, minorCode, level, dfltTxt, parms, true);
    }

    public void logEntry(JournalLogEntry entry) {
        for (JournalLogConsumer c : consumers) {
            c.deliver(entry);
        }
    }

    /**
     * Whether any consumer would let an entry of this product, major code and level through.
     */
    public boolean anyListeners(String productId, int majorCode, int level) {
        for (JournalLogConsumer c : consumers) {
            if (c.accepts(productId, majorCode, level)) {
                return true;
            }
        }
        return false;
    }
}
