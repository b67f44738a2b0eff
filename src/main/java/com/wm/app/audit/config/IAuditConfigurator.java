package com.wm.app.audit.config;

import com.wm.app.audit.AuditException;

import java.io.File;
import java.io.IOException;

/**
 * Reads and changes the configuration of the server's audit loggers.
 */
public interface IAuditConfigurator {

    boolean loggerExists(String loggerName);

    boolean loggerEnabled(String loggerName);

    void addLogger(IAuditLoggerConfig config) throws AuditException;

    IAuditLoggerConfig createAuditLoggerConfig(String loggerName, String queueName, boolean isDatabase, boolean isGuaranteed,
            int queueSize, int retries, long waitTime, String level, boolean isAsynchronous, boolean isEnabled,
            String defaultDBName, String defaultDBUri, String defaultFSName, String defaultFSUri);

    /**
     * Writes the audit configuration file and the file of logger defaults where they are
     * missing.
     */
    void createAuditConfigFile(File file, File defaultsFile) throws IOException;
}
