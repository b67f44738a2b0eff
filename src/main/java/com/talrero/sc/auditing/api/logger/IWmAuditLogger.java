package com.talrero.sc.auditing.api.logger;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.WmAuditException;

import java.util.UUID;

/**
 * Writes audit records of one record type to its destination.
 */
public interface IWmAuditLogger {

    String getName();

    /** The context ids that the next records are written under, innermost last. */
    void setContextStack(UUID[] contexts);

    void logRecord(IWmAuditRecord record) throws WmAuditException;

    void logRecord(IWmAuditRecord[] records) throws WmAuditException;

    /**
     * Writes records that could not be logged to the failed-audit destination; false when that
     * fails too.
     */
    boolean failRecord(IWmAuditRecord record);

    boolean failRecord(IWmAuditRecord[] records);
}
