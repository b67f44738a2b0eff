/*
 * Wraps an XML schema node and its package as a namespace asset, and reports its type as SCHEMA.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSSchema;
import com.zallador.is.metadata.types.AssetType;

/**
 * An XML schema node.
 */
public class NSSchemaAsset extends NSNodeAsset {

    /**
     * Takes an NSSchema rather than any NSNode, so only schema nodes can build this asset.
     */
    public NSSchemaAsset(NSSchema node, Package pkg) {
        super(node, pkg);
    }

    @Override
    public AssetType getType() {
        return AssetType.SCHEMA;
    }
}
