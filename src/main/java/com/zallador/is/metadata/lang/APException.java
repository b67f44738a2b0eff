package com.zallador.is.metadata.lang;

/**
 * Failure of the asset publisher.
 */
public class APException extends Exception {

    private static final long serialVersionUID = 1L;

    public APException(String message) {
        super(message);
    }

    public APException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public APException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @return the innermost cause of t (t itself when it has none)
     */
    public static Throwable unrollException(Throwable t) {
        Throwable cur = t;
        while (cur != null && cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur;
    }
}
