package com.wm.lang.ns.search;

/**
 * Where a search or refactoring item lies: the input of a service signature.
 */
public class Input extends ItemLocation {

    public Input() {
        super("Input");
    }
}
