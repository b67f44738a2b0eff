/*
 * Pauses the statistics data collector engine through the monitoring API's admin object while the
 * server is quiesced, and starts it again on resume. Quiesce stops the engine only when the status
 * is ACTIVE, but resume always starts it. Neither path adds failed assets, so the report carries
 * only the asset type and the localized message. The required flag is simply stored and returned.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.zallador.is.monitor.api.API;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;

import java.util.ResourceBundle;

public class StatisticsDataCollectorQuiesceHandler implements QuiesceAssetHandler{

	/**
	 * Set by the quiesce framework through setRequiredHandler and read back unchanged.
	 */
	private boolean requiredHandler = false;


	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		JournalLogger
				.logDebugPlus(1300,
						145);

		ResourceBundle langBundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport handlerReport = new QuiesceAssetHandlerReport(
				interestedAssetType(), langBundle.getString("145.1304"));

		if (isStatus == IS_STATUS.ACTIVE) {
			API.getAdmin().stopEngine(false);
		}
		JournalLogger
				.logInfo(1301,
						145);

		return handlerReport;
	}

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		JournalLogger.logDebugPlus(1302,
				145);

		ResourceBundle langBundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport handlerReport = new QuiesceAssetHandlerReport(
				interestedAssetType(), langBundle.getString("145.1303"));

		// Runs whether or not the earlier quiesce actually stopped the engine.
		API.getAdmin().startEngine();

		JournalLogger.logInfo(1303, 145);

		return handlerReport;


	}

	@Override
	public AssetType interestedAssetType() {
		return AssetType.STATISTICS_DATA_COLLECTOR;
	}

	@Override
	public void setRequiredHandler(boolean required) {
		requiredHandler = required;
	}

	@Override
	public boolean isRequiredHandler() {
		return requiredHandler;
	}
}
