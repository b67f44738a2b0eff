/*
 * Holds the messages of the offline JDBC configuration, keyed by the string codes "1" to "9" that
 * the constants name.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the offline JDBC configuration.
 */
public class JDBCOfflineConfigBundle extends B2BListResourceBundle {

    /**
     * Each value is the key of one row in contents, so two constants with the same value would
     * share a single message.
     */
    public static final String BADCONFIG = "1";
    public static final String FILENOTFOUND = "2";
    public static final String INITIALIZATION_FAILED = "3";
    public static final String INVALID_DBTYPE = "4";
    public static final String INVALID_INSTALL_DIR = "5";
    public static final String MISSINGARG = "6";
    public static final String MISSING_FUNC_CFG_FILE = "7";
    public static final String MISSING_POOL_CFG_PARM = "8";
    public static final String NOT_INITALIZED = "9";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * INITIALIZATION_FAILED, INVALID_DBTYPE, INVALID_INSTALL_DIR and MISSING_POOL_CFG_PARM each
     * take one argument, {0}, for the item named in the message; the other entries are fixed text.
     */
    static final Object[][] contents = {
        {BADCONFIG, "The offline JDBC configuration is not valid."},
        {FILENOTFOUND, "The offline JDBC configuration file was not found."},
        {INITIALIZATION_FAILED, "Initialization of the offline JDBC connection for {0} failed."},
        {INVALID_DBTYPE, "Invalid database type: {0}"},
        {INVALID_INSTALL_DIR, "Invalid installation directory: {0}"},
        {MISSINGARG, "A required argument is missing."},
        {MISSING_FUNC_CFG_FILE, "The JDBC function configuration file is missing."},
        {MISSING_POOL_CFG_PARM, "The pool configuration parameter {0} is missing."},
        {NOT_INITALIZED, "The offline JDBC connection manager is not initialized."},
    };
}
