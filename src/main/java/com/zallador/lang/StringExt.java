/*
 * Null-tolerant emptiness test: null and "" both count as empty, while a whitespace-only string
 * does not.
 */
package com.zallador.lang;

public class StringExt {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
