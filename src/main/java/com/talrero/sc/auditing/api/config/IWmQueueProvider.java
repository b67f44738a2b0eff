package com.talrero.sc.auditing.api.config;

/**
 * The provider of a persistent audit queue: its type, its address and how many threads read
 * from it.
 */
public interface IWmQueueProvider {

    enum QueueProviderType { LWQ, UM }

    QueueProviderType getProviderType();

    String getURI();

    int getNumReaderThreads();

    void setNumReaderThreads(int count);
}
