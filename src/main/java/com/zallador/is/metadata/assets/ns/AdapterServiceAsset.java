/*
 * Marks a base service as an adapter service: it takes the parent's behavior and only supplies its
 * own classification name and ADAPTER_SERVICE as the asset type.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

public class AdapterServiceAsset extends BaseServiceAsset {

	public static final String KEY_IRTNODE_PROPERTIES = "IRTNODE_PROPERTIES";
	public static final String KEY_CONNECTION_NAME = "connectionName";

	public AdapterServiceAsset(BaseService as, com.wm.app.b2b.server.Package pkg) {
		super(as, pkg);
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBAdapterServiceAsset";
	}

	@Override
	public AssetType getType() {
		return AssetType.ADAPTER_SERVICE;
	}

}
