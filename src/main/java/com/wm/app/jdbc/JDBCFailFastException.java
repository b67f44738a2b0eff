package com.wm.app.jdbc;

import java.sql.SQLException;

/**
 * The exception thrown when fail-fast mode triggers an SQL exception.  Used to differentiate the
 * fail fast generated exception from others thrown by JDBC drivers.
 *
 */
public class JDBCFailFastException extends SQLException {

    /**
     * A distinct type lets callers tell fail-fast errors apart from driver SQLExceptions using
     * instanceof.
     */
    public JDBCFailFastException(String reason) {
        super(reason);
    }
}
