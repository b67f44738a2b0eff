/*
 * Wraps one driver connection of a JDBC pool and passes every Connection call through to it. It
 * also keeps the pool's bookkeeping: in use or available, since when, whether it went bad (dirty),
 * and statements cached by handle. The flags are volatile and the cache is guarded by the object's
 * monitor, so another thread, such as the pool sweeper, can read them. close() ends the driver
 * connection itself.
 */
package com.wm.app.jdbc;

import java.sql.*;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection of a JDBC connection pool. It opens its database connection with the pool's URL
 * and login and passes every call on to it; besides, it keeps the pool's bookkeeping: whether it
 * is in use or available (and since when), whether it went bad while in use (dirty: the pool
 * drops it on release), and the statements cached on it by handle. close() closes the database
 * connection; callers give connections back through the pool instead.
 */
public class JDBCConnection implements Connection {

    /**
     * The driver connection that all delegated calls reach; it is opened once, in the constructor,
     * and never replaced.
     */
    private final Connection conn;
    /**
     * Statements by handle, read and written only under this object's monitor. A second put with
     * the same handle replaces the first entry, and close() closes only statements still in the
     * map.
     */
    private final Map<String, Statement> cachedStatements = new HashMap<String, Statement>();
    /**
     * Starts true, so a freshly opened connection counts as available until setInUse is called.
     * Volatile, so a reader on another thread sees the latest write without a lock.
     */
    private volatile boolean avail = true;
    private volatile boolean dirty;
    /**
     * Set at construction, so a connection that was never handed out ages from the moment it was
     * opened.
     */
    private volatile long lastUsed = System.currentTimeMillis();

    /**
     * If DriverManager cannot connect, the SQLException leaves the constructor, so no wrapper
     * exists without an open driver connection.
     */
    public JDBCConnection(JDBCConnectionPool pool) throws SQLException {
        conn = DriverManager.getConnection(pool.getUrlWithParms(), pool.getUserid(), pool.getPassword());
        conn.setAutoCommit(pool.isAutoCommit());
        // The isolation level is applied only when the pool sets one; otherwise the driver's
        // default stays.
        if (pool.isIsolationLevelSet())
            conn.setTransactionIsolation(pool.getIsolationLevel());
    }

    public boolean isAvail() {
        return avail;
    }

    /** Marks the connection as given back to the pool. */
    public void setAvail() {
        avail = true;
        // Resets the idle clock at return. For example, a connection given back at 1000 ms with a
        // 30000 ms timeout becomes expired only after 31000 ms.
        lastUsed = System.currentTimeMillis();
    }

    /** Marks the connection as handed out. */
    public void setInUse() {
        avail = false;
        // The time is updated here too, but isExpired ignores it while the connection is in use,
        // because avail is false.
        lastUsed = System.currentTimeMillis();
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Marks the connection to be dropped when it comes back to the pool. */
    public void setDirtyConnection() {
        // Nothing in this class clears the flag, so once set it stays for the life of the object.
        dirty = true;
    }

    /** Whether the connection has been available and unused for longer than the idle timeout (ms). */
    public boolean isExpired(int idleTimeout) {
        // A timeout of zero or less turns expiry off. With lastUsed at 10000 and a timeout of
        // 30000, the result is false at now 40000 (30000 is not greater) and true at 40001.
        return avail && idleTimeout > 0 && System.currentTimeMillis() - lastUsed > idleTimeout;
    }

    public synchronized void addCacheStatement(String handle, Statement stmt) {
        cachedStatements.put(handle, stmt);
    }

    public synchronized void removeCacheStatement(String handle) {
        cachedStatements.remove(handle);
    }

    /**
     * Yields null for a handle that was never added or was already removed.
     */
    public synchronized Statement getCacheStatement(String handle) {
        return cachedStatements.get(handle);
    }

    /** Closes the cached statements and the database connection. */
    public void close() throws SQLException {
        // The lock covers only the cache, so a concurrent add, remove or get waits until the
        // statements are closed and the map is cleared.
        synchronized (this) {
            for (Statement s : cachedStatements.values()) {
                try {
                    // A statement's SQLException is swallowed so that the remaining statements and
                    // the connection still get closed. A runtime exception would still escape.
                    s.close();
                } catch (SQLException e) {
                    // the connection is closed next
                }
            }
            // Clearing the map means a second close() finds no statements left to close.
            cachedStatements.clear();
        }
        // Runs outside the lock, and its SQLException reaches the caller.
        conn.close();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // A type this wrapper implements, such as Connection or JDBCConnection itself, yields the
        // wrapper, not the driver connection; any other type is asked of the driver.
        return iface.isInstance(this) ? iface.cast(this) : conn.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Answers in step with unwrap: true for types of the wrapper first, then whatever the
        // driver reports.
        return iface.isInstance(this) || conn.isWrapperFor(iface);
    }

    /**
     * Statements come straight from the driver connection and are not cached. Caching happens only
     * through addCacheStatement.
     */
    public Statement createStatement() throws SQLException {
        return conn.createStatement();
    }

    public PreparedStatement prepareStatement(String a0) throws SQLException {
        return conn.prepareStatement(a0);
    }

    public CallableStatement prepareCall(String a0) throws SQLException {
        return conn.prepareCall(a0);
    }

    public String nativeSQL(String a0) throws SQLException {
        return conn.nativeSQL(a0);
    }

    /**
     * The pool's auto-commit setting is applied only in the constructor. A change here stays on
     * the driver connection until it is changed again.
     */
    public void setAutoCommit(boolean a0) throws SQLException {
        conn.setAutoCommit(a0);
    }

    public boolean getAutoCommit() throws SQLException {
        return conn.getAutoCommit();
    }

    public void commit() throws SQLException {
        conn.commit();
    }

    public void rollback() throws SQLException {
        conn.rollback();
    }

    public boolean isClosed() throws SQLException {
        return conn.isClosed();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return conn.getMetaData();
    }

    public void setReadOnly(boolean a0) throws SQLException {
        conn.setReadOnly(a0);
    }

    public boolean isReadOnly() throws SQLException {
        return conn.isReadOnly();
    }

    public void setCatalog(String a0) throws SQLException {
        conn.setCatalog(a0);
    }

    public String getCatalog() throws SQLException {
        return conn.getCatalog();
    }

    /**
     * Like auto-commit, a level set here stays on the driver connection after it returns to the
     * pool.
     */
    public void setTransactionIsolation(int a0) throws SQLException {
        conn.setTransactionIsolation(a0);
    }

    public int getTransactionIsolation() throws SQLException {
        return conn.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        return conn.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        conn.clearWarnings();
    }

    public Statement createStatement(int a0, int a1) throws SQLException {
        return conn.createStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
        return conn.prepareStatement(a0, a1, a2);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
        return conn.prepareCall(a0, a1, a2);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return conn.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
        conn.setTypeMap(a0);
    }

    public void setHoldability(int a0) throws SQLException {
        conn.setHoldability(a0);
    }

    public int getHoldability() throws SQLException {
        return conn.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        return conn.setSavepoint();
    }

    public Savepoint setSavepoint(String a0) throws SQLException {
        return conn.setSavepoint(a0);
    }

    public void rollback(Savepoint a0) throws SQLException {
        conn.rollback(a0);
    }

    public void releaseSavepoint(Savepoint a0) throws SQLException {
        conn.releaseSavepoint(a0);
    }

    public Statement createStatement(int a0, int a1, int a2) throws SQLException {
        return conn.createStatement(a0, a1, a2);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
        return conn.prepareStatement(a0, a1, a2, a3);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
        return conn.prepareCall(a0, a1, a2, a3);
    }

    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
        return conn.prepareStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
        return conn.prepareStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
        return conn.prepareStatement(a0, a1);
    }

    public Clob createClob() throws SQLException {
        return conn.createClob();
    }

    public Blob createBlob() throws SQLException {
        return conn.createBlob();
    }

    public NClob createNClob() throws SQLException {
        return conn.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return conn.createSQLXML();
    }

    public boolean isValid(int a0) throws SQLException {
        return conn.isValid(a0);
    }

    public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
        conn.setClientInfo(a0, a1);
    }

    public void setClientInfo(Properties a0) throws SQLClientInfoException {
        conn.setClientInfo(a0);
    }

    public String getClientInfo(String a0) throws SQLException {
        return conn.getClientInfo(a0);
    }

    public Properties getClientInfo() throws SQLException {
        return conn.getClientInfo();
    }

    public Array createArrayOf(String a0, Object[] a1) throws SQLException {
        return conn.createArrayOf(a0, a1);
    }

    public Struct createStruct(String a0, Object[] a1) throws SQLException {
        return conn.createStruct(a0, a1);
    }

    public void setSchema(String a0) throws SQLException {
        conn.setSchema(a0);
    }

    public String getSchema() throws SQLException {
        return conn.getSchema();
    }

    /**
     * Only the driver connection is aborted. The cached statements and the avail and dirty flags
     * are left as they were.
     */
    public void abort(Executor a0) throws SQLException {
        conn.abort(a0);
    }

    public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
        conn.setNetworkTimeout(a0, a1);
    }

    public int getNetworkTimeout() throws SQLException {
        return conn.getNetworkTimeout();
    }
}
