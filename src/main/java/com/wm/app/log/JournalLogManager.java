package com.wm.app.log;

/**
 * Joins the producers of journal log entries to the consumers that write them.
 */
public interface JournalLogManager {

    JournalLogProducer createProducer();

    JournalLogConsumer createConsumer();

    void registerFailureNotify(JournalLogFailureListener listener);
}
