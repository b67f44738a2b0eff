/*
 * Message texts for certificate, private key, key file and metering errors, each under a short
 * numeric key that the constants name.
 */
package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the utility classes: keys, certificates and metering.
 */
public class UtilExceptionBundle extends B2BListResourceBundle {

    public static final String INVALID_CERTIFICATE = "1";
    public static final String INVALID_PRIVATE_KEY = "2";
    public static final String IO_EXCEPTION_WHILE_READING_KEY_FILE = "3";
    public static final String METERING_LOG_STATUS_FAILURE = "4";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * In the first three texts {0} and {1} mark where values given with the message go; the
     * metering text takes none.
     */
    static final Object[][] contents = {
        {INVALID_CERTIFICATE, "Invalid certificate {0}: {1}"},
        {INVALID_PRIVATE_KEY, "Invalid private key {0}: {1}"},
        {IO_EXCEPTION_WHILE_READING_KEY_FILE, "Error reading key file {0}: {1}"},
        {METERING_LOG_STATUS_FAILURE, "Metering agent status failure"},
    };
}
