/*
 * Hands quiesce and resume of common messaging connection aliases to the runtime configuration of
 * the CommonMessagingSubsystem singleton, which does the work and builds the report itself.
 * iStatus is ignored, so quiesce behaves the same for every server state.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.RuntimeConfiguration;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

public class CommonMessagingQuiesceHandler implements QuiesceAssetHandler {

	/**
	 * Returns cm Alias AssetType name
	 */
	@Override
	public AssetType interestedAssetType() {
		return AssetType.COMMON_MESSAGING_ALIAS;
	}

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS iStatus) {
		QuiesceAssetHandlerReport report = null;

		RuntimeConfiguration runtimeConfiguration = CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
		// The returned report comes straight from the runtime configuration; this handler adds
		// nothing to it.
		report = runtimeConfiguration.quiesceConnectionAliases();

		return report;
	}

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		QuiesceAssetHandlerReport report = null;

		RuntimeConfiguration runtimeConfiguration = CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
		// Resume mirrors quiesce, fetching the runtime configuration again at call time rather
		// than keeping it.
		report = runtimeConfiguration.resumeConnectionAliases();
		
		return report;
	}
}
