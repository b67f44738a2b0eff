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

    /** The text of the audit logging error that made the failure unrecoverable. */
    public String getExceptionCause() {
        if (auditLoggingError == null) {
            return null;
        }
        String msg = auditLoggingError.getMessage();
        return msg == null ? auditLoggingError.toString() : msg;
    }

    /** The invocation failure as an ISRuntimeException, wrapped if it was another kind. */
    public ISRuntimeException getRuntimeException() {
        Throwable cause = getCause();
        if (cause instanceof ISRuntimeException) {
            return (ISRuntimeException) cause;
        }
        return cause == null ? new ISRuntimeException() : new ISRuntimeException(cause);
    }
}
