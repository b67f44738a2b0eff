/*
 * Checked exception for failures to read or apply dynamic variables, built from a message, a
 * cause, or both.
 */
package com.zallador.is.dynamicvariables;

/**
 * Raised when dynamic variables cannot be read or applied.
 */
public class DynamicVariablesException extends Exception {

    private static final long serialVersionUID = 1L;

    public DynamicVariablesException(String message) {
        super(message);
    }

    public DynamicVariablesException(Throwable cause) {
        // A null cause gives a null message instead of a NullPointerException.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public DynamicVariablesException(String message, Throwable cause) {
        super(message, cause);
    }
}
