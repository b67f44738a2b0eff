package com.talrero.sc.auditing.logger;

import com.talrero.sc.auditing.api.logger.IWmAuditLogger;

/**
 * An audit logger whose queue can be set to fail at once when its provider fails.
 */
public interface IWmFailableQueueLogger extends IWmAuditLogger {

    boolean isInQueueFailFast();

    void setQueueFailFast(boolean failFast);
}
