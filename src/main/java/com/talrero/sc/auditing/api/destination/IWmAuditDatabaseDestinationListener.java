package com.talrero.sc.auditing.api.destination;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Told when writing to a database audit destination fails.
 */
public interface IWmAuditDatabaseDestinationListener {

    void logInvokeSQLError(String destinationName, Connection conn, SQLException exception);
}
