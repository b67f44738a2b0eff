package com.wm.txn;

/**
 * Thrown when a transaction can't be started, joined, committed or aborted.
 */
public class TransactionException extends Exception {

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
