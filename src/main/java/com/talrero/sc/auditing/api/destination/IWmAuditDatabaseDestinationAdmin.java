package com.talrero.sc.auditing.api.destination;

/**
 * Runs a database audit destination, and tells its listeners when the database fails or comes
 * back.
 */
public interface IWmAuditDatabaseDestinationAdmin extends IWmAuditDestinationAdmin {

    void addDatabaseDestinationListener(IWmAuditDatabaseDestinationListener listener);
}
