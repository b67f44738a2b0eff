package com.wm.app.b2b.server.dispatcher;

/**
 * The join manager (the store of partly satisfied join conditions) could not be initialized.
 */
public class JoinManagerInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public JoinManagerInitException(String message) {
        super(message);
    }
}
