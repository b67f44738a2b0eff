/*
 * Starts, refreshes and stops Broker document synchronization through static entry points. init
 * checks the enable property and makes sure the BrokerSynchronizer has an admin client, optionally
 * forcing dispatcher initialization first, before initializing it; it logs a critical message when
 * it gives up, except on a JoinManagerInitException. updateDocStatus walks every registered event
 * type and marks pending publishable records not bound to a messaging connection alias as created
 * on IS through SyncStateManager. shutdown stops the synchronizer only if it was initialized.
 */
package com.wm.app.b2b.broker.sync;

import COM.activesw.api.client.BrokerAdminClient;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.JoinManagerInitException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class SyncManager {
	
	static final boolean debug = false;
	
	private static final String BUNDLE_NAME = "com.wm.app.b2b.broker.sync.resources.SyncBundle";
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	
	private static final String PROPERTY_ENABLE_SYNC = "watt.broker.sync.enableBrokerSync";
	private static final String PROPERTY_ENABLE_FORCE_DISPATCHER_INIT = "watt.broker.sync.forceDispatcherInit";

	public static void init() {
		
		// Boolean.valueOf yields false for any text other than "true" in any case, so a misspelled
		// value disables sync.
		Boolean enable = Boolean.valueOf(Config.getProperty("true", PROPERTY_ENABLE_SYNC));
		if (!enable) {
			JournalLogger.logCritical(2, 97, bundle.getString("5"));
			return;
		}

		try {
			BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
			if (admin == null) {
				Boolean force = Boolean.valueOf(Config.getProperty("false", PROPERTY_ENABLE_FORCE_DISPATCHER_INIT));
				if (force) {
					// Dispatcher init runs only when the force property is true; the admin client
					// is fetched again because that init may have supplied one.
					DispatchFacade.init(null);
					admin = BrokerSynchronizer.current().getAdminClient();
				}	
				if (admin == null) {
					JournalLogger.logCritical(2, 97, bundle.getString("5"));
					return;
				}
			}
			BrokerSynchronizer.current().init();
		}
		catch (Exception ex) {
			// A JoinManagerInitException ends init silently, without the critical log.
			if (ex instanceof JoinManagerInitException)
				return;
			else {
				Object[] data = new Object[2];
				data[0] = ex.getClass().getName();
				data[1] = ex.getMessage();
				JournalLogger.logCritical(2, 97, bundle.getString("5"));
			}
		}
	}


	/*
	 * Updates the Broker Doc status for the Event (RECORDS).
	 * 
	 * The logic first checks if the type has a messaging connection.
	 * If yes ignore the status.
	 * If not then a type still pending creation is marked as
	 * created on IS.
	 * 
	 */
	
	public static void updateDocStatus() {
		
		RuntimeConfiguration rt=DispatchFacade.getRuntimeConfiguration();
		EventTypeRegistry registry = EventTypeRegistry.current();
		Enumeration<Name> names = registry.getEventTypeNames();
		while (names.hasMoreElements()) {
			Name name = names.nextElement();
			NSName nsname = EventTypeRegistry.current().resolve(name);
			NSNode node = Namespace.current().getNode(nsname);
			// Starts true so that non-record nodes, missing nodes and a null runtime configuration
			// all fall through to the status update.
			boolean shouldReset = true;
			
			// Get Record
			if (rt!=null && node instanceof NSRecord) {
				EventDescription ed = ((NSRecord) node).getEventDescription();
				ConnectionAlias alias = null;
				if (ed != null) {
					String aliasName=ed.getConnectionAliasName();
					// A null or empty alias name falls back to the default connection alias; a
					// failed lookup is logged and leaves alias null, which keeps shouldReset true.
					if (aliasName!=null && aliasName.length()>=1) {
						try {
							alias = rt.getConnectionAlias(aliasName);
						}
						catch (MessagingSubsystemException e) {
							Server.logError(e);
						}
					}
					else {
						try {
							alias  = rt.getDefaultConnectionAlias();
						} catch (MessagingSubsystemException e) {
							Server.logError(e);
						}
					}
					// Types bound to a messaging-type alias keep their sync status untouched.
					if (alias!=null && alias.isMessagingType()) {
						shouldReset = false;
					}
				}
			}
			
			if (shouldReset) {
				SyncState syncStatus = SyncStateManager.current().getSyncState(nsname);
				// getSyncState returns null for non-publishable nodes; status 2 is what
				// SyncState.reset sets, so only types reset to pending move to created (status 5,
				// source 7).
				if (syncStatus != null && syncStatus.getStatus() == 2) {
					syncStatus.setCreatedOnIS();
				}
			}
		}
	}


	/*
	 * If Broker Synchronization was initialized, shuts it down
	 * and logs the Broker Synchronization Stopped message.
	 */
	public static void shutdown() {
		try {
			BrokerSynchronizer sync = BrokerSynchronizer.current();
			// Shutdown and its log entry are skipped when sync never initialized; any exception is
			// logged with its class name and message.
			if (sync.isInitialized()) {
				sync.shutdown();
				JournalLogger.logCritical(3, 97, bundle.getString("6"));
			}
		}
		catch (Exception ex) {
			Object[] data = new Object[2];
			data[0] = ex.getClass().getName();
			data[1] = ex.getMessage();
			JournalLogger.logCritical(1, 97, data);
		}
	}

}
