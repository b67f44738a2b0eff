package com.wm.app.b2b.server.ssllog;

/**
 * An SSL session seen for a user, with the time it was last used; the sweeper drops entries
 * that have not been used for the expiry time.
 */
public class SSLSessionLogEntry {

    private final String key;
    private volatile long lastAccessTime;

    public SSLSessionLogEntry(String key) {
        this.key = key;
        this.lastAccessTime = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    /** Marks the session as used now. */
    public void update() {
        lastAccessTime = System.currentTimeMillis();
    }
}
