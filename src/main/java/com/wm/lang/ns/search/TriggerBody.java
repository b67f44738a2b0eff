package com.wm.lang.ns.search;

/**
 * Where a search or refactoring item lies: the conditions of a trigger.
 */
public class TriggerBody extends ItemLocation {

    public TriggerBody() {
        super("TriggerBody");
    }
}
