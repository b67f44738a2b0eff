package com.wm.app.b2b.server.csrfguard;

import com.wm.app.b2b.server.AccessException;

/**
 * A request refused because its CSRF token is missing or wrong.
 */
public class CSRFGuardException extends AccessException {

    private static final long serialVersionUID = 1L;

    public CSRFGuardException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }
}
