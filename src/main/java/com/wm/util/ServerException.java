/*
 * Adds a settable severity to the localized error built by LocalizedException from a bundle class,
 * key, source id and substitutions; each constructor only passes its arguments up.
 */
package com.wm.util;

/**
 * A checked server error whose text comes from a message bundle. The severity tells how grave
 * it is: 1 is fatal, which raises an alarm event.
 */
public class ServerException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public static final int FATAL = 1;
    public static final int ERROR = 2;

    /**
     * Any int is stored here; only FATAL and ERROR are named.
     */
    protected int severity = ERROR;

    public ServerException() {
        super();
    }

    public ServerException(String message) {
        super(message);
    }

    public ServerException(Throwable t) {
        super(t);
    }

    public ServerException(String message, Throwable t) {
        super(message, t);
    }

    public ServerException(Class bundleClass, String key, String sourceId) {
        super(bundleClass, key, sourceId);
    }

    public ServerException(Class bundleClass, String key, String sourceId, Object parameter) {
        super(bundleClass, key, sourceId, parameter);
    }

    public ServerException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super(bundleClass, key, sourceId, subs);
    }

    public ServerException(Class bundleClass, String key, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, key, sourceId, t, subs);
    }

    public int getSeverity() {
        return severity;
    }

    /**
     * No constructor takes a severity, so callers set FATAL after building the exception; the
     * value is not checked.
     */
    public void setSeverity(int severity) {
        this.severity = severity;
    }
}
