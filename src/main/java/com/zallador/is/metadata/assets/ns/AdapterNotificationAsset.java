/*
 * Wraps an adapter notification node and its package as a namespace asset, and reports its type as
 * ADAPTER_NOTIFICATION.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSNode;
import com.zallador.is.metadata.types.AssetType;

/**
 * An adapter notification node.
 */
public class AdapterNotificationAsset extends NSNodeAsset {

    public AdapterNotificationAsset(NSNode node, Package pkg) {
        super(node, pkg);
    }

    /**
     * The type is fixed by the class, not read from the node, so every instance is classified the
     * same way.
     */
    @Override
    public AssetType getType() {
        return AssetType.ADAPTER_NOTIFICATION;
    }
}
