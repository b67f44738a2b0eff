package com.wm.app.b2b.server.jca.transactions.recovery;

/** A failure to read or write the recovery log files of active XA transactions. */
public class XAPersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public XAPersistenceException(String message) {
        super(message);
    }

    public XAPersistenceException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
