package com.wm.app.jdbc;

import java.sql.Connection;

/**
 * A connection handed out by a driver's own pool (a javax.sql.PooledConnection) rather than by
 * the server's JDBC pools. The server treats such connections as pooled: when one fails, the
 * pool behind it is reset.
 */
public interface JDBCPooledConnection extends Connection {
}
