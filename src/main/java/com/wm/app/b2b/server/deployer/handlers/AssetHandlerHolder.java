package com.wm.app.b2b.server.deployer.handlers;

/**
 * A registered asset handler with the name of its class and the package that supplies it.
 */
public class AssetHandlerHolder {

    private final String handlerClass;
    private final String packageName;
    private final AssetHandler assetHandler;

    public AssetHandlerHolder(String handlerClass, String packageName, AssetHandler assetHandler) {
        this.handlerClass = handlerClass;
        this.packageName = packageName;
        this.assetHandler = assetHandler;
    }

    public AssetHandler getAssetHandler() {
        return assetHandler;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public String getPackageName() {
        return packageName;
    }
}
