package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the server's checked exceptions: packages, files and compilers.
 */
public class ServerExceptionBundle extends B2BListResourceBundle {

    public static final String LISTENER_FACT_REGED = "1";
    public static final String NO_LISTENER_FACT_SPECIFIED = "2";
    public static final String NO_LISTENER_SPECIFIED = "3";
    public static final String NO_PKGNAME_SPECIFIED = "4";
    public static final String NO_PKG_SPECIFIED = "5";
    public static final String NO_VALID_ACTIVE_PKG = "6";
    public static final String PACKAGE_SIZE_LIMIT = "7";
    public static final String PKG_DIR_NOT_EXIST = "8";
    public static final String PKG_NOT_EXIST = "9";
    public static final String PKG_PARTIAL_LOAD_ALREADY_LOADED = "10";
    public static final String PKG_PARTIAL_LOAD_MISSING = "11";
    public static final String PRIMARY_LISTENER_ENABLED = "12";
    public static final String PRIMARY_LISTENER_PKG_WMROOT = "13";
    public static final String PRIMARY_LISTENER_PROTOCOL = "14";
    public static final String PRIMARY_LISTENER_TYPE = "15";
    public static final String SRV_NO_THREAD = "16";
    public static final String UNABLE_LOCATE_COMPILER = "17";
    public static final String UNABLE_SAVE_FILE = "18";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {LISTENER_FACT_REGED, "Listener fact reged: {0}"},
        {NO_LISTENER_FACT_SPECIFIED, "No listener fact specified"},
        {NO_LISTENER_SPECIFIED, "No listener specified"},
        {NO_PKGNAME_SPECIFIED, "No pkgname specified"},
        {NO_PKG_SPECIFIED, "No package specified"},
        {NO_VALID_ACTIVE_PKG, "No valid active package"},
        {PACKAGE_SIZE_LIMIT, "Package size limit"},
        {PKG_DIR_NOT_EXIST, "Package directory not exist: {0}"},
        {PKG_NOT_EXIST, "Package not exist: {0}"},
        {PKG_PARTIAL_LOAD_ALREADY_LOADED, "Package partial load already loaded: {0}, {1}, {2}"},
        {PKG_PARTIAL_LOAD_MISSING, "Package partial load missing: {0}, {1}"},
        {PRIMARY_LISTENER_ENABLED, "Primary listener enabled"},
        {PRIMARY_LISTENER_PKG_WMROOT, "Primary listener package wmroot"},
        {PRIMARY_LISTENER_PROTOCOL, "Primary listener protocol"},
        {PRIMARY_LISTENER_TYPE, "Primary listener type"},
        {SRV_NO_THREAD, "Srv no thread"},
        {UNABLE_LOCATE_COMPILER, "Unable locate compiler"},
        {UNABLE_SAVE_FILE, "Unable save file: {0}"},
    };
}
