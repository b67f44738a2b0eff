/*
 * Describes a Java service asset with a fixed classification and asset type. It keeps the
 * JavaService so that getClassName can report the service's implementing class name.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.JavaService;

/**
 * A representation of a Java service.
 */
public class JavaServiceAsset extends BaseServiceAsset {
    /**
     * Held after construction so that getClassName can ask it for the class name.
     */
    private final JavaService js;

    public JavaServiceAsset(JavaService js, com.wm.app.b2b.server.Package pkg) {
        super(js, pkg);
        this.js = js;
    }

    @Override
    protected String onJAXRClassification() {
        return "ESBJavaServiceAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.JAVA_SERVICE;
    }

    public String getClassName() {
        return js.getClassName();
    }
}
