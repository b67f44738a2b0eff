/*
 * Declares the keeper of JDBC pools, each built from one driver, pool and function setting and
 * then found by function alias. A connection taken by alias goes back through releaseConnection,
 * or out through removeConnection, under that same alias. Cached statements are added, fetched and
 * removed by alias, handle and connection together. Pools can be reinitialised one by one or all
 * at once.
 */
package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps the server's JDBC connection pools and hands out their connections by function alias.
 */
public interface IJDBCConnPoolMgr {

    void createConnPool(IJDBCDriverConfig driverCfg, IJDBCConnPoolConfig poolCfg,
            IJDBCFunctionConfig funcCfg, boolean test) throws SQLException;

    void start();

    IJDBCConnPool getConnPool(String alias);

    Connection getConnection(String alias) throws SQLException;

    Connection getConnection(String alias, int t) throws SQLException;

    void releaseConnection(String alias, Connection conn) throws SQLException;

    void removeConnection(String alias, Connection conn) throws SQLException;

    void addCacheStatement(String alias, String handle, Connection conn, Statement stmt) throws SQLException;

    Statement getCacheStatement(String alias, String handle, Connection conn) throws SQLException;

    void removeCacheStatement(String alias, String handle, Connection conn) throws SQLException;

    void removeConnPool(String alias) throws SQLException;

    void reinitPool(String alias) throws SQLException;

    void reinitAllPools() throws SQLException;

    void close() throws SQLException;
}
