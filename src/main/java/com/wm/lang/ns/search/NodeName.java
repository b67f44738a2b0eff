package com.wm.lang.ns.search;

/**
 * Where a search or refactoring item lies: the name of a node.
 */
public class NodeName extends ItemLocation {

    public NodeName() {
        super("NodeName");
    }
}
