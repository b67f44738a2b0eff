package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.DBConnection;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

/**
 * Registered with the lifecycle manager while a thread holds a DB connection. When the thread is
 * cancelled, killed or timed out, the connection is released as failed, since its state is
 * unknown. Two listeners for the same connection are equal, so that the manager can unregister
 * with a new instance.
 */
public class JDBCLifecycleListener implements LifecycleListener {

    private final DBConnection _conn;

    public JDBCLifecycleListener(DBConnection conn) {
        _conn = conn;
    }

    public void update(LifecycleEvent e) {
        if (_conn != null) {
            _conn.releaseConnection(true);
        }
    }

    public boolean equals(Object o) {
        return o instanceof JDBCLifecycleListener && ((JDBCLifecycleListener) o)._conn == _conn;
    }

    public int hashCode() {
        return System.identityHashCode(_conn);
    }
}
