/*
 * Turns a node definition into a field node, named and attached to its package.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes field nodes from node definitions that hold a "field".
 */
public class NSFieldFactory implements NodeFactory {

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        // Uses the nested "field" definition when there is one, otherwise the whole definition; a
        // null nodeDef is passed on as null.
        Values fld = nodeDef == null ? null : nodeDef.getValues("field");
        NSField f = NSField.create(Namespace.current(), fld == null ? nodeDef : fld);
        // The name and package are set only when create returns a node.
        if (f != null) {
            f.setNSName(name);
            f.setPackage(pkg);
        }
        return f;
    }
}
