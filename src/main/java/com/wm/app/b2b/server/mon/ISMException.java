package com.wm.app.b2b.server.mon;

/**
 * Error of the server monitoring interface. A message key is looked up in the monitoring
 * message bundle and formatted with its parameters.
 */
public class ISMException extends Exception {

    private static final long serialVersionUID = 1L;

    public ISMException() {
        super();
    }

    public ISMException(String message) {
        super(message);
    }

    public ISMException(String key, Object[] params) {
        super(Util.formatStringFromBundle(key, params));
    }

    public ISMException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
