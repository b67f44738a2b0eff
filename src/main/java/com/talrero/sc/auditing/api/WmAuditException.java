package com.talrero.sc.auditing.api;

/**
 * Raised when audit records cannot be made or written; it tells how many records of a batch
 * were written before the failure.
 */
public class WmAuditException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int numRecordsProcessed;

    public WmAuditException(String message) {
        this(message, null, 0);
    }

    public WmAuditException(String message, Throwable cause) {
        this(message, cause, 0);
    }

    public WmAuditException(String message, Throwable cause, int numRecordsProcessed) {
        super(message, cause);
        this.numRecordsProcessed = numRecordsProcessed;
    }

    public int getNumRecordsProcessed() {
        return numRecordsProcessed;
    }
}
