package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCConnPoolMgr;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.JournalLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the server's JDBC connection pools, one for each function alias, and hands out their
 * connections. Once a pool is used, a background task moves idle connections that have outlived
 * their pool's idle timeout out of the pools and closes them.
 */
public class JDBCConnPoolMgr implements IJDBCConnPoolMgr {

    /** How often the pools are swept for idle connections, in milliseconds. */
    private static final long SWEEP_INTERVAL = 60000;

    private final ConcurrentHashMap<String, JDBCConnectionPool> pools = new ConcurrentHashMap<String, JDBCConnectionPool>();
    private ScheduledExecutorService sweeper;
    private boolean timeoutMgrStarted;
    private boolean closeMgrStarted;
    private boolean started;

    /**
     * Creates the pool of a function. With test true the pool is only tried: one connection is
     * opened and the pool is closed again.
     */
    public void createConnPool(IJDBCDriverConfig driverCfg, IJDBCConnPoolConfig poolCfg,
            IJDBCFunctionConfig funcCfg, boolean test) throws SQLException {
        JDBCConnectionPool pool = new JDBCConnectionPool((JDBCDriverConfig) driverCfg,
                (JDBCConnPoolConfig) poolCfg, (JDBCFunctionConfig) funcCfg, this);
        if (test) {
            pool.start();
            try {
                Connection c = pool.getConnection();
                if (c == null)
                    throw new SQLException("No connection could be opened for " + funcCfg.getName());
                pool.releaseConnection(c);
            } finally {
                pool.close(false, true);
            }
            return;
        }
        JDBCConnectionPool old = pools.put(funcCfg.getName(), pool);
        if (old != null)
            old.close(true, true);
        if (started)
            start(pool);
    }

    /** Opens every pool for callers. */
    public synchronized void start() {
        started = true;
        for (JDBCConnectionPool pool : pools.values())
            start(pool);
    }

    /**
     * Opens the pool and learns its database's vendor from a first connection, so that the
     * statements chosen by vendor are known from the start. A database that cannot be reached yet
     * leaves the vendor to the pool's later connections.
     */
    private static void start(JDBCConnectionPool pool) {
        pool.start();
        try {
            pool.setDBVendor();
        } catch (SQLException e) {
            JournalLogger.logDebugPlus(25, 96, new Object[] {pool.getFunctionName(), pool.getPoolName(), e.getLocalizedMessage()});
        }
    }

    public IJDBCConnPool getConnPool(String alias) {
        return alias == null ? null : pools.get(alias);
    }

    public Connection getConnection(String alias) throws SQLException {
        return pool(alias).getConnection();
    }

    public Connection getConnection(String alias, int t) throws SQLException {
        return pool(alias).getConnection(t);
    }

    public void releaseConnection(String alias, Connection conn) throws SQLException {
        pool(alias).releaseConnection(conn);
    }

    public void removeConnection(String alias, Connection conn) throws SQLException {
        pool(alias).removeConnection(conn);
    }

    public void addCacheStatement(String alias, String handle, Connection conn, Statement stmt) throws SQLException {
        pool(alias).addCacheStatement(handle, conn, stmt);
    }

    public Statement getCacheStatement(String alias, String handle, Connection conn) throws SQLException {
        return pool(alias).getCacheStatement(handle, conn);
    }

    public void removeCacheStatement(String alias, String handle, Connection conn) throws SQLException {
        pool(alias).removeCacheStatement(handle, conn);
    }

    /** Forgets the pool of the alias and closes its connections. */
    public void removeConnPool(String alias) throws SQLException {
        JDBCConnectionPool old = alias == null ? null : pools.remove(alias);
        if (old != null)
            old.close(true, true);
    }

    public void reinitPool(String alias) throws SQLException {
        pool(alias).reinitPool();
    }

    public void reinitAllPools() throws SQLException {
        for (JDBCConnectionPool pool : new ArrayList<JDBCConnectionPool>(pools.values()))
            pool.reinitPool();
    }

    /** Closes every pool and stops the sweeping. */
    public synchronized void close() throws SQLException {
        List<JDBCConnectionPool> all = new ArrayList<JDBCConnectionPool>(pools.values());
        pools.clear();
        for (JDBCConnectionPool pool : all)
            pool.close(true, true);
        if (sweeper != null)
            sweeper.shutdownNow();
        sweeper = null;
        timeoutMgrStarted = false;
        closeMgrStarted = false;
        started = false;
    }

    /** Starts the task that moves expired idle connections out of the pools, if not yet running. */
    public synchronized void checkTimeoutMgr() {
        if (timeoutMgrStarted)
            return;
        timeoutMgrStarted = true;
        sweeper().scheduleWithFixedDelay(() -> {
            for (JDBCConnectionPool pool : pools.values())
                pool.checkExpiredConnection();
        }, SWEEP_INTERVAL, SWEEP_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /** Starts the task that closes the connections moved out of the pools, if not yet running. */
    public synchronized void checkExpiredConnectionCloseMgr() {
        if (closeMgrStarted)
            return;
        closeMgrStarted = true;
        sweeper().scheduleWithFixedDelay(() -> {
            for (JDBCConnectionPool pool : pools.values())
                pool.closeExpiredConnection();
        }, SWEEP_INTERVAL, SWEEP_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private ScheduledExecutorService sweeper() {
        if (sweeper == null) {
            sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "JDBC Connection Pool Sweeper");
                t.setDaemon(true);
                return t;
            });
        }
        return sweeper;
    }

    private JDBCConnectionPool pool(String alias) throws SQLException {
        JDBCConnectionPool pool = alias == null ? null : pools.get(alias);
        if (pool == null)
            throw new SQLException("No JDBC connection pool for function " + alias);
        return pool;
    }
}
