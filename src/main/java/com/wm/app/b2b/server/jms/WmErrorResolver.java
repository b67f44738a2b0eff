/*
 * Classifies JMS exceptions as transient for sending by matching their vendor error code against a
 * fixed set of code strings. The public constants are those codes. The static initializer copies
 * every one of them into a private list once, when the class loads. isTransientSendOnly only reads
 * that list afterwards, and nothing else in the class modifies it.
 */
package com.wm.app.b2b.server.jms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;

public class WmErrorResolver extends DefaultErrorResolver {

    /**
     * Holds every code constant declared below. contains() does an exact String.equals match
     * against each entry, so a code with padding or extra leading zeros is not treated as
     * transient.
     */
    private static final List<String> transientErrors = new ArrayList<String>();

    public static final String PUBLISH_PAUSE_ERROR_CODE = "4048";

    public static final String BROKER_SERVER_STOPPING_ERROR_CODE = "1234";

    public static final String BROKER_NO_ACK_ERROR_CODE = "4001";

    public static final String BROKER_PROTOCOL_ERROR_CODE = "4004";

    public static final String BROKER_CONNECTION_LOST_ERROR_CODE = "4008";

    public static final String BROKER_OUT_OF_RESOURCES_ERROR_CODE = "4010";

    public static final String BROKER_CONNECT_FAILED_ERROR_CODE = "4011";

    public static final String BROKER_CONNECTIONS_FAILED_ERROR_CODE = "4013";

    public static final String BROKER_NO_STORAGE_ERROR_CODE = "4037";

    public static final String BROKER_STORAGE_CORRUPT_ERROR_CODE = "4039";

    public static final String BROKER_STORAGE_ERROR_ERROR_CODE = "4040";

    public static final String BROKER_ERROR_ERROR_CODE = "4042";

    public static final String BROKER_UNKNOWN_SESSION_ERROR_CODE = "4043";

    public static final String SESSION_CLOSED_ERROR_CODE = "1205";

    public static final String BROKER_NO_MEMORY_ERROR_CODE = "4045";

    public static final String CLUSTER_BROKER_CONNECT_FAILED_ERROR_CODE = "9003";

    public static final String CONNECTION_CLOSED_ERROR_CODE = "1204";

    public static final String BROKER_BAD_REPLY_ERROR_CODE = "4000";

    public static final String BROKER_MISSING_ARGS_ERROR_CODE = "4038";

    public static final String BROKER_RECONNECT_ERROR_CODE = "4046";

    public static final String CLUSTER_BROKERS_UNAVAILABLE_TO_PUBLISH_ERROR_CODE = "9015";

    static {
        // A newly declared code constant must also be added here. Otherwise isTransientSendOnly
        // reports it as non-transient.
        Collections.addAll(transientErrors, PUBLISH_PAUSE_ERROR_CODE,
                BROKER_SERVER_STOPPING_ERROR_CODE,
                BROKER_NO_ACK_ERROR_CODE,
                BROKER_PROTOCOL_ERROR_CODE,
                BROKER_CONNECTION_LOST_ERROR_CODE,
                BROKER_OUT_OF_RESOURCES_ERROR_CODE,
                BROKER_CONNECT_FAILED_ERROR_CODE,
                BROKER_CONNECTIONS_FAILED_ERROR_CODE,
                BROKER_NO_STORAGE_ERROR_CODE,
                BROKER_STORAGE_CORRUPT_ERROR_CODE,
                BROKER_STORAGE_ERROR_ERROR_CODE,
                BROKER_ERROR_ERROR_CODE,
                BROKER_UNKNOWN_SESSION_ERROR_CODE,
                SESSION_CLOSED_ERROR_CODE,
                BROKER_NO_MEMORY_ERROR_CODE,
                CLUSTER_BROKER_CONNECT_FAILED_ERROR_CODE,
                CONNECTION_CLOSED_ERROR_CODE,
                BROKER_BAD_REPLY_ERROR_CODE,
                BROKER_MISSING_ARGS_ERROR_CODE,
                BROKER_RECONNECT_ERROR_CODE,
                CLUSTER_BROKERS_UNAVAILABLE_TO_PUBLISH_ERROR_CODE
                );
    }

    /**
     * Returns true if the exception's error code is one of the known transient error codes
     */
    public boolean isTransientSendOnly(JMSException jmse) {
        // A null exception yields false, and so does one whose getErrorCode() is null, since the
        // list holds no null entry. Example: code "4008" matches BROKER_CONNECTION_LOST_ERROR_CODE
        // and returns true, while "4049" is not in the list and returns false.
        if (jmse != null && transientErrors.contains(jmse.getErrorCode())) {
            return true;
        }
        // Any code not in the list ends up here. Only the exception's own error code is checked,
        // not any linked exception.
        return false;
    }

}
