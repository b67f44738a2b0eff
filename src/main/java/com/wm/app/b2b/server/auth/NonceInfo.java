package com.wm.app.b2b.server.auth;

/**
 * A digest nonce that was handed out: when, and how many times it may still be used.
 */
public class NonceInfo {

    private final long created;
    private int usesLeft;

    public NonceInfo(long created, int maxUses) {
        this.created = created;
        this.usesLeft = maxUses;
    }

    public long getCreated() {
        return created;
    }

    /** Counts one use; false once the nonce is used up. */
    public synchronized boolean use() {
        if (usesLeft <= 0) {
            return false;
        }
        usesLeft--;
        return true;
    }
}
