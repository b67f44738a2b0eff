package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A pool of JDBC connections to one database, shared by the functions that use it.
 */
public interface IJDBCConnPool {

    String getPoolName();
    int getMaxConnections();
    int getMinConnections();
    int size();
    int avail();
    Connection getConnection() throws SQLException;
    Connection getConnection(int time) throws SQLException;
    Connection getConnection(int t, Boolean autoCommit) throws SQLException;
    void releaseConnection(Connection conn) throws SQLException;
    void removeConnection(Connection conn) throws SQLException;
    void removeConnection(Connection conn, String diag) throws SQLException;
    int getDBVendor();
    void setTestConnStatement(String _testConnStatement);
    /** Whether the connection still works (the pool's test statement runs on it). */
    boolean testConnection(Connection conn);
}
