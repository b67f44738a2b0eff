/*
 * Turns the alerting subsystem off while the server is being quiesced and back on at resume, by
 * calling services in the wm.server.alert namespace through Service.doInvoke. During quiesce,
 * alerting is switched off, then all notifiers are disabled, and the names of the notifiers that
 * were disabled are kept in notifiersDisabled. resumeAssets switches alerting back on and passes
 * that saved list to enableNotifiers, so quiesceAssets must run before resumeAssets for the list
 * to exist. Any exception replaces the success report with a failure report that carries the
 * exception message.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * AlertingQuiesceHandler class implements the QuiesceAssetHandler interface to
 * disable alerting during quiesce mode and enable it during resume mode
 */
public class AlertingQuiesceHandler implements QuiesceAssetHandler {

	/**
	 * Namespace passed as the first argument of every Service.doInvoke call in this class.
	 */
	public static final String NS_WM_SERVER_ALERT = "wm.server.alert";
	/**
	 * This field stores the disabled notifiers details
	 */
	private List<String> notifiersDisabled;
	
	/**
	 * Disable the Alerting subsystem
	 */
	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS iStatus) {
		JournalLogger.logDebugPlus(1200, 145);
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		// Starts as the success report and is replaced only if a service call throws.
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(
				interestedAssetType(), bundle.getString("145.1204"));

		// Only the ACTIVE state makes the service calls; any other state returns the success
		// report without touching alerting or notifiersDisabled.
		if (iStatus == IS_STATUS.ACTIVE) {
			try {
				IDataMap input = new IDataMap();
				input.put("isEnabled", Boolean.FALSE);
				Service.doInvoke(NS_WM_SERVER_ALERT, "alertingStatus",
						input.getIData());

				// Reusing the cleared map keeps isEnabled out of the next call; the output is then
				// read back from this same map, so the code relies on the service writing its
				// results into the IData it was given.
				input.clear();
				Service.doInvoke(NS_WM_SERVER_ALERT, "disableAllNotifiers",
						input.getIData());
				// The saved names are exactly the notifiers that resumeAssets will re-enable
				// later.
				notifiersDisabled = Arrays.asList(
						input.getAsStringArray("notifiersDisabled"));

			} catch (Exception e) {
				String errMsg = bundle.getString("145.1205");
				JournalLogger.logError(9999, 145,
						errMsg + " : " + e.getLocalizedMessage());
				// A fresh report built from the error text takes the place of the success report,
				// and the exception message becomes its failure status.
				report = new QuiesceAssetHandlerReport(interestedAssetType(),
						errMsg);
				report.setStatusFailure(e.getLocalizedMessage());

			}
		}
		JournalLogger.logInfo(1201, 145);
		return report;
	}

	/**
	 * Enable the Alerting subsytem
	 */
	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		JournalLogger.logDebugPlus(1202, 145);
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(
				interestedAssetType(), bundle.getString("145.1203"));

		try {
			IDataMap input = new IDataMap();
			input.put("isEnabled", Boolean.TRUE);
			Service.doInvoke(NS_WM_SERVER_ALERT, "alertingStatus",
					input.getIData());

			input.clear();
			// Only the notifiers recorded during quiesce are re-enabled, passed as a String array.
			input.put("notifiersToEnable",
					notifiersDisabled.toArray(new String[0]));
			Service.doInvoke(NS_WM_SERVER_ALERT, "enableNotifiers",
					input.getIData());

		} catch (Exception e) {
			String errMsg = bundle.getString("145.1206");
			JournalLogger.logError(9999, 145,
					errMsg + " : " + e.getLocalizedMessage());
			report = new QuiesceAssetHandlerReport(interestedAssetType(),
					errMsg);
			report.setStatusFailure(e.getLocalizedMessage());
		}

		JournalLogger.logInfo(1203, 145);
		return report;

	}

	/**
	 * Returns Alerting AssetType name
	 */
	@Override
	public AssetType interestedAssetType() {
		return AssetType.ALERTING;
	}

	@Override
	public void setRequiredHandler(boolean requiredHandler) {
		this.requiredHandler = requiredHandler;
		
	}

	/**
	 * Defaults to false; this class only stores and returns the flag through the two methods
	 * around it.
	 */
	private boolean requiredHandler = false;

	@Override
	public boolean isRequiredHandler() {
		return this.requiredHandler;
	}
}
