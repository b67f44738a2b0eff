/*
 * Holds the messages of server errors about listeners, packages, files and compilers, keyed by the
 * string codes "1" to "18". The constants give each code a name, and contents pairs each constant
 * with its text. Adding a message therefore means adding a constant with an unused value and a row
 * below.
 */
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
    /**
     * Both partial-load messages report a package that loaded only in part. This one uses {0} to
     * {2} to name the package, the node already loaded, and the package that node came from. The
     * next one lists the nodes that failed in {1}.
     */
    public static final String PKG_PARTIAL_LOAD_ALREADY_LOADED = "10";
    public static final String PKG_PARTIAL_LOAD_MISSING = "11";
    /**
     * These four codes state the rules a primary port must meet: it is enabled, it belongs to
     * WmRoot, it uses HTTP or HTTPS, and it is a regular listener.
     */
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

    /**
     * The rows follow the same order as the constants, but lookup goes by key, not by position.
     */
    static final Object[][] contents = {
        {LISTENER_FACT_REGED, "A listener factory named {0} is already registered."},
        {NO_LISTENER_FACT_SPECIFIED, "No listener factory was specified."},
        {NO_LISTENER_SPECIFIED, "No listener was specified."},
        {NO_PKGNAME_SPECIFIED, "No package name was specified."},
        {NO_PKG_SPECIFIED, "No package was specified."},
        {NO_VALID_ACTIVE_PKG, "No valid active package was found."},
        {PACKAGE_SIZE_LIMIT, "The package exceeds the size limit."},
        {PKG_DIR_NOT_EXIST, "The directory of package {0} does not exist."},
        {PKG_NOT_EXIST, "Package {0} does not exist."},
        {PKG_PARTIAL_LOAD_ALREADY_LOADED, "Package {0} was loaded partially: node {1} is already loaded from package {2}."},
        {PKG_PARTIAL_LOAD_MISSING, "Package {0} was loaded partially; these nodes could not be loaded: {1}"},
        {PRIMARY_LISTENER_ENABLED, "The primary port must be enabled."},
        {PRIMARY_LISTENER_PKG_WMROOT, "The primary port must belong to the WmRoot package."},
        {PRIMARY_LISTENER_PROTOCOL, "The primary port must use the HTTP or HTTPS protocol."},
        {PRIMARY_LISTENER_TYPE, "The primary port must be a regular listener."},
        {SRV_NO_THREAD, "The server has no thread available for the request."},
        {UNABLE_LOCATE_COMPILER, "Unable to locate the Java compiler."},
        {UNABLE_SAVE_FILE, "Unable to save file {0}."},
    };
}
