package com.talrero.sc.auditing.api.config;

/**
 * The queue between audit loggers and a destination: its name, whether it keeps records over a
 * failure (guaranteed) or in memory only (volatile), its size, and how often and how long apart
 * a failed write is tried again.
 */
public interface IWmQueueConfig {

    enum QueueType { VOLATILE, GUARANTEED }

    String getName();

    void setName(String name);

    QueueType getType();

    void setType(QueueType type);

    boolean isGuaranteed();

    String getDestination();

    void setDestination(String destination);

    int getMaxSize();

    void setMaxSize(int size);

    int getRetries();

    void setRetries(int retries);

    long getBackoff();

    void setBackoff(long millis);

    IWmQueueProvider getProvider();

    void setProvider(IWmQueueProvider provider);
}
