package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSReference;

/**
 * Refines the references found for the nodes of one type and subtype.
 */
public interface DependencyResolver {

    String getNSType();

    String getNSSubType();

    NSReference[] getReferenceInfo(Object node, NSReference[] references);
}
