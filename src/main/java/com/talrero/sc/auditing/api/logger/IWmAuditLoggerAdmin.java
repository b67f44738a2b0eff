package com.talrero.sc.auditing.api.logger;

import com.talrero.sc.auditing.api.config.IWmLoggerConfig;

/**
 * Runs an audit logger.
 */
public interface IWmAuditLoggerAdmin {

    IWmLoggerConfig getConfiguration();
}
