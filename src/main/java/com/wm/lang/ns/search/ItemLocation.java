package com.wm.lang.ns.search;

/**
 * The part of a node an item of a search or refactoring lies in.
 */
public abstract class ItemLocation {

    private final String name;

    protected ItemLocation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemLocation && ((ItemLocation) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
