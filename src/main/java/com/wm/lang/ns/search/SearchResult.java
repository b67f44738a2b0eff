/*
 * Gathers what a search found in one node. Name, package and type are fixed when ResultBuilder
 * builds it, and the list of items grows through addResult.
 */
package com.wm.lang.ns.search;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a search found in one node: the node's name, package and type, and the items.
 */
public class SearchResult {

    private final NSName nsName;
    private final String nodePackage;
    private final NSType type;
    private final List<Item> items = new ArrayList<>();

    SearchResult(NSName nsName, String nodePackage, NSType type) {
        this.nsName = nsName;
        this.nodePackage = nodePackage;
        this.type = type;
    }

    public NSName getNsName() {
        return nsName;
    }

    public String getNodePackage() {
        return nodePackage;
    }

    public NSType getType() {
        return type;
    }

    /**
     * Appends each item not yet present by Item.equals, so a repeat of the same location and path
     * is dropped and the item already held keeps its infos; a null collection adds nothing.
     */
    public void addResult(Collection<Item> found) {
        if (found != null) {
            for (Item i : found) {
                if (!items.contains(i)) {
                    items.add(i);
                }
            }
        }
    }

    public List<Item> getItems() {
        return items;
    }
}
