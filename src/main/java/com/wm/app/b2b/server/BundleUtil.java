package com.wm.app.b2b.server;

import com.wm.util.B2BListResourceBundle;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads message bundles and turns a bundle, a key and arguments into text.
 */
public class BundleUtil {

    public static ResourceBundle getBundle(String name) {
        return getBundle(name, Locale.getDefault());
    }

    public static ResourceBundle getBundle(String name, Locale locale) {
        return getBundle(name, locale, null);
    }

    public static ResourceBundle getBundle(String name, ClassLoader loader) {
        return getBundle(name, Locale.getDefault(), loader);
    }

    /**
     * Tries the given loader, then the thread's context loader, then the loader of this class.
     */
    public static ResourceBundle getBundle(String name, Locale locale, ClassLoader loader) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        ClassLoader[] loaders = {loader, Thread.currentThread().getContextClassLoader(), BundleUtil.class.getClassLoader()};
        MissingResourceException last = null;
        for (ClassLoader cl : loaders) {
            if (cl == null) {
                continue;
            }
            try {
                return ResourceBundle.getBundle(name, locale, cl);
            } catch (MissingResourceException e) {
                last = e;
            }
        }
        if (last != null) {
            throw last;
        }
        return ResourceBundle.getBundle(name, locale);
    }

    /**
     * The text for key, or the key itself when the bundle is null or lacks it.
     */
    public static String getString(ResourceBundle bundle, String key) {
        if (bundle == null || key == null) {
            return key;
        }
        if (bundle instanceof B2BListResourceBundle) {
            String text = ((B2BListResourceBundle) bundle).findText(key);
            return text == null ? key : text;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * The text for key with {0}, {1}, ... replaced by args in order.
     */
    public static String getString(ResourceBundle bundle, String key, Object... args) {
        String text = getString(bundle, key);
        return format(text, args);
    }

    static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return new MessageFormat(text).format(args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
