package com.talrero.sc.auditing.api.logger;

/**
 * An audit logger that writes through a queue to its destination. Fail fast makes a write
 * fail at once when the destination fails, instead of being retried.
 */
public interface IWmCompositeAuditLogger extends IWmAuditLogger {

    void setFailFast(boolean failFast);

    boolean isFailFast();
}
