package com.zallador.is.dynamicvariables;

/**
 * Holds the manager and the encryptor once dynamic variables are initialised, for the processors
 * and the rest of the server.
 */
public final class DynamicVariablesManagerHolder {

    private static volatile IDynamicVariablesManager manager;
    private static volatile IDynamicVariablesEncryptor encryptor;

    private DynamicVariablesManagerHolder() {
    }

    public static IDynamicVariablesManager getDynamicVariablesManager() {
        return manager;
    }

    public static void setDynamicVariablesManager(IDynamicVariablesManager m) {
        manager = m;
    }

    public static IDynamicVariablesEncryptor getDynamicVariablesEncryptor() {
        return encryptor;
    }

    public static void setDynamicVariablesEncryptor(IDynamicVariablesEncryptor e) {
        encryptor = e;
    }
}
