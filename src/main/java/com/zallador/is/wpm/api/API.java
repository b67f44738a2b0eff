package com.zallador.is.wpm.api;

import com.zallador.is.wpm.CoreManager;

/** The entry to the package manager. */
public final class API {

    private API() {
    }

    /** The package manager of this server. */
    public static CoreManager get() {
        return CoreManager.getInstance();
    }
}
