package com.wm.app.b2b.server;

/**
 * A runtime error after which the work cannot be retried: the failure of an invocation that
 * came with an audit logging error. It carries both.
 */
public class ISUnrecoverableRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Throwable auditLoggingError;

    public ISUnrecoverableRuntimeException(Throwable cause, Throwable auditLoggingError) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.auditLoggingError = auditLoggingError;
    }

    public Throwable getAuditLoggingError() {
        return auditLoggingError;
    }
}
