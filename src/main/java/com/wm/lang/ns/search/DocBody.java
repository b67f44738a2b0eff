package com.wm.lang.ns.search;

/**
 * Where a search or refactoring item lies: the fields of a document type.
 */
public class DocBody extends ItemLocation {

    public DocBody() {
        super("DocBody");
    }
}
