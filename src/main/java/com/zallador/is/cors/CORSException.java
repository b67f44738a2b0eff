package com.zallador.is.cors;

import com.wm.app.b2b.server.AccessException;

/** Raised when a cross-origin request is not allowed; the server answers 403. */
public class CORSException extends AccessException {

    private static final long serialVersionUID = 1L;

    public CORSException(String message) {
        super(message);
    }
}
