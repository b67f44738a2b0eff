/*
 * Describes a .Net service as a base service asset. It passes the service and package to the
 * parent unchanged and supplies only its own JAXR classification and asset type.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

/**
 * A representation of a .Net service.
 */
public class DotNetServiceAsset extends BaseServiceAsset {
    public DotNetServiceAsset(BaseService bs, com.wm.app.b2b.server.Package pkg) {
        super(bs, pkg);
    }

    @Override
    protected String onJAXRClassification() {
        return "ESBDotNetServiceAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.DOT_NET_SERVICE;
    }
}
