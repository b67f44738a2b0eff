package com.wm.util.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Formats message patterns, and the texts of a bundle keyed "facility.code".
 */
public class MessageFormatter {

    protected ResourceBundle bundle;

    public MessageFormatter(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The bundle text for "facility.code" with the arguments in place.
     */
    public String format(int facility, int code, Object... args) {
        String key = facility + "." + code;
        String text;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
            text = key;
        }
        return format(text, args);
    }

    public static String format(String pattern) {
        return format(pattern, (Object[]) null);
    }

    /**
     * The pattern with {0}, {1}, ... replaced; a pattern that MessageFormat rejects is returned
     * as it is.
     */
    public static String format(String pattern, Object[] args) {
        if (pattern == null) {
            return null;
        }
        try {
            return new MessageFormat(pattern).format(args == null ? new Object[0] : args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
