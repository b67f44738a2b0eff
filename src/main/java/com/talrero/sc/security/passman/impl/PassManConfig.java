package com.talrero.sc.security.passman.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * How a password store is set up: the class and parameters of its data store (parameter
 * "fileName": the store's file) and of its master password (parameter "fileName": the file that keeps
 * it, "expirationInterval": days until it expires, 0 for never).
 */
public class PassManConfig {

    private String dataStoreClass;
    private Map dataStoreParams = new HashMap();
    private String masterPasswordClass;
    private Map masterPasswordParams = new HashMap();

    public String getDataStoreClass() {
        return dataStoreClass;
    }

    public Map getDataStoreParams() {
        return dataStoreParams;
    }

    public void setDataStore(String cls, Map params) {
        dataStoreClass = cls;
        dataStoreParams = params == null ? new HashMap() : params;
    }

    public String getMasterPasswordClass() {
        return masterPasswordClass;
    }

    public Map getMasterPasswordParams() {
        return masterPasswordParams;
    }

    public void setMasterPassword(String cls, Map params) {
        masterPasswordClass = cls;
        masterPasswordParams = params == null ? new HashMap() : params;
    }
}
