/*
 * Describes a C service as a Java service asset. Construction is passed unchanged to the Java
 * service parent, and only the JAXR classification and asset type are replaced.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.JavaService;

/**
 * A representation of a C service.
 */
public class CServiceAsset extends JavaServiceAsset {
    public CServiceAsset(JavaService cs, com.wm.app.b2b.server.Package pkg) {
        super(cs, pkg);
    }

    @Override
    protected String onJAXRClassification() {
        return "ESBCServiceAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.C_SERVICE;
    }

}
