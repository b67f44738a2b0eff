/*
 * Stops client listeners when the server is quiesced and restarts them on resume, recording on a
 * PORT report each listener that fails. Quiesce acts only when the server status is ACTIVE, and it
 * leaves running both the listener whose key matches the quiesce port and any listener whose type
 * is Diagnostic. Resume does not remember what quiesce stopped. It rereads each listener's package
 * config file and starts the listener if that file marks it enabled. The key set is kept apart
 * from both paths and is emptied at the start of every resume.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.Manager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;

/**
 * This class handles quiesce and resume asset operations for port
 *
 */
public class PortQuiesceHandler implements QuiesceAssetHandler {

	/**
	 * Listener keys kept through addListener and removeListener; lookups use exact string
	 * equality, unlike the case-insensitive key matching used elsewhere in this class.
	 */
	private Collection<String> enabledListeners = new HashSet<>();

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		JournalLogger.logDebugPlus(612, 145);

		ResourceBundle langBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		// The report starts with the localized message for this step, and failed listeners are
		// added to it one by one.
		QuiesceAssetHandlerReport handlerReport = new QuiesceAssetHandlerReport(interestedAssetType(), langBundle.getString("145.613"));
		QuiesceModeManager qmm = QuiesceModeManager.getInstance();
		// the quiesce port itself is never disabled
		String monitorListener = qmm.getQuiescePort();

		JournalLogger.logDebugPlus(605, 145, monitorListener);

		// Any status other than ACTIVE skips the loop, so the report comes back with no failures.
		if(isStatus == IS_STATUS.ACTIVE) {
			//disable all active listener
			JournalLogger.logDebugPlus(606, 145);
			// Only a null array sets the failure status; an empty array loops zero times and
			// reports success.
			ServerListenerIf[] listeners = ListenerAdmin.listListeners();
			if (listeners != null) {
				for(ServerListenerIf listener : listeners) {
					Values props = listener.getProperties();
					String lsrType = props.getString("listenerType");
					// Diagnostic listeners are left running as well
					if(listener.isEnabled() && !listener.getKey().equalsIgnoreCase(monitorListener)
							&& !"Diagnostic".equals(lsrType)) {
						// The quiesce port check ignores case, so a key of "5555" still matches a
						// quiesce port of "5555". A failure on one listener is logged and
						// recorded, and the loop goes on to the rest.
						try {
							stopListener(listener);
						} catch(ServerListenerException sle) {
							handlerReport.addFailedAsset(new Asset(listener.getKey(), AssetType.PORT));
							Server.logError(sle);

							JournalLogger.logError(604, 145, listener.getKey(), sle.getMessage());
						}
					} 
				}
			} else {
				handlerReport.setStatusFailure("No listener found");
			}
		}

		JournalLogger.logInfo(613, 145);
		return handlerReport;
	}

	/**
	 * Sets the enabled flag and the wait flag before starting to listen. It returns true whenever
	 * it returns; a failure reaches the caller only as the exception.
	 */
	private boolean startListener(ServerListenerIf listener) throws ServerListenerException {
		JournalLogger.logDebugPlus(601, 145, listener.getKey());
		listener.setEnabled(true);
		listener.setWaitForActiveMode(true);
		listener.startListening();
		return true;
	}

	/**
	 * Stops listening before clearing the flag, so if stopListening throws, the listener keeps its
	 * enabled flag.
	 */
	private boolean stopListener(ServerListenerIf listener) throws ServerListenerException {
		JournalLogger.logDebugPlus(602, 145, listener.getKey());
		listener.stopListening();
		listener.setEnabled(false);
		return true;
	}

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		ResourceBundle langBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport handlerReport = new QuiesceAssetHandlerReport(interestedAssetType(), langBundle.getString("145.616"));
		JournalLogger.logDebugPlus(607, 145);
		// clear port from quiesce resource
		clearListeners();
		// Each listener reloads its own package's config, so a package with three listeners has
		// its file read three times.
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();
		if (listeners != null) {
			for(ServerListenerIf listener : listeners) {
				String packageName = listener.getPackage();
				ListenerManager mngr = ListenerAdmin.getListenerManager(packageName);
				Values config = null;

				try {
					// An unreadable file marks only this listener failed; continue moves on to the
					// next listener.
					config = Manager.loadListenersFile(mngr.getConfigLocation(), false);
				} catch (IOException ioe) {
					handlerReport.addFailedAsset(new Asset(listener.getKey(), AssetType.PORT));
					Server.logError(ioe);
					JournalLogger.logError(611, 145, packageName, ioe.getMessage());
					continue;
				}

				// Each element of this entry is a record carrying at least key, enabled and pkg
				// fields.
				Values listenersFromFile = (Values) config.get("listeners");

				Enumeration en = listenersFromFile.elements();
				while (en.hasMoreElements()) {
					Values listenerTU = (Values) en.nextElement();
					// Keys are matched without regard to case; each matching enabled record calls
					// startListener once.
					String key = listenerTU.getString("key");

					// enabled everything that is enabled in the original config file
					if(listener.getKey().equalsIgnoreCase(key) && (listenerTU.getBoolean("enabled"))) {
						JournalLogger.logDebugPlus(1, 608, 145, key, listenerTU.getString("pkg"));
						try {
							startListener(listener);
						} catch (ServerListenerException sle) {
							handlerReport.addFailedAsset(new Asset(listener.getKey(), AssetType.PORT));
							Server.logError(sle);
							JournalLogger.logError(603, 145, listener.getKey(), sle.getMessage());
						}
					}
				}
			}
		} else {
			// This is the only path that sets a failure status without naming an asset.
			handlerReport.setStatusFailure("No listener found");
		}
		JournalLogger.logInfo(614, 145);
		return handlerReport;
	}

	public void addListener(String key) {
		enabledListeners.add(key);
	}

	public boolean isListenerPresent(String key) {
		return enabledListeners.contains(key);
	}

	public void removeListener(String key) {
		enabledListeners.remove(key);
	}

	public void clearListeners() {
		enabledListeners.clear();
	}

	@Override
	public AssetType interestedAssetType() {
		return AssetType.PORT;
	}


}
