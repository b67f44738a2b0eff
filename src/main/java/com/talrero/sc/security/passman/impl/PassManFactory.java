package com.talrero.sc.security.passman.impl;

import com.talrero.sc.security.passman.PasswordManagerException;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens password stores, one per id; the server's own store has the id "default".
 */
public class PassManFactory {

    public static final String DEFAULT_ID = "default";

    private static final Map<String, PassMan> stores = new HashMap<String, PassMan>();

    private PassManFactory() {
    }

    /** Opens (again) the server's own store with the given configuration. */
    public static synchronized PassMan create(PassManConfig config) throws PasswordManagerException {
        stores.remove(DEFAULT_ID);
        return create(DEFAULT_ID, config);
    }

    /** The store of the id, opened with the configuration the first time. */
    public static synchronized PassMan create(String id, PassManConfig config) throws PasswordManagerException {
        PassMan pm = stores.get(id);
        if (pm == null) {
            if (config == null) {
                throw new PasswordManagerException("No configuration for password store " + id);
            }
            pm = new PassMan(id, config);
            stores.put(id, pm);
        }
        return pm;
    }

    public static synchronized void removePassMan(String id) {
        stores.remove(id);
    }
}
