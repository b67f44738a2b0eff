package com.wm.app.b2b.server.quiesce.framework;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * QuiesceModeManager registers and keeps track of all the Components of Integration Server,
 * which is implemented as a QuiesceAssetHandler, and tracks whether the server is
 * in quiesce mode.
 */
public final class QuiesceModeManager {
	private static QuiesceModeManager qManager = new QuiesceModeManager();
	private Resources resources;
	private Map<AssetType, List<QuiesceAssetHandler>> assetHandlerMap = new HashMap<>();
	boolean isInQuiesceMode = false;
    private String qPortAlias; // Port to be used in Quiesce mode  
    private IS_STATUS ISStatus = IS_STATUS.ACTIVE;
    private boolean systemTasksDisabled = false;
    private boolean auditingDisabled = false;
    private boolean alertingDisabled = false;
    private boolean statisticsDataCollectorDisabled = false;
    

	
	private QuiesceModeManager() {
		String mode=Config.getProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR);
		if(mode!=null) {
			 // Only the exact string "true" selects quiesce mode; any other value, including
			 // "TRUE", starts the server active.
			 isInQuiesceMode="true".equals(mode);
			 // Cleared after reading so a later startup does not re-enter quiesce mode from a
			 // stale flag.
			 Config.setProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR,null);
		}else {
			isInQuiesceMode=false;
		}
	}

	/**
	 * Get a singleton instance of the quiesce mode manager.
	 * 
	 * @return singleton quiesce mode manager instance.
	 */
	public static QuiesceModeManager getInstance() {
		return qManager;
	}

	
	/**
	 * Checks if server is in quiesce mode.
	 * 
	 * @return boolean - true if it is quiesce mode.
	 */
	public boolean isQuiesceMode() {
		return isInQuiesceMode;
	}
	
	public void setQuiesceMode(boolean quiesce) {
		this.isInQuiesceMode=quiesce;
	}
	
	public void initialize() throws QuiesceException {
		resources = new Resources(Server.getHomeDir(),true);
		readQuiesceConfig();
		JournalLogger.logDebugPlus(1, 145);		
	}
	
	/*
	 * Read the Quiesce options from config file quiesce.cnf
	 */
	private void readQuiesceConfig() throws QuiesceException  {
		File configfile =resources.getQuiesceConf();
		// A missing, non-regular or empty file leaves every option at its field default: no port
		// alias and nothing disabled.
		if ((configfile != null) && configfile.exists() && configfile.isFile() && (configfile.length() > 0)) {
			IDataXMLCoder reader = new IDataXMLCoder();
			try {
				IDataMap quiesceConfigMap = new IDataMap(reader.readFromFile(configfile));
				if (quiesceConfigMap.getIData() != null){
					// Missing keys fall back to an empty alias and false flags, so a partial file
					// still loads.
					this.qPortAlias = quiesceConfigMap.getAsString(QuiesceModeConstants.PORT_ALIAS, "");
					this.systemTasksDisabled = quiesceConfigMap.getAsBoolean(QuiesceModeConstants.SYSTEMTASKS_DISABLED, false);
					this.alertingDisabled = quiesceConfigMap.getAsBoolean(QuiesceModeConstants.ALERTING_DISABLED, false);
					this.auditingDisabled = quiesceConfigMap.getAsBoolean(QuiesceModeConstants.AUDITING_DISABLED, false);
					this.statisticsDataCollectorDisabled = quiesceConfigMap.getAsBoolean(QuiesceModeConstants.STATISTICS_DATA_COLLECTOR_DISABLED, false);
				}	
			} catch (IOException e) {
				throw new QuiesceException(e);
			}
		}
	}
	
	
	/**
	 * Register a component to quiesce. If you want the specific component get quiesced when 
	 * server goes for quiesce, then implement QuiesceAssetHandler and register the component.
	 * 
	 * @param handler - QuiesceAssetHandler.
	 */
	public void registerHandler(QuiesceAssetHandler handler) {
		AssetType type = handler.interestedAssetType();
		// A handler without an asset type is dropped without logging, so it is never quiesced or
		// resumed.
		if (type == null) {
			return;
		}
		// Each asset type keeps a list and handlers are appended in registration order; that order
		// is the call order within one type for both quiesce and resume. Registering the same
		// handler twice adds it twice.
		if (assetHandlerMap.containsKey(type)) {
			List<QuiesceAssetHandler> lHandlers = assetHandlerMap.get(type);
			if (lHandlers != null) {
				lHandlers.add(handler);
			} else {
				lHandlers = new ArrayList<>();
				lHandlers.add(handler);
			}
			assetHandlerMap.put(type, lHandlers);
		} else {
			List<QuiesceAssetHandler> lHandlers = new ArrayList<>();
			lHandlers.add(handler);
			assetHandlerMap.put(type, lHandlers);
		}
		JournalLogger.logDebugPlus(3, 145,
				new Object[] { handler, type });		
	}

	/**
	 * Get the registered componets for a particular type.
	 * 
	 * @param assetType - AssetType. 
	 * @return List<QuiesceAssetHandler> -List of quiesce handlers for a particular assetType
	 *            
	 */
	public List<QuiesceAssetHandler> getHandler(AssetType assetType) {
		return assetHandlerMap.get(assetType);
	}

	/**
	 * This method goes thru all the registered components and invoke the
	 * quiesceAssets() on each component. Each components are quiesced serially
	 * in AssetType order.
	 * 
	 * @param timeoutInMinutes to wait for in-progress requests to complete.
	 */
	public List<QuiesceAssetHandlerReport> goQuiet(int timeoutInMinutes) {
		QuiesceAssetHandlerReport report = null;
		List<QuiesceAssetHandlerReport> reports=null;
		// A second quiesce request while already quiet does nothing and returns null rather than
		// an empty list, so callers must check for null.
		if (isQuiesceMode()) {
			JournalLogger.logInfo(4, 145,
					QuiesceModeConstants.MODE_QUIESCE);
			return reports;
		}
		reports = new ArrayList<>();
		QuiesceModeRequestStopper stopper = new QuiesceModeRequestStopper();
		ArrayList<String> suspendedJMSTriggers=null;
		ArrayList<String> suspendedRetrievalTriggers=null;
		ArrayList<String> suspendedProcessingTriggers=null;
		boolean schedulerPaused=false;
		String qPort = getQuiescePort();
		String qPortPackage = getQuiescePortPackage();
		// Quiesce only starts if the configured alias resolves to a listener that passes the
		// run-time checks; otherwise nothing is quiesced, the mode stays active and an empty list
		// is returned.
		if (qPort != null && qPort.length() != 0 && validateQuiescePort(qPort, qPortPackage, true)) {
			try {
				JournalLogger.logDebugPlus(7, 145,
						new Object[] { qPort });

				// The stopper records which triggers it suspended and whether it paused the
				// scheduler, so the finally block restores only what this call stopped.
				suspendedJMSTriggers = stopper.getSuspendedJMSTriggers();

				suspendedRetrievalTriggers = stopper.getRetrievalSuspendedNativeTriggers();

				suspendedProcessingTriggers = stopper.getPrcessingSuspendedNativeTriggers();

				schedulerPaused = stopper.isSchedulerPaused();

				// Handlers are called type by type in AssetType declaration order; goActive walks
				// the same types in reverse, so reordering the enum changes both sequences.
				for (AssetType type : AssetType.values()) {
					List<QuiesceAssetHandler> lHandlers = assetHandlerMap.get(type);
					int size = lHandlers == null ? 0 : lHandlers.size();
					for (int index = 0; index < size; index++) {
						QuiesceAssetHandler handler = lHandlers.get(index);
						// Optional handlers whose setting marks them as not required are skipped
						// and add no report.
						if(handler.isRequiredHandler()) {
							JournalLogger.logDebugPlus(10, 145,
									new Object[] { handler, type });
							report = quiesceHandler(handler, stopper, timeoutInMinutes);
							reports.add(report);
							JournalLogger.logDebugPlus(11, 145,
									new Object[] { handler, type });
						}
					}
				}
				// Set only after every handler has been called; an exception escaping the loop
				// leaves the server marked active even though some handlers may already have
				// quiesced.
				this.isInQuiesceMode = true;
				JournalLogger.logInfo(2, 145,QuiesceModeConstants.MODE_QUIESCE);
			} catch (Exception e) {
				Server.logError(e);
				JournalLogger.logError(9, 145, e.getMessage());
			}finally {
				// Runs on success and on failure, so triggers and the scheduler paused while
				// waiting are always restored before returning.
				stopper.resumeSuspendedJMSTriggers(suspendedJMSTriggers);
				stopper.resumeSuspendedPrcessingNativeTriggers(suspendedProcessingTriggers);
				stopper.resumeSuspendedRetrievalNativeTriggers(suspendedRetrievalTriggers);
				stopper.resumeScheduler(schedulerPaused);
			}	
			
			JournalLogger.logDebugPlus(8, 145,
					new Object[] { qPort });
		} else {
			JournalLogger.logInfo(5, 145);
		}
		return reports;
	}
	
	/**
	 * Calls one handler and converts any exception into a failure report, so one failing handler
	 * does not stop the rest.
	 */
	private QuiesceAssetHandlerReport quiesceHandler(QuiesceAssetHandler handler,QuiesceModeRequestStopper stopper, int timeoutInMinutes) {
		QuiesceAssetHandlerReport report;
		try {
			// Only package handlers wait for in-flight services, up to the given number of
			// minutes, before their assets are quiesced.
			if(handler.interestedAssetType()==AssetType.PACKAGE) {
				stopper.waitForServicesToComplete(timeoutInMinutes);
			}
			// Handlers always receive ACTIVE as the prior status here, not the value held in
			// ISStatus.
			report = handler.quiesceAssets(IS_STATUS.ACTIVE);
		} catch (Exception e) {
			Server.logError(e);
			report = new QuiesceAssetHandlerReport(handler.interestedAssetType(), "");
			report.setStatusFailure(e.getMessage());
			JournalLogger.logWarning(12, 145,new Object[] { handler,handler.interestedAssetType(),e.getMessage()});
		}
		
		return report;
	}

	/**
	 * This method goes thru all the registered components and invoke the
	 * resumeAssets() on each component. Each component is resumed serially
	 * in reverse AssetType order.
	 */
	public List<QuiesceAssetHandlerReport> goActive() {
		QuiesceAssetHandlerReport report  = null;
		List<QuiesceAssetHandlerReport> reports = null;
		// Resume runs only when the server is in quiesce mode; otherwise nothing is called and
		// null is returned.
		if (isQuiesceMode()) {
			reports= new ArrayList<>();
			try {
				JournalLogger.logDebugPlus(13, 145);
				AssetType[] types = AssetType.values();
				for (int i = (types.length - 1); i >= 0; i--) {
					AssetType type = types[i];
					List<QuiesceAssetHandler> lHandlers = assetHandlerMap.get(type);
					int size = lHandlers == null ? 0 : lHandlers.size();
					for (int index = 0; index < size; index++) {
						QuiesceAssetHandler handler = lHandlers.get(index);
						if(handler.isRequiredHandler()) {
							JournalLogger.logDebugPlus(16, 145,
									new Object[] { handler,type});
							report = resumeHandler(handler);
							reports.add(report);
							JournalLogger.logDebugPlus(17, 145,
									new Object[] { handler,type});
						}
					}
				}
				JournalLogger.logDebugPlus(14, 145);
			} catch (Exception e) {
				Server.logError(e);
				JournalLogger.logError(15, 145, e.getMessage());
			}			
			// Cleared even if a handler loop threw, so the server is always reported active after
			// this call and the active-mode notification is sent.
			isInQuiesceMode = false;
			Server.notifyForActiveMode();
			JournalLogger.logInfo(2, 145,
					QuiesceModeConstants.MODE_ACTIVE);
		}else {
			JournalLogger.logInfo(4, 145, QuiesceModeConstants.MODE_ACTIVE);
		}
		return reports;
	}

	/**
	 * Same failure handling as quiesceHandler: an exception becomes a failure report with the
	 * exception message.
	 */
	private QuiesceAssetHandlerReport resumeHandler(QuiesceAssetHandler handler) {
		QuiesceAssetHandlerReport report;
		try {
			report = handler.resumeAssets();
		} catch (Exception e) {
			Server.logError(e);
			JournalLogger.logWarning(18, 145,new Object[] { handler,handler.interestedAssetType(),e.getMessage()});
			report = new QuiesceAssetHandlerReport(handler.interestedAssetType(), "");
			report.setStatusFailure(e.getMessage());
		}

		return report;
	}
	
	
	public void shutdown() {
		if (isQuiesceMode()) {
			try {
				// Clears the startup property when shutting down while quiet, so the next start
				// begins in active mode.
				Config.setProperty(QuiesceModeConstants.QUIESCE_MODE_INDICATOR,null);
				JournalLogger.logInfo(19, 145);
			}catch(Exception e) {
				Server.logError(e);
				JournalLogger.logWarning(20, 145,e.getMessage());
			}
		}
	}
	
	/**
	 * Set/Reset the quiesce port alias to be used in design time. If the port alias is null or empty 
	 * that means quiesce port is available to be set later.
	 * Port should be available before setting quiesce option and at quiesce mode startup
	 * 
	 * @param Port alias
	 */
	public boolean setQuiescePort(String portAlias) {
		// An unknown alias leaves the port and package empty, which validation accepts at design
		// time and treats as clearing the quiesce port.
		boolean success = false;
		ServerListenerIf quiesceListener = ListenerAdmin.getListenerByAlias(portAlias);
		String quiescePort = "";
		String pkgName = "";
		if(quiesceListener != null) {
			quiescePort = quiesceListener.getKey();
			pkgName = quiesceListener.getPackage();
		}
		// Validation is done in design-time mode, so the listener need not be enabled, listening
		// or unsuspended yet.
		success=validateQuiescePort(quiescePort,pkgName,false);
		if(success) {
			this.qPortAlias=portAlias;
			JournalLogger.logInfo(21, 145, (quiescePort == null || quiescePort.length() == 0 ? " None" : quiescePort + " in " + pkgName));
			try {
				// A save failure is only logged; the alias stays set in memory and true is still
				// returned.
				saveQuiesceConfig();
			} catch (QuiesceException e) {
				JournalLogger.logError(22, 145, new Object[] { quiescePort,
						e.getMessage() });
				}
		}
		return success;
	}
	/**
	 * Set quiesce options which will be validated to validate the quiesce port alias also.
	 * 
	 * @param Port alias
	 * @param disableSystemTasks - flag indicates the requirement of system tasks in quiesce mode.
	 * @param disableAuditLogs - flag indicates the requirement of auditing in quiesce mode.
	 * @param disableAlerting - flag indicates the requirement of alerting in quiesce mode.
	 * @param disableStatisticsDataCollector - flag indicates the requirement of the statistics data collector in quiesce mode.
	 */
	public boolean setQuiesceConfig(String portAlias, boolean disableSystemTasks, boolean disableAuditLogs, boolean disableAlerting, boolean disableStatisticsDataCollector) {
		boolean success = false;
			ServerListenerIf quiesceListener = ListenerAdmin.getListenerByAlias(portAlias);
			String quiescePort = "";
			String pkgName = "";
			if (quiesceListener != null) {
				quiescePort = quiesceListener.getKey();
				pkgName = quiesceListener.getPackage();
			}
			success = validateQuiescePort(quiescePort, pkgName, false);
			if (success) {
				this.qPortAlias = portAlias;
				this.systemTasksDisabled = disableSystemTasks;
				this.auditingDisabled = disableAuditLogs;			
				this.alertingDisabled = disableAlerting;
				this.statisticsDataCollectorDisabled = disableStatisticsDataCollector;
				// Re-applies the required flag on optional handlers so the new option values take
				// effect without a restart.
				enableOptionalQuiesceHandlers();
				JournalLogger.logInfo(21, 145,(quiescePort == null || quiescePort.length() == 0 ? " None" : quiescePort + " in " + pkgName));
				try {
					saveQuiesceConfig();
				} catch (QuiesceException e) {
					JournalLogger.logError(22, 145, new Object[] { quiescePort,
							e.getMessage() });
				}
			}
		return success;
	}

	/**
	 * @param boolean indicating the requirement of system tasks in quiesce mode.
	 * @param boolean indicating the requirement of auditing in quiesce mode.
	 * @param boolean indicating the requirement of alerting in quiesce mode.
	 * @param boolean indicating the requirement of the statistics data collector in quiesce mode.
	 */
	public boolean setQuiesceOptions(boolean disableSystemTasks, boolean disableAuditLogs, boolean disableAlerting, boolean disableStatisticsDataCollector) {
			// Options are changed in memory before the save; if saving fails they stay changed and
			// false is returned.
			boolean success = false;
			this.systemTasksDisabled = disableSystemTasks;
			this.auditingDisabled = disableAuditLogs;			
			this.alertingDisabled = disableAlerting;
			this.statisticsDataCollectorDisabled = disableStatisticsDataCollector;
			List<String> quiesceOptionsList = new ArrayList<String>();

			if(auditingDisabled) {
				quiesceOptionsList.add("Audit Logging");
			}
			if(systemTasksDisabled) {
				quiesceOptionsList.add("System Tasks Interacting with Database");
			}			
			if(alertingDisabled) {
				quiesceOptionsList.add("Alerts and Notifications");
			}				
			if(statisticsDataCollectorDisabled) {
				quiesceOptionsList.add("Statistics Data Collector");
			}

			if(quiesceOptionsList.isEmpty()) {
				quiesceOptionsList.add("None");
			}

			try {
				// Writes the four option flags together with the current port alias.
				saveQuiesceOptions();
				success = true;
				JournalLogger.logInfo(42, 145,String.join(",", quiesceOptionsList));
				// Handlers are re-flagged only after a successful save.
				enableOptionalQuiesceHandlers();
			} catch (QuiesceException e) {
				JournalLogger.logError(43, 145, new Object[] { String.join(",", quiesceOptionsList), e.getMessage() });
				}
		return success;
	}
	
	/**
	 * Enables/Disables Optional handlers ("Required Handler" is set false) based on the Quiesce Option settings
	 */
	public void enableOptionalQuiesceHandlers(){
		// Each disabled option makes the handlers of that type required, so quiesce stops that
		// feature; an enabled option makes them optional, so it keeps running while quiet.
		QuiesceModeManager quiesceModeManager=QuiesceModeManager.getInstance();
		
		if(quiesceModeManager.isStatisticsDataCollectorDisabled()) {
			quiesceModeManager.getHandler(AssetType.STATISTICS_DATA_COLLECTOR).stream().forEach(handler->handler.setRequiredHandler(true));
		}
		else {
			quiesceModeManager.getHandler(AssetType.STATISTICS_DATA_COLLECTOR).stream().forEach(handler->handler.setRequiredHandler(false));
		}
		
		if(quiesceModeManager.isSystemTasksDisabled()) {
			quiesceModeManager.getHandler(AssetType.SYSTEM_TASKS).stream().forEach(handler->handler.setRequiredHandler(true));
		}
		else {
			quiesceModeManager.getHandler(AssetType.SYSTEM_TASKS).stream().forEach(handler->handler.setRequiredHandler(false));
		}
		
		if(quiesceModeManager.isAlertingDisabled()) {
			quiesceModeManager.getHandler(AssetType.ALERTING).stream().forEach(handler->handler.setRequiredHandler(true));
		}
		else {
			quiesceModeManager.getHandler(AssetType.ALERTING).stream().forEach(handler->handler.setRequiredHandler(false));
		}
		
		if(quiesceModeManager.isAuditingDisabled()) {
			quiesceModeManager.getHandler(AssetType.AUDIT_LOGGING).stream().forEach(handler->handler.setRequiredHandler(true));
		}
		else {
			quiesceModeManager.getHandler(AssetType.AUDIT_LOGGING).stream().forEach(handler->handler.setRequiredHandler(false));
		}
		
	}

	private IData saveQuiesceConfig() throws QuiesceException {
		IDataMap quiesceConfigMap = new IDataMap();
		// The whole file is rewritten, so all keys must be put here or they are lost from the
		// saved config.
		quiesceConfigMap.put(QuiesceModeConstants.PORT_ALIAS, this.qPortAlias);
		quiesceConfigMap.put(QuiesceModeConstants.AUDITING_DISABLED, auditingDisabled);
		quiesceConfigMap.put(QuiesceModeConstants.SYSTEMTASKS_DISABLED, systemTasksDisabled);
		quiesceConfigMap.put(QuiesceModeConstants.ALERTING_DISABLED, alertingDisabled);
		quiesceConfigMap.put(QuiesceModeConstants.STATISTICS_DATA_COLLECTOR_DISABLED, statisticsDataCollectorDisabled);

		IDataXMLCoder writer = new IDataXMLCoder();
		File configfile = resources.getQuiesceConf();
		try {
			writer.writeToFile(configfile, quiesceConfigMap.getIData());
		} catch (IOException e) {
			throw new QuiesceException(e);
		}
		return quiesceConfigMap.getIData();

	}
	
	private IData saveQuiesceOptions() throws QuiesceException {
		IDataMap quiesceConfigMap = new IDataMap();
		quiesceConfigMap.put(QuiesceModeConstants.PORT_ALIAS, this.qPortAlias);
		quiesceConfigMap.put(QuiesceModeConstants.AUDITING_DISABLED, auditingDisabled);
		quiesceConfigMap.put(QuiesceModeConstants.SYSTEMTASKS_DISABLED, systemTasksDisabled);
		quiesceConfigMap.put(QuiesceModeConstants.ALERTING_DISABLED, alertingDisabled);
		quiesceConfigMap.put(QuiesceModeConstants.STATISTICS_DATA_COLLECTOR_DISABLED, statisticsDataCollectorDisabled);

		IDataXMLCoder writer = new IDataXMLCoder();
		File configFile = resources.getQuiesceConf();
		try {
			writer.writeToFile(configFile, quiesceConfigMap.getIData());
		} catch (IOException e) {
			throw new QuiesceException(e);
		}
		return quiesceConfigMap.getIData();

	}

	/**
	 * Validate port used to set in quiesce mode
	 * 
	 * @param Quiesce port
	 * @param Quiesce port package
	 * @param Run time Qualification
	 * @return boolean
	 */
	public boolean validateQuiescePort(String quiescePort,String quiescePortPackage,boolean runTime) {
		// At design time an empty port is valid and clears the stored alias; at run time an empty
		// port goes on to the listener lookup.
		if (!runTime && (quiescePort == null || quiescePort.trim().length() == 0)) {
			this.qPortAlias = "";
			return true;
		}
		ServerListenerIf qListener = ListenerAdmin.getListener(quiescePort, quiescePortPackage);
		if (qListener == null) {
			JournalLogger.logError(23, 145, quiescePort);
			return false;
		}

		String protocol = qListener.getProtocol();
		Values props = qListener.getProperties();
		String type = (String) props.get("listenerType");
		String suspended = (String) props.get("suspended");
		String accessMode = PortManager.getType(quiescePort);
		// Only HTTP or HTTPS listeners of the regular type owned by WmRoot or WmPublic can serve
		// as the quiesce port.
		if (protocol.matches("HTTP|HTTPS")) {
			if ("regular".equalsIgnoreCase(type)) {
				if (!"WmRoot".equalsIgnoreCase(qListener.getPackage())
						&& !"WmPublic".equalsIgnoreCase(qListener.getPackage())) {
					JournalLogger.logError(25, 145, quiescePort);
					return false;
				}

				// Run-time checks require the port to be enabled, listening, not suspended and in
				// include access mode, because it must accept requests while other ports are
				// stopped.
				if (runTime) {
					if (!qListener.isEnabled() || !qListener.isListening()) {
						JournalLogger.logError(24, 145, quiescePort);
						return false;
					}

					if ("true".equalsIgnoreCase(suspended)) {
						JournalLogger.logError(28, 145, quiescePort);
						return false;
					}
					if (!accessMode.equals("include")) {
						JournalLogger.logError(29, 145, quiescePort);
						return false;
					}
				}
			} else {
				JournalLogger.logError(27, 145, quiescePort);
				return false;
			}
		} else {
			JournalLogger.logError(27, 145, quiescePort);
			return false;
		}
		return true;
	}

	/**
	 * @return Quiesce port to be used in quiesce mode
	 */
	public String getQuiescePort() {
		String quiesceKey=null;

		// The listener is looked up on every call, so the result follows the current listener list
		// rather than a cached key.
		ServerListenerIf qListener = ListenerAdmin.getListenerByAlias(this.qPortAlias);

		quiesceKey = qListener == null ? null : qListener.getKey();

		return quiesceKey;
	}

	/**
	 * @return Package of Quiesce port
	 */
	public String getQuiescePortPackage() {
		String quiescePortPackage=null;
		
		ServerListenerIf qListener = ListenerAdmin.getListenerByAlias(this.qPortAlias);

		quiescePortPackage = qListener == null ? null : qListener.getPackage();

		return quiescePortPackage;
	}

	/**
	 * @return Quiesce port alias
	 */
	public String getQuiescePortAlias() {
		return qPortAlias;
	}

	/**
	 * Set the Integration Server status
	 */
	public void setISStatus(IS_STATUS ISStatus) {
		// Kept in memory only; it is neither saved to the config file nor passed on to handlers by
		// goQuiet.
		this.ISStatus = ISStatus;
	}

	/**
	 * @return the Integration Server status
	 */
	public IS_STATUS getISStatus() {
		return ISStatus;
	}
	
	public boolean isSystemTasksDisabled() {
		return systemTasksDisabled;
	}

	public void setSystemTasksDisabled(boolean systemTasksDisabled) {
		this.systemTasksDisabled = systemTasksDisabled;
	}

	public boolean isAuditingDisabled() {
		return auditingDisabled;
	}

	public void setAuditingDisabled(boolean auditingDisabled) {
		this.auditingDisabled = auditingDisabled;
	}

	public boolean isAlertingDisabled() {
		return alertingDisabled;
	}

	public void setAlertingDisabled(boolean alertingDisabled) {
		this.alertingDisabled = alertingDisabled;
	}
	
	public boolean isStatisticsDataCollectorDisabled() {
		return statisticsDataCollectorDisabled;
	}

	public void setStatisticsDataCollectorDisabled(boolean statisticsDataCollectorDisabled) {
		this.statisticsDataCollectorDisabled = statisticsDataCollectorDisabled;
	}
}
