/*
 * An unchecked exception that builds its text from a LocalizedMessage in the default locale on
 * every read, or uses a plain message or cause when it has no LocalizedMessage.
 */
package com.wm.util;

import java.util.Locale;

/**
 * An unchecked exception whose text comes from a message bundle.
 */
public class LocalizedRuntimeException extends RuntimeException implements SpecifiedLocale {

    private static final long serialVersionUID = 1L;

    protected LocalizedMessage msg;

    public LocalizedRuntimeException() {
        super();
    }

    public LocalizedRuntimeException(String message) {
        super(message);
    }

    public LocalizedRuntimeException(Throwable t) {
        // msg stays null, so getMessage returns Throwable's own message, which for this
        // constructor is t.toString() when t is not null.
        super(t);
    }

    public LocalizedRuntimeException(String bundleName, String key, String substitution, ClassLoader loader) {
        // The superclass gets no message text because reads go through msg.
        super();
        this.msg = new LocalizedMessage(bundleName, key, substitution, loader);
    }

    public LocalizedRuntimeException(Class bundleClass, String key, String sourceId, Object[] subs) {
        super();
        this.msg = new LocalizedMessage(bundleClass, key, sourceId, subs);
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage(Locale.getDefault());
    }

    @Override
    public String getLocalizedMessage() {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale) {
        return msg == null ? super.getMessage() : msg.getLocalizedMessage(locale);
    }
}
