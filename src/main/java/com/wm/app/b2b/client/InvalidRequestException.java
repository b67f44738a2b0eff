package com.wm.app.b2b.client;

/**
 * A request that the server refuses as malformed (a bad path, parameter or body).
 */
public class InvalidRequestException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public InvalidRequestException(String message) {
        super(message);
    }
}
