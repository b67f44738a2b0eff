/*
 * Wraps one AssetHandler, fixed at construction; AssetHandlerManager makes one holder for each
 * handler it loads.
 */
package com.wm.app.b2b.server.deployer.handlers;

/**
 * A registered asset handler (see AssetHandlerManager).
 */
public class AssetHandlerHolder {

    private final AssetHandler assetHandler;

    public AssetHandlerHolder(AssetHandler assetHandler) {
        this.assetHandler = assetHandler;
    }

    public AssetHandler getAssetHandler() {
        return assetHandler;
    }
}
