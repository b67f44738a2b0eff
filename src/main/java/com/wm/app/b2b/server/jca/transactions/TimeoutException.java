package com.wm.app.b2b.server.jca.transactions;

/** Recorded on a resource of a transaction that was marked for rollback because it timed out. */
public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeoutException() {
        super("The transaction timed out");
    }
}
