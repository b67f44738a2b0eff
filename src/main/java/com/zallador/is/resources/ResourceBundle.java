package com.zallador.is.resources;

import java.util.Locale;

/**
 * Finds the server's message bundles by base name with the server's own class loader, so that
 * code running under a package class loader still gets the bundles that ship with the server.
 */
public final class ResourceBundle {

    private ResourceBundle() {
    }

    /** The bundle of the base name for the default locale; MissingResourceException when there is none. */
    public static java.util.ResourceBundle getBundle(String baseName) {
        return java.util.ResourceBundle.getBundle(baseName, Locale.getDefault(), ResourceBundle.class.getClassLoader());
    }
}
