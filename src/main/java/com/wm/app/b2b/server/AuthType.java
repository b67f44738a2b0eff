package com.wm.app.b2b.server;

/**
 * This enumeration is used to characterize the kind of authentication
 * a request carries.
 */
 enum  AuthType
{
    /**
     * Auth_MISMATCH keeps its mixed-case name, so code looking it up by name must use that
     * spelling.
     */
    AUTH_BASIC, AUTH_NONE,AUTH_DIGEST,AUTH_BEARER,AUTH_OAUTH,Auth_MISMATCH;
}
