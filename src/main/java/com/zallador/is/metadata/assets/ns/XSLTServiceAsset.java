/*
 * Wraps an XSLT service as a base service asset that reports the XSLT service type and its own
 * classification string.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

public class XSLTServiceAsset extends BaseServiceAsset {
	public XSLTServiceAsset(BaseService xslt, com.wm.app.b2b.server.Package pkg) {
		super(xslt, pkg);
	}

	@Override
	protected String onJAXRClassification() {
		return "ESBXSLTServiceAsset";
	}

	@Override
	public AssetType getType() {
		return AssetType.XSLT_SERVICE;
	}
}
