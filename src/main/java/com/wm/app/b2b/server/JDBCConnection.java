package com.wm.app.b2b.server;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The server's JDBC connection of the DB connection manager: a database connection opened through
 * the named driver class for a URL and user (or a set of connection properties). gDebugStream is
 * the JDBC debug stream: while it is set, the JDBC helpers write their debug output (stored
 * procedure signatures) to the DriverManager log; while null they write none.
 */
public class JDBCConnection extends DBConnection {

    public static PrintWriter gDebugStream = null;

    private final Connection conn;

    public JDBCConnection(String url, String user, String pass, String className) throws DBConnectionException {
        this.url = url;
        this.user = user;
        conn = open(url, className, user, pass, null);
    }

    public JDBCConnection(String url, Properties props, String className) throws DBConnectionException {
        this.url = url;
        this.user = props.getProperty("user");
        conn = open(url, className, null, null, props);
    }

    private static Connection open(String url, String className, String user, String pass, Properties props)
            throws DBConnectionException {
        try {
            if (className != null && className.length() > 0) {
                Class.forName(className);
            }
            return props != null ? DriverManager.getConnection(url, props) : DriverManager.getConnection(url, user, pass);
        } catch (ClassNotFoundException e) {
            throw new DBConnectionException("JDBC driver class not found: " + className);
        } catch (SQLException e) {
            throw new DBConnectionException(e.getMessage());
        }
    }

    /** Whether the database connection is closed or cannot be asked. */
    public boolean isClosed() {
        try {
            return conn.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    public void close() {
        try {
            conn.close();
        } catch (SQLException e) {
            // the connection is gone either way
        }
    }
}
