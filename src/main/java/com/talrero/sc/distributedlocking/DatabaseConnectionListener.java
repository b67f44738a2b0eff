package com.talrero.sc.distributedlocking;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Told when a database operation of the lock manager failed, so that a dead connection or pool
 * can be dealt with.
 */
public interface DatabaseConnectionListener {

    void notifySQLError(Connection connection, SQLException exception);
}
