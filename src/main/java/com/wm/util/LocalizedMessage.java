/*
 * A message kept as its parts (bundle name, loader, key, arguments, source id, optional default
 * text) and formatted only when it is read. Each getLocalizedMessage call loads the bundle through
 * BundleUtil for the locale asked for, looks up the pattern, and falls back to the default text or
 * to the key. messageId builds a numbered id from a key of the form "facility.number", or from the
 * bundle's own facility.
 */
package com.wm.util;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.util.i18n.MessageFormatter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message given as a bundle name, a key and substitution arguments, turned into text in the
 * locale asked for when it is read.
 */
public class LocalizedMessage implements SpecifiedLocale, Serializable {

    private static final long serialVersionUID = 1L;

    String bundleName;
    /**
     * Not serialized: after deserialization it is null, and bundle lookup is done with a null
     * loader.
     */
    transient ClassLoader loader;
    String key;
    Object[] subs;
    String sourceId;
    String defaultText;

    public LocalizedMessage(String bundleName, String key, ClassLoader loader) {
        this(bundleName, key, (Object[]) null, loader);
    }

    public LocalizedMessage(String bundleName, String key, String substitution, ClassLoader loader) {
        this(bundleName, key, substitution == null ? null : new Object[]{substitution}, loader);
    }

    public LocalizedMessage(String bundleName, String key, Object[] subs) {
        this(bundleName, key, subs, null);
    }

    public LocalizedMessage(String bundleName, String key, Object[] subs, ClassLoader loader) {
        this.bundleName = bundleName;
        this.key = key;
        this.subs = subs;
        this.loader = loader;
    }

    public LocalizedMessage(Class bundleClass, String key, String sourceId) {
        this(bundleClass, key, sourceId, (Object[]) null);
    }

    public LocalizedMessage(Class bundleClass, String key, String sourceId, String parameter) {
        this(bundleClass, key, sourceId, parameter == null ? null : new Object[]{parameter});
    }

    public LocalizedMessage(Class bundleClass, String key, String sourceId, Object[] subs) {
        // The class's name serves as the bundle name and its class loader loads it; a null class
        // leaves both null, so every read falls back to the default text or the key.
        this(bundleClass == null ? null : bundleClass.getName(), key, subs,
                bundleClass == null ? null : bundleClass.getClassLoader());
        this.sourceId = sourceId;
    }

    /**
     * Text used when the bundle or the key cannot be found.
     */
    public void setDefaultText(String text) {
        this.defaultText = text;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getKey() {
        return key;
    }

    public Object[] getSubstitutions() {
        return subs;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getLocalizedMessage() {
        return getLocalizedMessage(Locale.getDefault());
    }

    /**
     * Fallback example: key "missing", subs {"a", 2}, no default text, and the key absent from the
     * bundle gives "missing [a, 2]"; with no subs it gives just "missing".
     */
    public String getLocalizedMessage(Locale locale) {
        String pattern = null;
        ResourceBundle b = getBundle(locale);
        if (b != null && key != null) {
            pattern = findText(b, key);
        }
        if (pattern == null) {
            if (defaultText != null) {
                pattern = defaultText;
            } else if (key == null) {
                return null;
            } else {
                return subs == null || subs.length == 0 ? key : key + " " + Arrays.toString(subs);
            }
        }
        // A default text is also formatted with the substitutions, just like a bundle pattern.
        return MessageFormatter.format(pattern, subs);
    }

    /**
     * The id of the message, such as [ISS.0012.0071], when its bundle numbers its messages by
     * facility; otherwise null.
     */
    public String getMessageId() {
        // Always uses the default locale, because only the bundle's facility and component are
        // needed, not its text.
        ResourceBundle b = getBundle(Locale.getDefault());
        return messageId(b, key);
    }

    /**
     * Example: key "12.71" in a bundle that is not a B2BListResourceBundle gives component "S" and
     * so "[ISS.0012.0071]". A leading dot counts as no dot, and any part that is not a number
     * gives null.
     */
    static String messageId(ResourceBundle b, String key) {
        if (key == null) {
            return null;
        }
        int fac;
        String num;
        int dot = key.indexOf('.');
        String comp = "S";
        try {
            if (dot > 0) {
                fac = Integer.parseInt(key.substring(0, dot));
                num = key.substring(dot + 1);
            } else if (b instanceof B2BListResourceBundle && ((B2BListResourceBundle) b).getFacility() > 0) {
                fac = ((B2BListResourceBundle) b).getFacility();
                num = key;
            } else {
                return null;
            }
            if (b instanceof B2BListResourceBundle) {
                comp = ((B2BListResourceBundle) b).getProdComponent();
            }
            return String.format("[IS%s.%04d.%04d]", comp, fac, Integer.parseInt(num));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The text of key in b, in either key form when b numbers its messages by facility.
     */
    static String findText(ResourceBundle b, String key) {
        // Bundles of this type do the lookup themselves through findText; for other bundles a
        // missing key gives null instead of an exception.
        if (b instanceof B2BListResourceBundle) {
            return ((B2BListResourceBundle) b).findText(key);
        }
        try {
            return b.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    ResourceBundle getBundle(Locale locale) {
        if (bundleName == null) {
            return null;
        }
        try {
            // A missing bundle gives null, which makes getLocalizedMessage fall back to the
            // default text or the key.
            return BundleUtil.getBundle(bundleName, locale, loader);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Formats in the default locale on every call.
     */
    public String toString() {
        return getLocalizedMessage();
    }
}
