package com.wm.lang.flow;

import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

/**
 * A parsed pipeline path as flow maps use it.
 */
public class MapWmPathInfo extends WmPathInfo {

    /** A path of plain names and indexes. */
    public static final int PATH_PLAIN = 0;
    /** A path with a variable (%name%) in it. */
    public static final int PATH_VARIABLE = 1;

    private final String pathString;
    private final WmPathItem[] items;

    private MapWmPathInfo(String pathString) {
        this.pathString = pathString;
        this.items = parsePath(pathString);
    }

    /**
     * The parsed path, or null for a null or empty one.
     */
    public static MapWmPathInfo create(String path) {
        if (path == null || path.trim().length() == 0) {
            return null;
        }
        return new MapWmPathInfo(path.trim());
    }

    public String getPathString() {
        return pathString;
    }

    public WmPathItem[] getPathItems() {
        return items;
    }

    public int getPathCharacter() {
        return pathString.indexOf('%') >= 0 ? PATH_VARIABLE : PATH_PLAIN;
    }

    /**
     * The dimension of the field the path ends at (0 scalar, 1 list, 2 table).
     */
    public int getNodePathDimension() {
        return items.length == 0 ? 0 : items[items.length - 1].getDimension();
    }

    @Override
    public String toString() {
        return pathString;
    }
}
