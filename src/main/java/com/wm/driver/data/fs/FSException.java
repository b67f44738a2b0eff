package com.wm.driver.data.fs;

import java.io.IOException;

/**
 * Raised when a file system data store cannot be checked, created, opened, renamed, deleted or
 * closed; it names the store and may carry the I/O error behind it.
 */
public class FSException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String dbName;

    public FSException(String dbName, String message, IOException cause) {
        super(message != null ? message : (cause != null ? cause.toString() : dbName), cause);
        this.dbName = dbName;
    }

    public FSException(String dbName, String message) {
        this(dbName, message, null);
    }

    /** The store, as group/name, or null. */
    public String getDbName() {
        return dbName;
    }
}
