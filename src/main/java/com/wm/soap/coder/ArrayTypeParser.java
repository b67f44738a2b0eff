package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.util.QName;

/** Works out the arrayType of a Java array. */
public class ArrayTypeParser
{
    public static ArrayType parse(Object[] array, EncodingRegistry er, QName root, String key)
    {
        return parse(array, null, er, root, key);
    }

    /**
     * The item type is taken from secondaryType when it names one, else from the component class
     * of the array (anyType when the registry knows no schema type for it). Nested arrays of a
     * rectangular shape add dimensions.
     */
    public static ArrayType parse(Object[] array, TypeInformation secondaryType, EncodingRegistry er, QName root, String key)
    {
        int dims = 1;
        Class<?> comp = array == null ? Object.class : array.getClass().getComponentType();
        while (comp != null && comp.isArray()) {
            dims++;
            comp = comp.getComponentType();
        }
        int[] lengths = new int[dims];
        Object level = array;
        for (int d = 0; d < dims; d++) {
            Object[] a = level instanceof Object[] ? (Object[]) level : null;
            lengths[d] = a == null ? 0 : a.length;
            level = a != null && a.length > 0 ? a[0] : null;
        }
        if (comp == Object.class && dims == 1 && array != null) {
            // an Object[] takes the type its items have in common
            Class<?> common = null;
            for (Object o : array) {
                if (o == null) continue;
                Class<?> k = o instanceof IData ? IData.class : o.getClass();
                common = common == null ? k : common == k ? common : Object.class;
            }
            if (common != null) comp = common;
        }
        QName item = secondaryType != null ? secondaryType.getSchemaType() : null;
        if (item == null && er != null && comp != null) {
            if (IData.class.isAssignableFrom(comp)) item = er.getSchemaType(IData.class);
            else item = er.getSchemaType(comp);
        }
        if (item == null) item = SoapConstants.ANY_TYPE;
        return new ArrayType(item, lengths);
    }
}
