package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes the namespace node of one kind from its stored definition (node.ndf).
 */
public interface NodeFactory {

    NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef);
}
