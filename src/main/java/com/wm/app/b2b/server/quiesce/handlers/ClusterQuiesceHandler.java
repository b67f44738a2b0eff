/*
 * Shuts clustering and the cache manager configuration down for quiesce and brings them back up on
 * resume, using static calls on the cluster and cache managers, with no state kept in the handler.
 * Quiesce notes whether the server was clustered before shutting down and reports one of two
 * messages based on that. Resume first shuts both down again, initialises the cache configuration
 * and then the cluster manager. When both report initialised, it also reattaches the session
 * cache, refreshes the server cache and reinitialises ConfigStore and BatchServiceManager;
 * otherwise, or on an exception, it returns a failure report whose text depends on whether the
 * configuration asks for a cluster.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.zallador.is.oauth.ConfigStore;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * ClusterQuiesceHandler class implements the QuiesceAssetHandler interface to
 * shut down clustering during quiesce mode and reinitialize it during
 * resume mode
 */
public class ClusterQuiesceHandler implements QuiesceAssetHandler {

	/**
	 * Returns Cluster AssetType name
	 */
	@Override
	public AssetType interestedAssetType() {
		return AssetType.CLUSTER;
	}

	/**
	 * Disable the Cluster subsystem
	 */
	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS iStatus) {
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = null;

		// Read before shutdown so the report describes the state the server was in when quiesce
		// began.
		boolean isCurrentlyClustered = ClusterManager.isCurrentlyClustered();
		ClusterManager.shutdown();
		// Both shutdowns run regardless of iStatus or of whether the server was clustered.
		CacheManagerConfig.shutdown();
		/*
		 * Log message and send journal log report
		 */
		if (isCurrentlyClustered) {
			JournalLogger.logInfo(200, 145);
			report = new QuiesceAssetHandlerReport(AssetType.CLUSTER,
					bundle.getString("145.200"));
		} else {
			JournalLogger.logInfo(204, 145);
			report = new QuiesceAssetHandlerReport(AssetType.CLUSTER,
					bundle.getString("145.204"));
		}
		return (report);
	}

	/**
	 * Enable the Cluster Mode
	 */
	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		ResourceBundle bundle = ResourceBundle
				.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = null;

		// Shutting down before init means resume starts from stopped subsystems, even if no
		// quiesce ran first.
		ClusterManager.shutdown();
		CacheManagerConfig.shutdown();

		try {
			CacheManagerConfig.init();
			ClusterManager.init();

			// The dependent reinitialisation steps below run only when both managers report
			// success.
			if (CacheManagerConfig.isInitialized()
					&& ClusterManager.isInitialized()) {
				if (ClusterManager.isCurrentlyClustered()) {
					report = new QuiesceAssetHandlerReport(AssetType.CLUSTER,
							bundle.getString("145.201"));
					JournalLogger.logInfo(201, 145);
				} else {
					report = new QuiesceAssetHandlerReport(AssetType.CLUSTER,
							bundle.getString("145.205"));
					JournalLogger.logInfo(205, 145);
				}
				// create() may return null, so the session cache is reattached only when a manager
				// exists.
				SessionManager mgr = SessionManager.create();
				if (mgr != null)
					mgr.setSessionCache();

				ServerCache.refreshCacheStore();

				// Reinitialize ConfigStore
				ConfigStore.getInstance().init();

				// Reinitialize BatchServiceManager
				BatchServiceManager.initBatchServiceManager();
			} else {
				// The failure text distinguishes a server configured for clustering that failed to
				// initialise from a standalone one.
				if (ClusterManager.isConfigForCluster()) {
					report = new QuiesceAssetHandlerReport(AssetType.CLUSTER);
					report.setStatusFailure(bundle.getString("145.202"));
					JournalLogger.logInfo(202, 145);
				} else {
					report = new QuiesceAssetHandlerReport(AssetType.CLUSTER);
					report.setStatusFailure(bundle.getString("145.206"));
					JournalLogger.logInfo(206, 145);
				}
			}
		}

		catch (Exception ex) {
			// Built without a message; the failure status set below supplies the text.
			report = new QuiesceAssetHandlerReport(AssetType.CLUSTER);
			if (ClusterManager.isConfigForCluster()) {
				String msg = bundle.getString("145.203");
				// MessageFormat puts the exception message into the {0} placeholder of the bundle
				// text, so a pattern "failed: {0}" with message "timeout" gives "failed: timeout".
				MessageFormat format = new MessageFormat(msg);
				StringBuffer formattedMsg = new StringBuffer();
				format.format(new Object[] { ex.getMessage() }, formattedMsg, null);
				report.setStatusFailure(formattedMsg.toString());
				JournalLogger.logInfo(203, 145, ex);
			} else {
				String msg = bundle.getString("145.207");
				MessageFormat format = new MessageFormat(msg);
				StringBuffer formattedMsg = new StringBuffer();
				format.format(new Object[] { ex.getMessage() }, formattedMsg, null);
				report.setStatusFailure(formattedMsg.toString());
				JournalLogger.logInfo(207, 145, ex);
			}
		}
		// Every branch above assigns report, so it is non-null here.
		return (report);
	}
}
