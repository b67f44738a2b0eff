/*
 * Turns a node definition into a document type, named and attached to its package.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

/**
 * Makes document types from node definitions that hold a "record".
 */
public class NSRecordFactory implements NodeFactory {

    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
        // Uses the nested "record" definition when there is one, otherwise the whole definition; a
        // null nodeDef is passed on as null.
        Values rec = nodeDef == null ? null : nodeDef.getValues("record");
        NSRecord r = NSRecord.create(Namespace.current(), rec == null ? nodeDef : rec);
        // The name and package are set only when create returns a node.
        if (r != null) {
            r.setNSName(name);
            r.setPackage(pkg);
        }
        return r;
    }
}
