package com.wm.ext.jsse;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Host name checking of TLS connections.
 */
public class EntrustUtils {

    private EntrustUtils() {
    }

    /** The verifier that checks a server certificate's names against the host (RFC 2818). */
    public static HostnameVerifier getEntrusthostnameverifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
