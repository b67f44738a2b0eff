/*
 * Wraps a flat file dictionary node and its package as a namespace asset, and reports its type as
 * FLAT_FILE_DICTIONARY.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSNode;
import com.zallador.is.metadata.types.AssetType;

/**
 * A flat file dictionary node.
 */
public class FlatFileDictionaryAsset extends NSNodeAsset {

    public FlatFileDictionaryAsset(NSNode node, Package pkg) {
        super(node, pkg);
    }

    /**
     * A constant type, so every dictionary node is classified alike whatever the node holds.
     */
    @Override
    public AssetType getType() {
        return AssetType.FLAT_FILE_DICTIONARY;
    }
}
