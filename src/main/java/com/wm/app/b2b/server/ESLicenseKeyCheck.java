/*
 * Each run compares the remembered connection flag with the server's live edge state and, only on
 * a change, logs it, passes the new EdgeState to Server.shutdownCheck and updates the flag.
 */
package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

/**
 * Periodic task that notifies the server whenever the edge server connection state changes.
 */
class ESLicenseKeyCheck implements Runnable {

	/**
	 * Starts false, so a first run that finds the server connected reports CONNECTED.
	 */
	boolean isConnected;
	
	@Override
	public void run() {
		if (isConnected) {
			if (!Server.isEdgeServerConnected()) {
				JournalLogger.logDebugPlus(9998, 1,
						"Edge server disconnected, scheduling the \"License Key Check\" task");
				Server.shutdownCheck(Server.EdgeState.DISCONNECTED);
				isConnected = false;
			}
		} else {
			if (Server.isEdgeServerConnected()) {
				JournalLogger.logDebugPlus(9998, 1,
						"Edge server connected, cancelling the \"License Key Check\" task");
				isConnected = true;
				Server.shutdownCheck(Server.EdgeState.CONNECTED);
			}
		}
	}

}
