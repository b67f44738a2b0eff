package com.talrero.sc.auditing.api.config;

/**
 * The configuration of the auditing system: its loggers, queues and destinations.
 */
public interface IWmAuditingConfig {

    String getServerId();

    void setServerId(String id);

    /** The size of queues that name none. */
    int getDefaultMaxSize();

    IWmLoggerConfig[] getLoggers();

    void addLogger(IWmLoggerConfig logger);

    void deleteLogger(IWmLoggerConfig logger);

    IWmQueueConfig[] getQueues();

    void addQueue(IWmQueueConfig queue);

    IWmDestinationConfig[] getDestinations();

    void addDestination(IWmDestinationConfig destination);
}
