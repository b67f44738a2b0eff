package com.wm.driver.data.fs;

/**
 * Raised when a data store was opened despite a recoverable problem, e.g. a store that was not
 * closed properly; the store can be used, or recreated if the caller prefers.
 */
public class FSExceptionWarning extends FSException {

    private static final long serialVersionUID = 1L;

    public FSExceptionWarning(String dbName, String message) {
        super(dbName, message);
    }
}
