/*
 * Keeps the monitoring labels and status texts as a list resource bundle keyed by short numeric
 * strings. Each public constant is a key, and the contents table pairs that same key with its
 * English text, so code asks for a label by constant rather than by literal. getContents exposes
 * the table as the bundle's lookup data.
 */
package com.wm.app.b2b.server.mon.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages and labels of the server monitoring objects.
 */
public class ISMExceptionBundle extends B2BListResourceBundle {

    /**
     * The keys run from "1" to "24" in the alphabetical order of the constant names; a new label
     * needs an unused number here and a matching row in contents, or the lookup has no text for
     * it.
     */
    public static final String CONTACT_LOCATION = "1";
    public static final String FLOW_SERVICE_TYPE = "2";
    public static final String HTTPS_LISTENER_NOT_REQ_CERT = "3";
    public static final String HTTPS_LISTENER_REQUEST_CERT = "4";
    public static final String HTTPS_LISTENER_REQUIRE_CERT = "5";
    public static final String IMPL_VENDOR = "6";
    public static final String IS_CLUSTER = "7";
    public static final String IS_HTTPS_LISTENER = "8";
    public static final String IS_PACKAGE = "9";
    public static final String IS_SERVER = "10";
    public static final String IS_SERVICE = "11";
    public static final String JAVA_SERVICE_TYPE = "12";
    public static final String OBJECT_LOCATION = "13";
    public static final String OBJECT_STATUS_FAILED = "14";
    public static final String OBJECT_STATUS_INACTIVE = "15";
    public static final String OBJECT_STATUS_OPERATIONAL = "16";
    public static final String OBJECT_STATUS_UNKNOWN = "17";
    public static final String PRODUCT_RESOURCE = "18";
    public static final String PRODUCT_SUITE = "19";
    public static final String PRODUCT_VENDOR = "20";
    public static final String SERVER_ERROR_EVENT = "21";
    public static final String SERVICE_EXCEPTION = "22";
    public static final String SPEC_SERVICE_TYPE = "23";
    public static final String UNK_SERVICE_TYPE = "24";

    /**
     * Returns the shared static array itself, not a copy, so a change to one of its rows would
     * show in every later lookup.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is {key, text}; the key must equal one of the constants above, and a key listed
     * twice would leave only one of its texts reachable.
     */
    static final Object[][] contents = {
        {CONTACT_LOCATION, "Contact location"},
        {FLOW_SERVICE_TYPE, "Flow service type"},
        {HTTPS_LISTENER_NOT_REQ_CERT, "Https listener not required cert"},
        {HTTPS_LISTENER_REQUEST_CERT, "Https listener request cert"},
        {HTTPS_LISTENER_REQUIRE_CERT, "Https listener require cert"},
        {IMPL_VENDOR, "Impl vendor"},
        {IS_CLUSTER, "IS cluster"},
        {IS_HTTPS_LISTENER, "IS https listener"},
        {IS_PACKAGE, "IS package"},
        {IS_SERVER, "IS server"},
        {IS_SERVICE, "IS service"},
        {JAVA_SERVICE_TYPE, "Java service type"},
        {OBJECT_LOCATION, "Object location"},
        {OBJECT_STATUS_FAILED, "Object status failed"},
        {OBJECT_STATUS_INACTIVE, "Object status inactive"},
        {OBJECT_STATUS_OPERATIONAL, "Object status operational"},
        {OBJECT_STATUS_UNKNOWN, "Object status unknown"},
        {PRODUCT_RESOURCE, "Product resource"},
        {PRODUCT_SUITE, "Product suite"},
        {PRODUCT_VENDOR, "Product vendor"},
        {SERVER_ERROR_EVENT, "Server error event"},
        {SERVICE_EXCEPTION, "Service exception"},
        {SPEC_SERVICE_TYPE, "Spec service type"},
        {UNK_SERVICE_TYPE, "Unk service type"},
    };
}
