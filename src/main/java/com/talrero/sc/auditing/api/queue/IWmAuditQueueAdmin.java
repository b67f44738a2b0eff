package com.talrero.sc.auditing.api.queue;

/**
 * Runs the queue between audit loggers and a destination.
 */
public interface IWmAuditQueueAdmin {

    String getName();

    void setReaderThreadsCount(int count);

    int getReaderThreadsCount();
}
