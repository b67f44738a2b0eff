package com.wm.net;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The HTTP request methods that services can be bound to.
 */
public enum HTTPMethod {
    GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS, TRACE;

    /** The method's name as it appears on the request line. */
    public String getName() {
        return name();
    }

    /** The names of all methods. */
    public static Set<String> getValuesAsSet() {
        Set<String> set = new LinkedHashSet<String>();
        for (HTTPMethod m : values()) {
            set.add(m.name());
        }
        return set;
    }

    /** The names of all methods, comma separated. */
    public static String getValuesAsString() {
        return String.join(",", getValuesAsSet());
    }
}
