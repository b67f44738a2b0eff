/*
 * Wraps an adapter listener namespace node and its package as an asset, adding nothing beyond what
 * NSNodeAsset does.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSNode;

/**
 * An adapter listener node.
 */
public class AdapterListenerAsset extends NSNodeAsset {

    public AdapterListenerAsset(NSNode node, Package pkg) {
        super(node, pkg);
    }
}
