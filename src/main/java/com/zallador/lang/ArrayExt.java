package com.zallador.lang;

public class ArrayExt {

    /**
     * @return whether the array holds an element equal to o (a null array holds nothing)
     */
    public static boolean contains(Object[] array, Object o) {
        if (array == null) {
            return false;
        }
        for (Object e : array) {
            if (ObjectExt.areEqual(e, o)) {
                return true;
            }
        }
        return false;
    }
}
