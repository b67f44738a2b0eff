/*
 * Wraps a trigger node and its package as a namespace asset, adding nothing to NSNodeAsset;
 * JMSTriggerAsset builds on it.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSTrigger;

/**
 * A trigger of the namespace.
 */
public class NSTriggerAsset extends NSNodeAsset {

    public NSTriggerAsset(NSTrigger node, Package pkg) {
        super(node, pkg);
    }
}
