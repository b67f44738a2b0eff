package com.wm.util;

import java.util.ListResourceBundle;

/**
 * Base of the message bundles whose texts are keyed by message number within a facility. A key
 * may be listed as "facility.number" or as the bare number; findText finds either.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle {

    /**
     * The facility number of this bundle's messages; 0 when the bundle has none.
     */
    public int getFacility() {
        return 0;
    }

    /**
     * The product component letter that follows "IS" in message ids, for example "S" for ISS.
     */
    public String getProdComponent() {
        return "S";
    }

    /**
     * The text of key, also when the bundle lists it in the other form ("facility.number" or
     * the bare number); null when it has neither.
     */
    public String findText(String key) {
        if (key == null) {
            return null;
        }
        Object o = handleGetObject(key);
        if (o == null) {
            int fac = getFacility();
            int dot = key.indexOf('.');
            if (dot < 0) {
                o = handleGetObject(fac + "." + key);
            } else if (key.substring(0, dot).equals(Integer.toString(fac))) {
                o = handleGetObject(key.substring(dot + 1));
            }
        }
        return o == null ? null : o.toString();
    }
}
