package com.wm.lang.ns.search;

/**
 * Where a search or refactoring item lies: the output of a service signature.
 */
public class Output extends ItemLocation {

    public Output() {
        super("Output");
    }
}
