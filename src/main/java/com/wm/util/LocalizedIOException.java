/*
 * An IOException that builds its text from a LocalizedMessage in the default locale each time it
 * is read, or uses a plain message when given one.
 */
package com.wm.util;

import java.io.IOException;
import java.util.Locale;

/**
 * An IOException whose text comes from a message bundle.
 */
public class LocalizedIOException extends IOException implements SpecifiedLocale {

    private static final long serialVersionUID = 1L;

    protected LocalizedMessage msg;

    /**
     * This form leaves msg null, so getLocalizedMessage returns the plain message.
     */
    public LocalizedIOException(String message) {
        super(message);
    }

    public LocalizedIOException(Class bundleClass, String key, String sourceId) {
        this(bundleClass, key, sourceId, (Object[]) null);
    }

    public LocalizedIOException(Class bundleClass, String key, String sourceId, Object parameter) {
        this(bundleClass, key, sourceId, parameter == null ? null : new Object[]{parameter});
    }

    public LocalizedIOException(Class bundleClass, String key, String sourceId, Object[] subs) {
        // No superclass message is set because every read goes through msg.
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
