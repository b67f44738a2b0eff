package com.zallador.lang;

import java.util.Arrays;

public class ObjectExt {

    /**
     * @return whether both are null or a equals b
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int createHashCode(Object... values) {
        return Arrays.hashCode(values);
    }
}
