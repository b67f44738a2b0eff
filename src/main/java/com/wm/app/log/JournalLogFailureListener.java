package com.wm.app.log;

/**
 * Told when a consumer fails to write the entries it receives.
 */
public interface JournalLogFailureListener {
    void logFailure(JournalLogConsumer consumer, Throwable failure);
}
