/*
 * Holds the texts of the in-doubt resolver's message history errors, keyed by the string codes "1"
 * to "14". Several entries, such as "while deleting UUIDs" or "Error code", are fragments that
 * read as parts of a longer message rather than whole sentences.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the in-doubt resolver and its message history store.
 */
public class InDoubtExceptionBundle extends B2BListResourceBundle {

    /**
     * Each constant's value is its lookup key in contents, so a new code needs a value that no
     * other constant uses and a matching row below.
     */
    public static final String DELETING_EXPIRED_UUIDS = "1";
    public static final String DELETING_UUIDS = "2";
    public static final String ERROR_CODE = "3";
    public static final String ERROR_MESSAGE = "4";
    public static final String ERROR_STATE = "5";
    public static final String EXCEPTION_EXECUTING_SERVICE = "6";
    public static final String GETTING_CONNECTION = "7";
    public static final String INSERTING_UUIDS = "8";
    public static final String INVALID_ARGUEMENT = "9";
    public static final String NO_CONNECTION = "10";
    public static final String NO_JDBC_POOL = "11";
    public static final String NULL_ARGUEMENTS = "12";
    public static final String QUERYING_UUIDS = "13";
    public static final String REMOVING_CONNECTION = "14";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Only INVALID_ARGUEMENT takes an argument, {0}; every other entry is fixed text.
     */
    static final Object[][] contents = {
        {DELETING_EXPIRED_UUIDS, "while deleting expired UUIDs"},
        {DELETING_UUIDS, "while deleting UUIDs"},
        {ERROR_CODE, "Error code"},
        {ERROR_MESSAGE, "Error message"},
        {ERROR_STATE, "Error state"},
        {EXCEPTION_EXECUTING_SERVICE, "Exception while executing the service"},
        {GETTING_CONNECTION, "while getting a connection"},
        {INSERTING_UUIDS, "while inserting UUIDs"},
        {INVALID_ARGUEMENT, "Invalid argument: {0}"},
        {NO_CONNECTION, "No database connection is available."},
        {NO_JDBC_POOL, "No JDBC pool is configured for the message history."},
        {NULL_ARGUEMENTS, "Arguments must not be null."},
        {QUERYING_UUIDS, "while querying UUIDs"},
        {REMOVING_CONNECTION, "while removing a connection"},
    };
}
