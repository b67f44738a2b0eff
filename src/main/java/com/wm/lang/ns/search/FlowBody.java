package com.wm.lang.ns.search;

/**
 * Where a search or refactoring item lies: the steps of a flow service.
 */
public class FlowBody extends ItemLocation {

    public FlowBody() {
        super("FlowBody");
    }
}
