package com.zallador.is.metadata.lang;

import java.util.Arrays;

public class ObjectExt {

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return a hash code combined from the values, null values included
     */
    public static int createHashCode(Object... values) {
        return Arrays.hashCode(values);
    }
}
