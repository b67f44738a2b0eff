/*
 * Records one hit as a location plus a path, with an ordered list of outcomes attached afterwards.
 * Equality and hashing use only location and path, so the outcomes never affect whether two items
 * count as the same.
 */
package com.wm.lang.ns.search;

import java.util.ArrayList;
import java.util.List;

/**
 * One place a search found or a refactoring changed: the part of the node and the path in it,
 * with what happened there.
 */
public class Item {

    private final ItemLocation location;
    private final String path;
    private final List<Info> infos = new ArrayList<>();

    public Item(ItemLocation location, String path) {
        this.location = location;
        this.path = path;
    }

    public ItemLocation getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }

    public void addItemInfo(Info info) {
        if (info != null) {
            infos.add(info);
        }
    }

    public List<Info> getItemInfos() {
        return infos;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Item)) {
            return false;
        }
        Item i = (Item) o;
        // A null path equals only another null path. The location must be non-null, because its
        // equals is called directly.
        return location.equals(i.location) && (path == null ? i.path == null : path.equals(i.path));
    }

    @Override
    public int hashCode() {
        return location.hashCode() * 31 + (path == null ? 0 : path.hashCode());
    }

    @Override
    public String toString() {
        return location + " " + path + " " + infos;
    }
}
