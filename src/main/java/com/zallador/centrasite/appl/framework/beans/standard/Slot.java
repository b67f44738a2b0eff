/*
 * Holds a name, value and type, fixed at construction and never checked, so any may be null.
 */
package com.zallador.centrasite.appl.framework.beans.standard;

/**
 * A named, typed value attached to a registry object.
 */
public class Slot {

    private final String _name;
    private final String _value;
    private final String _type;

    public Slot(String name, String value, String type) {
        _name = name;
        _value = value;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    public String getType() {
        return _type;
    }

    @Override
    public String toString() {
        // Leaves out the type; a null name or value prints as "null".
        return _name + "=" + _value;
    }
}
