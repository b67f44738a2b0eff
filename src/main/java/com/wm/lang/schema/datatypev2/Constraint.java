package com.wm.lang.schema.datatypev2;

/** A constraining facet of a datatype: its kind, its values and whether it is fixed. */
public class Constraint
{
    public static final int MIN_LENGTH = 1;
    public static final int MAX_LENGTH = 2;
    public static final int PATTERN = 3;

    private static final String[] NAMES = { null, "minLength", "maxLength", "pattern" };

    private final int kind;
    private final String[] values;
    private final boolean fixed;

    private Constraint(int kind, String[] values, boolean fixed)
    {
        this.kind = kind;
        this.values = values;
        this.fixed = fixed;
    }

    /** A facet of kind MIN_LENGTH, MAX_LENGTH or PATTERN. */
    public static Constraint create(int kind, String[] values, boolean fixed)
    {
        if (kind < MIN_LENGTH || kind >= NAMES.length) {
            throw new IllegalArgumentException("Unknown constraint kind: " + kind);
        }
        return new Constraint(kind, values == null ? new String[0] : values, fixed);
    }

    public String getName()
    {
        return NAMES[kind];
    }

    public String[] getValues()
    {
        return values;
    }
}
