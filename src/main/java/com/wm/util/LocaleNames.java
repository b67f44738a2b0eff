package com.wm.util;

import com.zallador.g11n.text.AcceptLanguage;
import com.zallador.g11n.util.iContext;

import java.util.Locale;

/**
 * Turns the locale names that clients send into locales and locale contexts.
 */
public class LocaleNames {

    /**
     * The context of the best language of an Accept-Language header; the neutral context when
     * the header names none or is malformed.
     */
    public static iContext getIContext(String acceptLanguage) {
        try {
            return new iContext(AcceptLanguage.getLanguage(acceptLanguage));
        } catch (IllegalArgumentException e) {
            return iContext.getNeutral();
        }
    }

    /**
     * The locale of a name such as "en_US" or "en-US"; null for a missing or malformed name.
     */
    public static Locale getLocale(String name) {
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        try {
            Locale l = new Locale.Builder().setLanguageTag(name.trim().replace('_', '-')).build();
            return l.getLanguage().length() == 0 ? null : l;
        } catch (java.util.IllformedLocaleException e) {
            return null;
        }
    }
}
