package com.wm.util;

import java.util.Locale;

/**
 * A throwable or message whose text can be given in a locale that the caller names.
 */
public interface SpecifiedLocale {
    String getLocalizedMessage(Locale locale);
}
