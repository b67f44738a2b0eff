package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.AccessException;

/**
 * Access was refused because no user of the presented name exists.
 */
public class UserNotFoundException extends AccessException {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }
}
