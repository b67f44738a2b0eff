package com.wm.app.log;

/**
 * Receives the entries that a consumer lets through its filter.
 */
public interface JournalLogListener {
    void processEntry(JournalLogEntry entry);
}
