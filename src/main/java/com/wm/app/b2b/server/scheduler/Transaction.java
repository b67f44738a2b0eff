package com.wm.app.b2b.server.scheduler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One statement run on a connection of the scheduler's pool. close() gives the connection back;
 * remove() drops it after a failure.
 */
public abstract class Transaction {

    protected final Connection connection;
    protected final PreparedStatement statement;

    protected Transaction(String sql) throws SQLException {
        connection = ScheduleDB.getConnection();
        try {
            statement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            ScheduleDB.removeConnection(connection);
            throw e;
        }
    }

    /** The prepared statement, for binding parameters before execute(). */
    public PreparedStatement getStatement() {
        return statement;
    }

    /** Closes the statement and returns the connection to the pool. */
    public void close() {
        closeStatement();
        ScheduleDB.releaseConnection(connection);
    }

    /** Closes the statement of t and drops its connection; a null t is ignored. */
    public static void remove(Transaction t) {
        if (t != null) {
            t.closeStatement();
            ScheduleDB.removeConnection(t.connection);
        }
    }

    private void closeStatement() {
        try {
            statement.close();
        } catch (SQLException e) {
            ScheduleManager.debug(e);
        }
    }
}
