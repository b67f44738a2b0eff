package com.wm.app.b2b.server.jca;

import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;
import javax.resource.spi.ManagedConnection;

/**
 * Registered with the lifecycle manager while a thread holds a pooled connection. When the thread
 * is cancelled, killed or timed out, the connection it held is invalidated, since its state is
 * unknown. Two listeners for the same pool and connection are equal, so that the pool can
 * unregister with a new instance.
 */
public class JCALifecycleListener implements LifecycleListener {

    private final ConnectionPool _pool;
    private final ManagedConnection _conn;

    public JCALifecycleListener(ConnectionPool pool, ManagedConnection conn) {
        _pool = pool;
        _conn = conn;
    }

    public void update(LifecycleEvent e) {
        if (_pool != null && _conn != null) {
            WmConnectionLogger.log("Connection " + WmConnectionLogger.getConnectionName(_conn)
                    + " invalidated after thread lifecycle event: " + e);
            _pool.invalidateConnection(_conn);
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof JCALifecycleListener)) {
            return false;
        }
        JCALifecycleListener other = (JCALifecycleListener) o;
        return other._pool == _pool && other._conn == _conn;
    }

    public int hashCode() {
        return System.identityHashCode(_pool) * 31 + System.identityHashCode(_conn);
    }
}
