package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.User;

/**
 * A successful authentication kept in AuthnCacheManager: for whom, under which key (name and
 * password), and when it was last used.
 */
public class AuthnRecord {

    private final String username;
    private final User authenticatedUser;
    private volatile long lastAccessed;

    public AuthnRecord(String username, Object key, User authenticatedUser) {
        this.username = username;
        this.authenticatedUser = authenticatedUser;
        this.lastAccessed = System.currentTimeMillis();
    }

    public String getUsername() {
        return username;
    }

    public User getAuthenticatedUser() {
        return authenticatedUser;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    /** Marks the record as used now. */
    public void touch() {
        lastAccessed = System.currentTimeMillis();
    }
}
