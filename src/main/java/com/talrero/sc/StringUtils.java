package com.talrero.sc;

/**
 * String tests used across the server.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Whether the string holds anything besides white space. */
    public static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    /** "true", "yes", "on", "y" and "1" (in any case, trimmed) are true; anything else is false. */
    public static boolean toBool(String s) {
        if (s == null)
            return false;
        String v = s.trim().toLowerCase();
        return v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("y") || v.equals("1");
    }
}
