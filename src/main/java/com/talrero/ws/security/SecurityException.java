/*
 * Builds the message of a failed web service security check from a bundle key and keeps the bundle
 * name and key for callers.
 */
package com.talrero.ws.security;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** A web service security check failed; the message is the text of a key of a message bundle. */
public class SecurityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String bundleName;
    private final String key;

    public SecurityException(String bundleName, String key, Throwable cause) {
        super(text(bundleName, key, cause), cause);
        this.bundleName = bundleName;
        this.key = key;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getKey() {
        return key;
    }

    /**
     * The text is "[key] ", then the bundle's text, which is empty when the bundle or key is
     * missing or either name is null, then a space and the cause's message if there is one. For
     * example, key k with no bundle entry and cause "bad" gives "[k]  bad", with two spaces.
     */
    private static String text(String bundleName, String key, Throwable cause) {
        String t;
        try {
            t = ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            t = null;
        }
        String reason = cause == null ? null : cause.getMessage();
        return "[" + key + "] " + (t == null ? "" : t) + (reason == null ? "" : " " + reason);
    }
}
