/*
 * Wraps a registry object's id string, which equals, hashCode and toString all go by.
 */
package com.zallador.centrasite.appl.framework.beans;

/**
 * Identifier of a registry object.
 */
public class Key {

    private final String _id;

    public Key(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    @Override
    public boolean equals(Object o) {
        // A key whose id is null equals no key, not even itself.
        return o instanceof Key && _id != null && _id.equals(((Key) o)._id);
    }

    @Override
    public int hashCode() {
        return _id == null ? 0 : _id.hashCode();
    }

    @Override
    public String toString() {
        return _id;
    }
}
