package com.wm.app.b2b.server.deployer.config;

/**
 * Display names of asset properties, as shown to the user beside the property name in the
 * deployment descriptor. A name is made from the property name: its camel-case words, each
 * beginning with a capital ("ksPassword" gives "Ks Password").
 */
public final class DisplayNameConstants {

    private DisplayNameConstants() {
    }

    /**
     * @param assetType the implementation type of the asset that has the property
     * @param propertyName the property name
     * @return its display name, or null for a null property name
     */
    public static String getDisplayName(String assetType, String propertyName) {
        if (propertyName == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(propertyName.length() + 8);
        for (int i = 0; i < propertyName.length(); i++) {
            char c = propertyName.charAt(i);
            if (i == 0) {
                sb.append(Character.toUpperCase(c));
            } else if (Character.isUpperCase(c) && !Character.isUpperCase(propertyName.charAt(i - 1))) {
                sb.append(' ').append(c);
            } else if (c == '_' || c == '.') {
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
