// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * The value types of keys and cells.
 */
public final class Type<T> {

    /** The types by name, in the order of the Type constants. */
    public enum Enum { BOOL, CHAR, INT, LONG, DOUBLE, STRING, BYTES }

    public static final Type<Boolean> BOOL = new Type<Boolean>(Enum.BOOL, Boolean.class);
    public static final Type<Character> CHAR = new Type<Character>(Enum.CHAR, Character.class);
    public static final Type<Integer> INT = new Type<Integer>(Enum.INT, Integer.class);
    public static final Type<Long> LONG = new Type<Long>(Enum.LONG, Long.class);
    public static final Type<Double> DOUBLE = new Type<Double>(Enum.DOUBLE, Double.class);
    public static final Type<String> STRING = new Type<String>(Enum.STRING, String.class);
    public static final Type<byte[]> BYTES = new Type<byte[]>(Enum.BYTES, byte[].class);

    private static final Type<?>[] ALL = { BOOL, CHAR, INT, LONG, DOUBLE, STRING, BYTES };

    private final Enum asEnum;
    private final Class<T> jdkType;

    private Type(Enum asEnum, Class<T> jdkType) {
        this.asEnum = asEnum;
        this.jdkType = jdkType;
    }

    public Enum asEnum() {
        return asEnum;
    }

    public Class<T> getJDKType() {
        return jdkType;
    }

    public static Type<?> fromOrdinal(int ordinal) {
        return ALL[ordinal];
    }

    @SuppressWarnings("unchecked")
    public static <T> Type<T> forJdkType(Class<T> jdkType) {
        for (Type<?> t : ALL)
            if (t.jdkType.equals(jdkType))
                return (Type<T>) t;
        throw new IllegalArgumentException("No store type for " + jdkType);
    }

    public String toString() {
        return asEnum.name();
    }
}
