package com.wm.lang.flow;

/**
 * The data a map path selected: one value, or the values of all documents of the lists the path
 * went through.
 */
public class MapFlatData {

    private final Object data;

    public MapFlatData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
