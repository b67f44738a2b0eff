package com.wm.app.b2b.server.util;

import com.wm.app.b2b.server.Server;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Helpers for JDBC resources taken from the server's connection pools. */
public final class DBUtil {

    private DBUtil() {
    }

    /** Closes the statement; null and close errors are ignored. */
    public static void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                Server.logError(e);
            }
        }
    }

    /** Closes the result set; null and close errors are ignored. */
    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                Server.logError(e);
            }
        }
    }

    /**
     * Drops a connection that may be broken from its pool instead of returning it, after rolling
     * back any open transaction.
     */
    public static void removeConnection(IJDBCConnPool pool, Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            if (!conn.isClosed() && !conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException e) {
            Server.logError(e);
        }
        try {
            if (pool != null) {
                pool.removeConnection(conn);
            } else {
                conn.close();
            }
        } catch (SQLException e) {
            Server.logError(e);
        }
    }
}
