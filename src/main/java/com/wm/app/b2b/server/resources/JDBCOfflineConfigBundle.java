package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the offline JDBC configuration.
 */
public class JDBCOfflineConfigBundle extends B2BListResourceBundle {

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

    static final Object[][] contents = {
        {BADCONFIG, "Badconfig"},
        {FILENOTFOUND, "Filenotfound"},
        {INITIALIZATION_FAILED, "Initialization failed"},
        {INVALID_DBTYPE, "Invalid dbtype"},
        {INVALID_INSTALL_DIR, "Invalid install directory"},
        {MISSINGARG, "Missingarg"},
        {MISSING_FUNC_CFG_FILE, "Missing func configuration file"},
        {MISSING_POOL_CFG_PARM, "Missing pool configuration parameter"},
        {NOT_INITALIZED, "Not initialized"},
    };
}
