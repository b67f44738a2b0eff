package com.talrero.sc.distributedlocking;

import com.wm.app.b2b.server.JDBCConnectionManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Distributed locks kept in the table WM_SHAR_DIST_LOCK of the server's internal database (the
 * JDBC function ISInternal), so that the servers that share the database see each other's locks.
 * A shared lock can be had while no other holder has the target exclusively; an exclusive lock
 * while no other holder has any lock on it. A holder waits for a lock by trying again every 100 ms
 * up to the time it gives. Database failures are told to the connection listener and thrown as
 * IllegalStateException.
 */
public class LockManager {

    static final String TABLE = "WM_SHAR_DIST_LOCK";
    private static final String FUNCTION = "ISInternal";
    private static final String COLUMNS = "SHAR_LOCK_ID, LOCK_TYPE, TARGET_ID, HOLDER_ID, CREATED";
    /** The columns of a lock and the number of shared locks of its target. */
    private static final String SELECT = "SELECT L.SHAR_LOCK_ID, L.LOCK_TYPE, L.TARGET_ID, L.HOLDER_ID, L.CREATED, "
            + "(SELECT COUNT(*) FROM WM_SHAR_DIST_LOCK S WHERE S.TARGET_ID = L.TARGET_ID AND S.LOCK_TYPE = 'S') "
            + "FROM WM_SHAR_DIST_LOCK L";
    private static final long RETRY_INTERVAL = 100;

    private static final LockManager DEFAULT = new LockManager(FUNCTION);

    private final String function;
    private volatile DatabaseConnectionListener listener;

    LockManager(String function) {
        this.function = function;
    }

    public static LockManager defaultInstance() {
        return DEFAULT;
    }

    /** Creates the lock table in the database of the connection when it is missing. */
    public static void initDerbyTables(Connection conn) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        try (ResultSet rs = md.getTables(null, null, TABLE, null)) {
            if (rs.next())
                return;
        }
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE " + TABLE + " (SHAR_LOCK_ID VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "LOCK_TYPE CHAR(1) NOT NULL, TARGET_ID VARCHAR(1024) NOT NULL, "
                    + "HOLDER_ID VARCHAR(1024) NOT NULL, CREATED BIGINT NOT NULL)");
        }
    }

    public void setDatabaseConnectionListener(DatabaseConnectionListener l) {
        listener = l;
    }

    public void removeDatabaseConnectionListener() {
        listener = null;
    }

    /** @return the lock, or null when it could not be had within wait ms */
    public Lock acquireLock(LockType type, String target, String holder, int wait) {
        long end = System.currentTimeMillis() + Math.max(0, wait);
        while (true) {
            Lock lock = run(c -> tryAcquire(c, type, target, holder, null));
            if (lock != null || !pause(end))
                return lock;
        }
    }

    /** Turns a shared lock into an exclusive one. @return the lock, or null when not within wait ms */
    public Lock promoteLock(Lock lock, int wait) {
        if (lock.getType() == LockType.EXCLUSIVE)
            return lock;
        long end = System.currentTimeMillis() + Math.max(0, wait);
        while (true) {
            Lock promoted = run(c -> tryAcquire(c, LockType.EXCLUSIVE, lock.getTargetId(), lock.getLockHolder(), lock.getLockId()));
            if (promoted != null || !pause(end))
                return promoted;
        }
    }

    public void releaseLock(Lock lock) {
        releaseLock(lock.getLockId());
    }

    public void releaseLock(String lockId) {
        update("DELETE FROM " + TABLE + " WHERE SHAR_LOCK_ID = ?", lockId);
    }

    /** @return how many locks were released */
    public int releaseLocksByHolder(String holder) {
        return update("DELETE FROM " + TABLE + " WHERE HOLDER_ID = ?", holder);
    }

    /** @return how many locks were released */
    public int releaseLocksByHolder(String holder, String target) {
        return update("DELETE FROM " + TABLE + " WHERE HOLDER_ID = ? AND TARGET_ID = ?", holder, target);
    }

    public Lock lookupLock(String lockId) {
        Lock[] l = query(SELECT + " WHERE L.SHAR_LOCK_ID = ?", lockId);
        return l.length == 0 ? null : l[0];
    }

    public Lock[] listLocks() {
        return query(SELECT + " ORDER BY L.CREATED");
    }

    public Lock[] listLocksByHolder(String holder) {
        return query(SELECT + " WHERE L.HOLDER_ID = ? ORDER BY L.CREATED", holder);
    }

    public Lock[] listLocksForTarget(String target) {
        return query(SELECT + " WHERE L.TARGET_ID = ? ORDER BY L.CREATED", target);
    }

    public Lock[] listLocksForTargetAndHolder(String target, String holder) {
        return query(SELECT + " WHERE L.TARGET_ID = ? AND L.HOLDER_ID = ? ORDER BY L.CREATED",
                target, holder);
    }

    /**
     * In one serializable transaction: looks for conflicting locks of other holders and, when
     * there are none, inserts the lock (or, for a promotion, changes its type).
     */
    private Lock tryAcquire(Connection c, LockType type, String target, String holder, String promoteId) throws SQLException {
        // the isolation level changes only between transactions: in autocommit mode before the
        // transaction, and back after its commit or rollback
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(true);
        int isolation = c.getTransactionIsolation();
        c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        c.setAutoCommit(false);
        try {
            String sql = "SELECT COUNT(*) FROM " + TABLE + " WHERE TARGET_ID = ? AND HOLDER_ID <> ?"
                    + (type == LockType.SHARED ? " AND LOCK_TYPE = ?" : "");
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, target);
                ps.setString(2, holder);
                if (type == LockType.SHARED)
                    ps.setString(3, LockType.EXCLUSIVE.getAbbrev());
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    if (rs.getInt(1) > 0) {
                        c.rollback();
                        return null;
                    }
                }
            }
            long now = System.currentTimeMillis();
            String id = promoteId != null ? promoteId : UUID.randomUUID().toString();
            if (promoteId != null) {
                try (PreparedStatement ps = c.prepareStatement("UPDATE " + TABLE + " SET LOCK_TYPE = ? WHERE SHAR_LOCK_ID = ?")) {
                    ps.setString(1, type.getAbbrev());
                    ps.setString(2, id);
                    if (ps.executeUpdate() == 0) {
                        c.rollback();
                        return null;
                    }
                }
            } else {
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + TABLE + " (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?)")) {
                    ps.setString(1, id);
                    ps.setString(2, type.getAbbrev());
                    ps.setString(3, target);
                    ps.setString(4, holder);
                    ps.setLong(5, now);
                    ps.executeUpdate();
                }
            }
            c.commit();
            return new Lock(id, type, target, holder, now, 0);
        } catch (SQLException e) {
            c.rollback();
            if (isSerializationFailure(e))
                return null;
            throw e;
        } finally {
            c.setTransactionIsolation(isolation);
            c.setAutoCommit(auto);
        }
    }

    /** Lock conflicts and deadlocks between servers: the attempt is repeated. */
    private static boolean isSerializationFailure(SQLException e) {
        String state = e.getSQLState();
        return state != null && (state.startsWith("40") || state.equals("23505"));
    }

    private static boolean pause(long end) {
        long left = end - System.currentTimeMillis();
        if (left <= 0)
            return false;
        try {
            Thread.sleep(Math.min(RETRY_INTERVAL, left));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private int update(String sql, String... params) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++)
                    ps.setString(i + 1, params[i]);
                return ps.executeUpdate();
            }
        });
    }

    private Lock[] query(String sql, String... params) {
        return run(c -> {
            List<Lock> locks = new ArrayList<Lock>();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++)
                    ps.setString(i + 1, params[i]);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next())
                        locks.add(new Lock(rs.getString(1), LockType.fromCode(rs.getString(2)), rs.getString(3),
                                rs.getString(4), rs.getLong(5), rs.getInt(6)));
                }
            }
            return locks.toArray(new Lock[locks.size()]);
        });
    }

    private interface SqlWork<R> {
        R apply(Connection c) throws SQLException;
    }

    private <R> R run(SqlWork<R> work) {
        Connection c = null;
        try {
            c = JDBCConnectionManager.getConnection(function);
            if (c == null)
                throw new SQLException("No connection of the JDBC function " + function);
            return work.apply(c);
        } catch (SQLException e) {
            DatabaseConnectionListener l = listener;
            if (l != null)
                l.notifySQLError(c, e);
            throw new IllegalStateException("Distributed lock operation failed: " + e.getMessage(), e);
        } finally {
            if (c != null) {
                try {
                    JDBCConnectionManager.releaseConnection(function, c);
                } catch (SQLException e) {
                    // the connection is the pool's to deal with
                }
            }
        }
    }
}
