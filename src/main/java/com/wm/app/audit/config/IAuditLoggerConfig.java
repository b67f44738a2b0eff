package com.wm.app.audit.config;

/**
 * The configuration of one of the server's audit loggers: whether it runs and at what level,
 * whether it writes to a database or to files, its queue and retry settings, and its default
 * database and file destinations.
 */
public interface IAuditLoggerConfig {

    String getLoggerName();

    boolean isEnabled();

    String getLevel();

    boolean isDestinationDatabase();

    String getQueueName();

    int getQueueSize();

    boolean isAsynchronous();

    boolean isGuaranteed();

    int getRetries();

    long getBackoff();

    /** The messaging connection alias of the logger's queue provider, null for none. */
    String getConnectionAlias();

    String getDBDestinationName();

    String getDBDestinationUri();

    String getFSDestinationName();

    String getFSDestinationUri();
}
