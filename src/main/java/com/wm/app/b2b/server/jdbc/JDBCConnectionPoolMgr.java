package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.DBConnection;
import com.wm.app.b2b.server.DBConnectionException;
import com.wm.app.b2b.server.DBConnectionFactoryIf;
import com.wm.app.b2b.server.JDBCConnection;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * The server-wide DB connection pools of the DB connection manager (watt.server.db.connectionCache
 * = server). Each pool serves one driver, URL and login, found by its handle; it keeps at least
 * its minimum connections, opens more up to its maximum (0: no limit) and makes callers wait when
 * all are in use. A connection idle for longer than the pool's expire time is closed when the pool
 * is next drawn from, down to the minimum. A connection released as failed is closed and dropped.
 */
public class JDBCConnectionPoolMgr {

    /** The connections handed out by any pool manager, with the pool they go back to. */
    private static final Map<DBConnection, Pool> inUse = Collections.synchronizedMap(new IdentityHashMap<DBConnection, Pool>());

    private final List<Pool> pools = new ArrayList<Pool>();

    public static JDBCConnectionPoolMgr create() {
        return new JDBCConnectionPoolMgr();
    }

    /** Gives a connection drawn from a pool back to it; false if no pool handed it out. */
    public static boolean release(DBConnection conn, boolean failed) {
        Pool p = inUse.remove(conn);
        if (p == null) {
            return false;
        }
        p.release(conn, failed);
        return true;
    }

    public synchronized int getConnPoolHandle(String className, String url, Properties props) {
        return find(className, url, null, null, props);
    }

    public synchronized int getConnPoolHandle(String className, String url, String user, String pass) {
        return find(className, url, user, pass, null);
    }

    private int find(String className, String url, String user, String pass, Properties props) {
        for (int i = 0; i < pools.size(); i++) {
            Pool p = pools.get(i);
            if (p != null && Objects.equals(p.className, className) && Objects.equals(p.url, url)
                    && Objects.equals(p.user, user) && Objects.equals(p.pass, pass) && Objects.equals(p.props, props)) {
                return i;
            }
        }
        return -1;
    }

    public int createConnectionPool(final String className, final String url, final Properties props,
                                    int minconns, int maxconns, int expiretime) throws DBConnectionException {
        return add(new Pool(className, url, null, null, props, minconns, maxconns, expiretime) {
            DBConnection open() throws DBConnectionException {
                return new JDBCConnection(url, props, className);
            }
        });
    }

    public int createConnectionPool(final String className, final String url, final String user, final String pass,
                                    int minconns, int maxconns, int expiretime) throws DBConnectionException {
        return add(new Pool(className, url, user, pass, null, minconns, maxconns, expiretime) {
            DBConnection open() throws DBConnectionException {
                return new JDBCConnection(url, user, pass, className);
            }
        });
    }

    public int createConnectionPool(final DBConnectionFactoryIf factory, final Object adata, final String url,
                                    final Properties props, int minconns, int maxconns, int expiretime)
            throws DBConnectionException {
        return add(new Pool((String) adata, url, null, null, props, minconns, maxconns, expiretime) {
            DBConnection open() throws DBConnectionException {
                DBConnection c = factory.getConnection(url, props, adata);
                return c != null ? c : new JDBCConnection(url, props, className);
            }
        });
    }

    public int createConnectionPool(final DBConnectionFactoryIf factory, final Object adata, final String url,
                                    final String user, final String pass, int minconns, int maxconns, int expiretime)
            throws DBConnectionException {
        return add(new Pool((String) adata, url, user, pass, null, minconns, maxconns, expiretime) {
            DBConnection open() throws DBConnectionException {
                DBConnection c = factory.getConnection(url, user, pass, adata);
                return c != null ? c : new JDBCConnection(url, user, pass, className);
            }
        });
    }

    private synchronized int add(Pool p) throws DBConnectionException {
        p.fill();
        pools.add(p);
        return pools.size() - 1;
    }

    private synchronized Pool pool(int hpool) {
        return hpool >= 0 && hpool < pools.size() ? pools.get(hpool) : null;
    }

    public DBConnection getConnection(int hpool) throws DBConnectionException {
        Pool p = pool(hpool);
        if (p == null) {
            throw new DBConnectionException("No DB connection pool " + hpool);
        }
        DBConnection c = p.get();
        inUse.put(c, p);
        return c;
    }

    /** Closes the pool's idle connections; those in use are closed when they come back. */
    public synchronized void removeConnPool(int hpool) {
        Pool p = pool(hpool);
        if (p != null) {
            pools.set(hpool, null);
            p.remove();
        }
    }

    /** Puts the pools' sizes under $dbPools: url, user, driver, open, idle and max of each. */
    public synchronized void getConnectionInfo(Values v) {
        List<Values> list = new ArrayList<Values>();
        for (Pool p : pools) {
            if (p != null) {
                list.add(p.info());
            }
        }
        v.put("$dbPools", list.toArray(new Values[0]));
    }

    private abstract static class Pool {
        final String className, url, user, pass;
        final Properties props;
        final int min, max;
        final long expireMs;
        private final LinkedList<DBConnection> idle = new LinkedList<DBConnection>();
        private final Map<DBConnection, Long> idleSince = new IdentityHashMap<DBConnection, Long>();
        private int open;
        private boolean removed;

        Pool(String className, String url, String user, String pass, Properties props, int min, int max, int expiretime) {
            this.className = className;
            this.url = url;
            this.user = user;
            this.pass = pass;
            this.props = props;
            this.min = Math.max(0, min);
            this.max = max;
            this.expireMs = expiretime * 1000L;
        }

        abstract DBConnection open() throws DBConnectionException;

        synchronized void fill() throws DBConnectionException {
            while (open < min) {
                park(open());
                open++;
            }
        }

        private void park(DBConnection c) {
            idle.addLast(c);
            idleSince.put(c, System.currentTimeMillis());
        }

        synchronized DBConnection get() throws DBConnectionException {
            while (true) {
                if (removed) {
                    throw new DBConnectionException("DB connection pool removed: " + url);
                }
                long now = System.currentTimeMillis();
                while (!idle.isEmpty()) {
                    DBConnection c = idle.removeFirst();
                    long since = idleSince.remove(c);
                    boolean closed = c instanceof JDBCConnection && ((JDBCConnection) c).isClosed();
                    if (closed || (expireMs > 0 && now - since > expireMs && open > min)) {
                        c.close();
                        open--;
                    } else {
                        return c;
                    }
                }
                if (max <= 0 || open < max) {
                    DBConnection c = open();
                    open++;
                    return c;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new DBConnectionException("Interrupted while waiting for a DB connection: " + url);
                }
            }
        }

        synchronized void release(DBConnection c, boolean failed) {
            if (failed || removed) {
                c.close();
                open--;
            } else {
                park(c);
            }
            notifyAll();
        }

        synchronized void remove() {
            removed = true;
            for (DBConnection c : idle) {
                c.close();
                open--;
            }
            idle.clear();
            idleSince.clear();
            notifyAll();
        }

        synchronized Values info() {
            Values v = new Values();
            v.put("url", url);
            v.put("user", props != null ? props.getProperty("user") : user);
            v.put("driver", className);
            v.put("open", Integer.toString(open));
            v.put("idle", Integer.toString(idle.size()));
            v.put("max", Integer.toString(max));
            return v;
        }
    }
}
