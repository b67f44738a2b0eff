package com.wm.lang.ns;

import java.io.Serializable;

/**
 * The kind of a namespace node ("interface", "service", "record", ...), with an optional subtype
 * ("rest" for a REST folder, "restv2Descriptor" for a REST descriptor). Two types are equal when
 * their kinds are equal; the subtype only refines the kind.
 */
public class NSType implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String type;
    protected String subType;

    protected NSType(String type, String subType) {
        this.type = type == null ? "" : type;
        this.subType = subType;
    }

    public static NSType create(String type) {
        return new NSType(type, null);
    }

    public static NSType create(String type, String subType) {
        return new NSType(type, subType);
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return type;
    }

    public String getSubType() {
        return subType == null ? "" : subType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NSType) || o instanceof NSServiceType != this instanceof NSServiceType
                || o instanceof NSTriggerType != this instanceof NSTriggerType) {
            return false;
        }
        return type.equals(((NSType) o).type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type;
    }
}
