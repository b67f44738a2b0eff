/*
 * Holds the settings of one audit logger as plain mutable fields behind the IAuditLoggerConfig
 * getters. Every value except the logger name has a setter; the name is fixed at construction.
 * Fields that are never set keep Java defaults (false, 0, null), except the queue provider type,
 * which starts as "lwq", and the reader count, which starts at 1. The connection alias is the only
 * derived value, and it is worked out from the provider type and URI on each call.
 */
package com.wm.app.audit.impl;

import com.wm.app.audit.config.IAuditLoggerConfig;

/**
 * The configuration of one of the server's audit loggers, as built by the server and changed
 * through its settings.
 */
public class AuditLoggerDefaultConfig implements IAuditLoggerConfig {

    /** The queue provider URI of a messaging connection alias is this prefix and the alias. */
    static final String UM_URI_PREFIX = "um:";

    /**
     * Set once by the constructor; no setter changes it.
     */
    private final String loggerName;
    /**
     * These fields back the IAuditLoggerConfig getters one to one and can change at any time
     * through their setters.
     */
    private boolean enabled;
    private String level;
    private boolean destinationDatabase;
    private String queueName;
    private int queueSize;
    private boolean asynchronous;
    private boolean guaranteed;
    private int retries;
    private long backoff;
    /**
     * Starts on the local queue, so getConnectionAlias returns null until this is set to "um".
     */
    private String queueProviderType = "lwq";
    private String queueProviderUri;
    /**
     * One queue reader unless a caller sets another count.
     */
    private int numberOfReadersForQueue = 1;
    private String dbDestinationName;
    private String dbDestinationUri;
    private String fsDestinationName;
    private String fsDestinationUri;

    public AuditLoggerDefaultConfig(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLoggerName() { return loggerName; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }
    public boolean isDestinationDatabase() { return destinationDatabase; }
    public void setDestinationDatabase(boolean database) { this.destinationDatabase = database; }
    public String getQueueName() { return queueName; }
    public void setQueueName(String queueName) { this.queueName = queueName; }
    public int getQueueSize() { return queueSize; }
    public void setQueueSize(int queueSize) { this.queueSize = queueSize; }
    public boolean isAsynchronous() { return asynchronous; }
    public void setAsynchronous(boolean asynchronous) { this.asynchronous = asynchronous; }
    public boolean isGuaranteed() { return guaranteed; }
    public void setGuaranteed(boolean guaranteed) { this.guaranteed = guaranteed; }
    public int getRetries() { return retries; }
    public void setRetries(int retries) { this.retries = retries; }
    public long getBackoff() { return backoff; }
    public void setBackoff(long backoff) { this.backoff = backoff; }

    /** "lwq" for the local queue, "um" for a messaging provider. */
    public String getQueueProviderType() { return queueProviderType; }
    public void setQueueProviderType(String type) { this.queueProviderType = type; }
    public String getQueueProviderUri() { return queueProviderUri; }
    public void setQueueProviderUri(String uri) { this.queueProviderUri = uri; }
    public int getNumberOfReadersForQueue() { return numberOfReadersForQueue; }
    public void setNumberOfReadersForQueue(int count) { this.numberOfReadersForQueue = count; }

    /**
     * The connection alias of a messaging queue provider: its URI without the prefix.
     */
    public String getConnectionAlias() {
        // There is no alias unless the type is exactly "um" (case-sensitive) and a URI is set. For
        // example, type "lwq" with URI "um:x" gives null.
        if (!"um".equals(queueProviderType) || queueProviderUri == null) {
            return null;
        }
        // The prefix is removed when present, and a URI without it is returned whole. For example,
        // "um:alias1" and "alias1" both give "alias1".
        return queueProviderUri.startsWith(UM_URI_PREFIX) ? queueProviderUri.substring(UM_URI_PREFIX.length()) : queueProviderUri;
    }

    public String getDBDestinationName() { return dbDestinationName; }
    public void setDBDestinationName(String name) { this.dbDestinationName = name; }
    public String getDBDestinationUri() { return dbDestinationUri; }
    public void setDBDestinationUri(String uri) { this.dbDestinationUri = uri; }
    public String getFSDestinationName() { return fsDestinationName; }
    public void setFSDestinationName(String name) { this.fsDestinationName = name; }
    public String getFSDestinationUri() { return fsDestinationUri; }
    public void setFSDestinationUri(String uri) { this.fsDestinationUri = uri; }
}
