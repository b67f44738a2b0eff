package com.wm.lang.ns;

import com.wm.util.Values;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Fills the plain settings of a descriptor model (texts, flags, numbers, enum constants) from the
 * values of the same names in its stored definition, and writes them back.
 */
public final class ValuesBean {

    private ValuesBean() {
    }

    /**
     * Sets each plain field of the bean, of its class and the classes above it, that the values
     * hold under the field's name (a leading '_' or trailing '_' left out). Returns the bean.
     */
    public static <T> T fill(T bean, Values v) {
        if (bean == null || v == null) {
            return bean;
        }
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    continue;
                }
                String key = f.getName().replaceAll("^_|_$", "");
                Object o = v.get(key);
                if (o == null) {
                    continue;
                }
                Object val = convert(f.getType(), o);
                if (val == null) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    f.set(bean, val);
                } catch (IllegalAccessException | RuntimeException e) {
                    // a field that cannot be set keeps its value
                }
            }
        }
        return bean;
    }

    /**
     * The plain fields of the bean as values, under their names.
     */
    public static Values toValues(Object bean) {
        Values v = new Values();
        if (bean == null) {
            return v;
        }
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !isPlain(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object o = f.get(bean);
                    if (o != null) {
                        v.put(f.getName().replaceAll("^_|_$", ""), o instanceof Enum ? ((Enum<?>) o).name() : o.toString());
                    }
                } catch (IllegalAccessException | RuntimeException e) {
                    // left out
                }
            }
        }
        return v;
    }

    private static boolean isPlain(Class<?> t) {
        return t == String.class || t == boolean.class || t == Boolean.class || t == int.class || t == Integer.class
                || t == long.class || t == Long.class || t.isEnum();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> t, Object o) {
        String s = o.toString().trim();
        try {
            if (t == String.class) {
                return o instanceof String ? o : null;
            }
            if (t == boolean.class || t == Boolean.class) {
                return Boolean.valueOf(s);
            }
            if (t == int.class || t == Integer.class) {
                return Integer.valueOf(s);
            }
            if (t == long.class || t == Long.class) {
                return Long.valueOf(s);
            }
            if (t.isEnum()) {
                for (Object c : t.getEnumConstants()) {
                    if (((Enum) c).name().equalsIgnoreCase(s)) {
                        return c;
                    }
                }
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return t.isInstance(o) ? o : null;
    }
}
