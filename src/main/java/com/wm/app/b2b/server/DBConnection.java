package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.JDBCConnectionPoolMgr;

/**
 * A database connection handed out by the DB connection manager, for a URL and user. A connection
 * drawn from a server-wide pool goes back to that pool on release (a failed one is closed and
 * dropped); any other is closed.
 */
public abstract class DBConnection {

    protected String url;
    protected String user;

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public abstract void close();

    public void releaseConnection(boolean failed) {
        if (!JDBCConnectionPoolMgr.release(this, failed)) {
            close();
        }
    }
}
