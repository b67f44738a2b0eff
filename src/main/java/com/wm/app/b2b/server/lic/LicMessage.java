package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.server.lic.resources.LicBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The display label of a licence key field or feature (LicBundle); a key without a label is
 * shown as it is.
 */
public class LicMessage {

    private LicMessage() {
    }

    public static String getMessage(String key) {
        if (key == null) {
            return null;
        }
        try {
            return ResourceBundle.getBundle(LicBundle.class.getName()).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
