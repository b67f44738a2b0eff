package com.wm.msg;

/**
 * A named header of a message, e.g. "delc" (delivery count) or "destId"; the value is text.
 */
public class Header implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String _name;
    private String _value;

    public Header() {
    }

    public Header(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    public String toString() {
        return _name + "=" + _value;
    }
}
