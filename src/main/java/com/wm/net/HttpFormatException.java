package com.wm.net;

import com.wm.util.LocalizedIOException;

/**
 * A request or response that breaks the HTTP format or a limit; carries the HTTP status to
 * answer with.
 */
public class HttpFormatException extends LocalizedIOException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public HttpFormatException(Class bundleClass, String key, String sourceId, int code) {
        super(bundleClass, key, sourceId);
        this.code = code;
    }

    /** The HTTP status code. */
    public int getCode() {
        return code;
    }
}
