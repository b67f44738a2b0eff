package com.wm.lang.flow;

/**
 * An expression (of a branch label, a filter...) that cannot be read.
 */
public class MalformedExpressionException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedExpressionException(String message) {
        super(message);
    }
}
