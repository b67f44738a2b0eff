package com.wm.lang.ns;

/**
 * One step of a pipeline path: a field name, optionally an index into a list ([n]), and, in the
 * annotated form flows store ("/name;type;dim;recordName"), the field's type, dimension and the
 * document type it refers to.
 */
public class WmPathItem {

    private final String name;
    private final int index;
    private final int type;
    private final int dimension;
    private final String nsName;
    private final boolean annotated;

    public WmPathItem(String name, int index, int type, int dimension, String nsName, boolean annotated) {
        this.name = name;
        this.index = index;
        this.type = type;
        this.dimension = dimension;
        this.nsName = nsName;
        this.annotated = annotated;
    }

    public String getName() {
        return name;
    }

    /** The list index, -1 for none. */
    public int getIndex() {
        return index;
    }

    public int getType() {
        return type;
    }

    public int getDimension() {
        return dimension;
    }

    /** The document type the field refers to, or null. */
    public String getNSName() {
        return nsName;
    }

    public boolean hasIndex() {
        return index >= 0;
    }

    /**
     * The step as it is written in a path, with its leading '/'.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("/").append(name);
        if (index >= 0) {
            sb.append('[').append(index).append(']');
        }
        if (annotated) {
            sb.append(';').append(type).append(';').append(dimension);
            if (nsName != null) {
                sb.append(';').append(nsName);
            }
        }
        return sb.toString();
    }
}
