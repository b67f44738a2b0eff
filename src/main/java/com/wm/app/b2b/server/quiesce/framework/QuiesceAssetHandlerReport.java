package com.wm.app.b2b.server.quiesce.framework;

import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of quiescing or resuming the assets of one type: success, or failure with a message
 * and the assets that failed.
 */
public class QuiesceAssetHandlerReport {

    private final AssetType assetType;
    private final String description;
    private final List<Asset> failedAssets = new ArrayList<Asset>();
    private boolean success = true;
    private String failureMessage;

    public QuiesceAssetHandlerReport(AssetType assetType) {
        this(assetType, "");
    }

    public QuiesceAssetHandlerReport(AssetType assetType, String description) {
        this.assetType = assetType;
        this.description = description;
    }

    public void setStatusSuccess() {
        success = true;
        failureMessage = null;
    }

    public void setStatusFailure(String message) {
        success = false;
        failureMessage = message;
    }

    /** Records an asset that could not be quiesced or resumed; the report then shows failure. */
    public void addFailedAsset(Asset asset) {
        failedAssets.add(asset);
        success = false;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(assetType).append(": ").append(description).append(success ? " - success" : " - failure");
        if (failureMessage != null) {
            sb.append(": ").append(failureMessage);
        }
        for (Asset a : failedAssets) {
            sb.append("; failed: ").append(a.getAssetName());
        }
        return sb.toString();
    }
}
