package com.wm.app.b2b.server.invoke;

import com.wm.util.ServerException;

/**
 * The retries of a service were given up because the wait between them was interrupted.
 */
public class RetryInterruptedException extends ServerException {

    private static final long serialVersionUID = 1L;

    public RetryInterruptedException(String message) {
        super(message);
    }
}
