package com.wm.app.b2b.server.mon;

import java.util.Locale;

/**
 * A text of the monitoring interface: its default (resolved) value, and where there is one the
 * key of the message bundle and the parameters from which the text can be made again in another
 * locale.
 */
public class MessageKey {

    private final String key;
    private final Locale locale;
    private final String defaultValue;
    private final Object[] params;

    public MessageKey(String defaultValue) {
        this(null, null, defaultValue, null);
    }

    public MessageKey(String defaultValue, String key) {
        this(key, null, defaultValue, null);
    }

    public MessageKey(String key, Locale locale, String defaultValue, Object[] params) {
        this.key = key;
        this.locale = locale;
        this.defaultValue = defaultValue;
        this.params = params;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * The text in the server's locale: the bundle's text for the key, formatted with the
     * parameters; the default value when there is no key.
     */
    public String getValue() {
        if (key == null) {
            return defaultValue;
        }
        String text = params == null ? Util.getStringFromBundle(key)
                : Util.formatStringFromBundle(key, params);
        return (text == null || text.equals(key)) ? defaultValue : text;
    }

    public LString toLString() {
        return new LString(getValue(), locale);
    }

    public String toString() {
        return getValue();
    }
}
