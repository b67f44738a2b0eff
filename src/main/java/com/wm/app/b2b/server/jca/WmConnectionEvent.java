package com.wm.app.b2b.server.jca;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ManagedConnection;

/**
 * A connection event that an adapter raises when a connection error means that the whole pool,
 * not just this connection, must be reset.
 */
public class WmConnectionEvent extends ConnectionEvent {

    private static final long serialVersionUID = 1L;

    private final boolean _poolReset;

    public WmConnectionEvent(ManagedConnection source, int eid, Exception exception, boolean poolReset) {
        super(source, eid, exception);
        _poolReset = poolReset;
    }

    public boolean isPoolReset() {
        return _poolReset;
    }
}
