/*
 * Turns a node definition into a schema node, named and attached to its package.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.util.Values;

/**
 * Makes schema nodes from node definitions that hold a "schema".
 */
public class NSSchemaFactory implements NodeFactory {

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        // A null definition gives null before any schema is built.
        if (nodeDef == null) {
            return null;
        }
        Values sch = nodeDef.getValues("schema");
        // Uses the nested "schema" definition when there is one; the constructor always yields a
        // node, so its name and package are always set.
        NSSchema s = new NSSchema(Namespace.current(), sch == null ? nodeDef : sch);
        s.setNSName(name);
        s.setPackage(pkg);
        return s;
    }
}
