/*
 * Maps the certificate mapping error code to its message. {0} marks where the certificate subject
 * goes when the message is formatted.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of certificate mapping errors.
 */
public class CertificateExceptionBundle extends B2BListResourceBundle {

    public static final String CERT_USER_NULL = "1";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {CERT_USER_NULL, "No user is mapped to the certificate with subject {0}."},
    };
}
