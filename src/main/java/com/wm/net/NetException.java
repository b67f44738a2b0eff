package com.wm.net;

import com.wm.util.LocalizedIOException;

/**
 * A network failure (closed connection, unreachable proxy, ...), with a localized message.
 */
public class NetException extends LocalizedIOException {

    private static final long serialVersionUID = 1L;

    private java.io.InputStream responseInputStream;

    public NetException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public NetException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    /** The stream of the response that came with the failure, if any, for its body to be read. */
    public java.io.InputStream getResponseInputStream() {
        return responseInputStream;
    }

    public void setResponseInputStream(java.io.InputStream in) {
        responseInputStream = in;
    }
}
