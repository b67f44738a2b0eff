package com.talrero.sc.auditing.api.config;

/**
 * Makes the parts of an auditing configuration and reads and writes configuration files (found
 * in the server's config directory). A file that cannot be read gives an empty configuration;
 * one that cannot be written is reported in the server log.
 */
public interface IWmAuditingConfigurator {

    IWmLoggerConfig createLoggerConfig();

    IWmQueueConfig createQueueConfig();

    IWmDestinationConfig createDestinationConfig();

    IWmRolloverConfig createRolloverConfig();

    IWmQueueProvider createQueueProvider();

    IWmQueueProvider createQueueProvider(IWmQueueProvider.QueueProviderType type, String uri, int readerThreads);

    IWmAltOutputConfig createAltOutputConfig(IWmAltOutputConfig.AltDestination destination, String format, String fieldDelimiter, String recordDelimiter);

    IWmAltOutputConfig createJSONAltOutputConfig(IWmAltOutputConfig.AltDestination destination, String id);

    IWmAuditingConfig readAuditingConfig(String fileName);

    void writeAuditingConfig(IWmAuditingConfig config, String fileName);

    /**
     * Adds the logger, and the queue and destination it names unless the file already has them,
     * to the configuration in the file, saves it and returns it.
     */
    IWmAuditingConfig addAndSaveNewConfig(String fileName, IWmLoggerConfig logger, IWmQueueConfig queue, IWmDestinationConfig destination);
}
