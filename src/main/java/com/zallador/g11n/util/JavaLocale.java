package com.zallador.g11n.util;

import java.util.Locale;

/**
 * Converts Java locales to locale contexts.
 */
public class JavaLocale {

    public static iContext toIContext(Locale locale) {
        return new iContext(locale);
    }
}
