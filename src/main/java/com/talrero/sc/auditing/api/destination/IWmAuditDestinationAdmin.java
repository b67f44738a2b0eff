package com.talrero.sc.auditing.api.destination;

import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.WmAuditException;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;

/**
 * Runs an audit destination: writes the records that reach it.
 */
public interface IWmAuditDestinationAdmin {

    IWmDestinationConfig getConfiguration();

    /**
     * Writes the records in order; the exception tells how many were written.
     */
    void write(IWmAuditRecord[] records) throws WmAuditException;

    void close();
}
