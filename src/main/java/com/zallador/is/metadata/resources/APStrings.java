package com.zallador.is.metadata.resources;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Display names of asset types. A name without an entry is shown as its key.
 */
public class APStrings extends ListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {};

    /**
     * The display name of key in the default locale.
     */
    public static String get(String key) {
        if (key == null) {
            return null;
        }
        try {
            return ResourceBundle.getBundle(APStrings.class.getName(), Locale.getDefault()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
