package com.wm.app.b2b.server.mon;

import java.util.Locale;

/**
 * A text together with the locale it is written in (none when the text is not localized).
 */
public class LString {

    private final String value;
    private final Locale locale;

    public LString(String value) {
        this(value, null);
    }

    public LString(String value, Locale locale) {
        this.value = value;
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String toString() {
        return value;
    }
}
