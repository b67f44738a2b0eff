package com.zallador.is.oauth.config;

import java.io.Serializable;

/**
 * The grant types that a client may use, one bit each (1 authorization code, 2 implicit, and so
 * on), as stored with the client registration.
 */
public class AllowedGrants implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int bitmask;

    public AllowedGrants(int bitmask) {
        this.bitmask = bitmask;
    }

    public int getBitmask() {
        return bitmask;
    }

    /** Whether the grant's bit is set. */
    public boolean isAllowed(int grant) {
        return (bitmask & grant) != 0;
    }
}
