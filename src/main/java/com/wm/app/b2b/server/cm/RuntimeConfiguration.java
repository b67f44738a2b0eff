package com.wm.app.b2b.server.cm;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.TriggerConfiguration;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the in-memory registry of connection aliases keyed by trimmed name, schedules a single
 * background task that restarts stopped aliases, and mirrors every change into the owning
 * package's configuration. Alias map changes and iterations are meant to happen while holding
 * _connectionAliasLock; monitor task changes happen while holding _monitorLock.
 */
public class RuntimeConfiguration
{
	/// Stores all of the ConnectionAliases for this Integration Server
	private HashMap<String, ConnectionAlias> _connectionAliases = new HashMap<String, ConnectionAlias>();
	
	//List of quiesced aliases
	private ArrayList<String> _quiescedAliases = new ArrayList<String>();
	
	/// Used to run the task that monitors the connection aliases in the background.
	private ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();
	
	/// A handle to the task that monitors the connections to the target aliases.
	private ScheduledFuture _monitorHandle;
	
	/// Whether the Common Messaging subsystem is running. False after creation, and changes to true when
	/// the Common Messaging subsystem starts up. This flag prevents the startup from being logged more
	/// than once at the INFO level.
	private boolean _started = false;
	
	private final Object _connectionAliasLock = new Object();
	
	private final Object _monitorLock = new Object();
	
	/// Values for the mode of the monitor.
	private static final int MONITOR_MODE = 0;
	private static final int RETRY_MODE   = 1;
	private static final int CANCEL_MODE  = 9;
	
	/// This is the attempt period when in the retry mode
	private static final String RETRY_PERIOD_PROPERTY = "watt.server.commonmessaging.connection.retryPeriod";
	private static final int    RETRY_PERIOD_DEFAULT  = 20;
	final private static int RETRY_PERIOD = Config.getPositiveIntProperty(RETRY_PERIOD_DEFAULT, RETRY_PERIOD_PROPERTY);
	
	/// This is the monitor period when in the monitor mode
	private static final String MONITOR_PERIOD_PROPERTY = "watt.server.commonmessaging.connection.monitorPeriod";
	private static final int    MONITOR_PERIOD_DEFAULT  = 45;
	final private static int MONITOR_PERIOD = Config.getPositiveIntProperty(MONITOR_PERIOD_DEFAULT, MONITOR_PERIOD_PROPERTY);
	
	/// security audit settings
	private static final String secEventType = "CONFIGURATION";
	private static final String SUCCESS = "SUCCESS";

	/**
	 * Creates and registers a connection alias with the Common Messaging subsystem.
	 * @param params An IData containing the properties for the new ConnectionAlias
	 * @param aliasType ConnectionAlias Type
	 * @throws Exception Any exception encountered creating the alias or attempting to start it
	 */
	public ConnectionAlias createConnectionAlias(ConnectionAlias.ConnectionType aliasType, IData params) throws Exception
	{
		
		// Only MQTT3 aliases are accepted. getSortedConnectionAliases copies values into an
		// MQTTConnectionAlias array, so any other type in the map would break that copy.
		if(!aliasType.equals(ConnectionAlias.ConnectionType.MQTT3)){
			throw new Exception("Unsupported ConnectionAlias.type: "+aliasType.name());
		}
		
		/// Create the connection alias and sanity check its values
		ConnectionAlias newAlias = ConnectionAlias.createConnectionAlias(ConnectionAlias.ConnectionType.MQTT3,params);
		newAlias.validate();
	
		/// This is just a short-hand method to avoid the performance hit of the next call if not necessary
		if (AuditLogManager.isSecurityLogEnabled())
			AuditLogManager.securityLog(secEventType, "266", SUCCESS, new Object[] { newAlias.getName() });

		synchronized(_connectionAliasLock)
		{
			// Check to see if this is the first alias. If it is, need to start and monitor
			// the new ConnectionAlias after adding it.
			boolean isFirstAlias = false;

			// Checked before addToCache so that "first" means the map was empty before this
			// insert.
			if (_connectionAliases.isEmpty())
			{
				isFirstAlias = true;
			}

			// Add the new ConnectionAlias to the cache, and package if applicable
			addToCache(newAlias);

			// The package write happens after the in-memory insert. If it throws, the alias stays
			// cached, startup() and trigger re-registration are skipped, and the exception reaches
			// the caller.
			PkgConfigurationIO.addToPackage(newAlias);

			// If this is the first alias, then start and monitor the new ConnectionAlias.
			if (isFirstAlias)
			{
				// Startup only happens when the map goes from empty to one alias. Aliases added
				// later are picked up by the next scheduled monitor run, up to MONITOR_PERIOD
				// seconds away (45 by default), not started right away.
				startup();
			}

			// Give the triggers an opportunity to associate themselves with the newly added alias.
			TriggerConfiguration tc = CommonMessagingSubsystem.getInstance()
					.getTriggerConfiguration();
			tc.reregisterAssociatedTriggers(newAlias);
		}

		// Return the new connection to the caller
		return newAlias;
	}
	
	/**
	 * Updates the properties of a ConnectionAlias. It will be rejected if the alias is enabled.
	 * This method also does some basic sanity checking on the parameters.
	 * @param aliasName The name of the ConnectionAlias
	 * @param params An IData containing the new properties to assign
	 * @throws CommonMessagingException Thrown in most instances that the exception is our fault. Usually for logic or parameter errors. 
	 * @throws Exception Any other generic exception will come back to the calling client. 
	 */
	public void updateConnectionAlias(String aliasName, IData params) throws Exception
	{
		if (aliasName==null || aliasName.length()<1)
			throw new CommonMessagingException (CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		
		ConnectionAlias alias;
		synchronized(_connectionAliasLock)
		{
			// Get the ConnectionAlias and throws an exception if its not found.
			alias = getConnectionAlias(aliasName);
			if (alias.isEnabled())
				throw new CommonMessagingException(CommonMessagingBundle.CANNOT_CHANGE_ENABLED_ALIAS);

			// Create a new connection and sanity check the properties.
			// If any check fails, it will throw an exception forcing the client to resubmit the request with correct
			if( alias instanceof MQTTConnectionAlias )
				new MQTTConnectionAlias(params).validate();

			// Import any parameter changes. This will leave the cached connection alias and packages in sync.
			// However, an exception could still occur on the disk write. Need to have the client resubmit with fixed request
			String originalPkgName = alias.getPackage();
			alias.setFromData(params);

			// Move it to a new package or update the config file in its package
			updateAliasInPackage(alias, originalPkgName);
		}

		// Report to the audit log that a connection was successfully updated.
		// The method isSecurityLogEnabled() is a just a shortcut method for performance reasons.
		if (AuditLogManager.isSecurityLogEnabled())
			AuditLogManager.securityLog(secEventType, "268", SUCCESS, new Object[] { alias.getName() });
	}

	
	
	/**
	 * Delete a ConnectionAlias from the Common Messaging subsystem. If enabled, connection will be closed and stopped.
	 * @param aliasName Name of the ConnectionAlias to delete
	 * @throws CommonMessagingException Thrown in most instances that the exception is our fault. Usually for logic or parameter errors. 
	 * @throws Exception Any other generic exception will come back to the calling client. 
	 */
	public void deleteConnectionAlias(String aliasName) throws Exception
	{
		if (aliasName==null || aliasName.length()<1)
			throw new CommonMessagingException (CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		
		ConnectionAlias alias;
		synchronized(_connectionAliasLock)
		{
			// Keys are stored trimmed, so lookups and removal trim too. " a " and "a" address the
			// same alias.
			alias=_connectionAliases. get (aliasName.trim());
			if (alias==null)
				throw new CommonMessagingException (CommonMessagingBundle.NO_ALIAS_FOUND, aliasName);
			
			if (alias.isEnabled())
				alias.disableAndStopConnection();

			// let go of the ConnectionAlias and let's the GC clean it up.
			_connectionAliases.remove(aliasName.trim());

			// Remove the alias from the package
			removeAliasFromPackage(alias);
			
		}
		
		// report to the audit log that a connection was successfully deleted
		// isSecurityLogEnabled() is a just a shortcut method for performance reasons
		if (AuditLogManager.isSecurityLogEnabled())
			AuditLogManager.securityLog(secEventType, "267", SUCCESS, new Object[] { alias.getName() });
	}
	
	
	
	/**
	 * Stops and disables the ConnectionAlias.
	 * @param aliasName The ConnectionAlias that is to be disabled.
	 * @throws CommonMessagingException Thrown in most instances that the exception is our fault. Usually for logic or parameter errors. 
	 * @throws Exception Any other generic exception will come back to the calling client. 
	 */
	public void disableAndStopConnectionAlias(String aliasName) throws Exception
	{
		if (aliasName==null || aliasName.length()<1)
			throw new CommonMessagingException (CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");

		ConnectionAlias alias;
		synchronized (_connectionAliasLock)
		{
			alias=getConnectionAlias(aliasName);
			// getConnectionAlias already throws when the name is unknown, so this branch is not
			// reached in practice.
			if (alias == null)
				throw new CommonMessagingException (CommonMessagingBundle.NO_ALIAS_FOUND, aliasName);

			alias.disableAndStopConnection();

			// Write the update to package.
			updateAliasInPackage(alias);
		}
		
		// report to the audit log that a connection was successfully disabled
		// isSecurityLogEnabled() is a just a shortcut method for performance reasons
		if (AuditLogManager.isSecurityLogEnabled())
			AuditLogManager.securityLog(secEventType, "270", SUCCESS, new Object[] { alias.getName() });
	}
	
	
	
	/**
	 * Reports a list of all of the ConnectionAliases in the server.
	 * @return an array with all of the names of the ConnectionAliases, sorted in ascending order
	 */
	private String[] getConnectionAliasList()
	{
		String[] aliasList;
		synchronized(_connectionAliasLock)
		{
			aliasList = new String[_connectionAliases.size()];
			_connectionAliases.keySet().toArray(aliasList);

			// sort the names by ascending order
			Arrays.sort(aliasList);
		}

		return aliasList;
	}
	
	
	
	/**
	 * Retrieves the relevant information about a ConnectionAlias
	 * @param aliasName
	 * @return A ConnectionAlias Object
	 * @throws CommonMessagingException If the connection alias cannot be found
	 */
	public ConnectionAlias getConnectionAlias(String aliasName) throws CommonMessagingException
	{
		if (aliasName==null || aliasName.length()<1)
			throw new CommonMessagingException (CommonMessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		
		// This read does not take _connectionAliasLock. Callers that need a consistent view call
		// it while already holding the lock.
		ConnectionAlias alias = _connectionAliases.get(aliasName.trim());
		
		if(alias==null)
			throw new CommonMessagingException(CommonMessagingBundle.NO_ALIAS_FOUND,aliasName);
		
		return alias;
	}
	
	/**
	 * Returns true if the ConnectionAlias exists, false otherwise.
	 */
	public boolean doesConnectionAliasExist(String aliasName)
	{
		if(aliasName==null || aliasName.length()<=0){
			return false;
		}
		// The name is not trimmed here, unlike getConnectionAlias. A name with surrounding spaces
		// reports false even when the trimmed alias exists.
		return _connectionAliases.containsKey(aliasName);
	}
	
	
	
	/**
	 * Retrieves the relevant information about all ConnectionAliases
	 * @return An IData object with the element aliasDataList holding the data of each alias, sorted by name
	 */
	public IData getAsData()
	{
		IData out = IDataFactory.create();
		IDataCursor ic = out.getCursor();
		
		ConnectionAlias[] aliases = getSortedConnectionAliases();
		
		IData[] aliasDataAry = new IData[aliases.length];
		
		for(int i=0; i<aliases.length; i++){
			aliasDataAry[i] = aliases[i].getAsData(true);
		}
		IDataUtil.put(ic, "aliasDataList", aliasDataAry);

		ic.destroy();
		return out;
	}
	
	
	private void startup() {
		JournalLogger.logInfo(998, 173, "Common Messaging subsystem is starting up");
		if (startConnectionAliases())
		{
			monitorConnectionAliases(RuntimeConfiguration.MONITOR_MODE);
		}
		else
		{
			monitorConnectionAliases(RuntimeConfiguration.RETRY_MODE);
		}
		
		// Log the startup if it hasn't been logged yet.
		if (!_started)
		{
			JournalLogger.logInfo(0, 173);

			// Turn on flag to indicate started so we don't re-log startup.
			_started = true;
		}
	}

	
	/**
	 * Called when the Common Messaging subsystem is shutting down. Releases all of the holds on the aliases.
	 */
	void shutdown()
	{
		monitorConnectionAliases(RuntimeConfiguration.CANCEL_MODE);
		synchronized(_connectionAliasLock)
		{
			ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];
			_connectionAliases.values().toArray(aliases);

			for (ConnectionAlias alias : aliases)
			{
				alias.stopConnection();
				alias.shutdown();
			}
		}
	}
	
	
	/**
	 * Starts the ConnectionAliases while in monitor mode.
	 * @return A boolean value that determines if all ConnectionAliases were started successfully.
	 */
	private boolean startAndMonitorConnectionAliases(){
		
		return startConnectionAliases(true);
		
	}
	
	/**
	 * 
	 * @return A boolean value that determines if all ConnectionAliases were started successfully.
	 */
	private boolean startConnectionAliases(){
		return startConnectionAliases(false);
	}
	
	
	/**
	 * Starts the enabled ConnectionAliases that are stopped and records the failures of those that couldn't start.
	 * @return A boolean value that determines if all ConnectionAliases were started successfully.
	 */
	private boolean startConnectionAliases(boolean monitor)
	{
		// Reporting success during server shutdown keeps the monitor out of retry mode while
		// aliases are being torn down.
		if (Server.isShuttingDown())
		{
			return true;
		}

		boolean isTotalSuccess = true;
		
		synchronized(_connectionAliasLock)
		{
			ConnectionAlias[] aliases = getSortedConnectionAliases();

			for (ConnectionAlias alias : aliases)
			{
				// because we don't know what happened while this thread was waiting
				// for a response from a target client, or sleeping between retries,
				// go ahead and clean these up. Because we already know this alias
				// is running, we won't start it.
				if (alias.isConnected())
				{
					alias.checkForFailedTriggers();
				}
			}
			for (ConnectionAlias alias : aliases)
			{

				if (monitor)
				{
					JournalLogger.logDebugPlus(4,998, 173, new String[]{alias.getName()+" in monitor mode. isEnabled="+alias.isEnabled()});
				}
					
				try
				{
					// only start conns that are enabled and stopped
					if(alias.isEnabled() && alias.getStatus().equals(ConnectionAlias.ConnectionStatus.STOPPED))
					{
						alias.startConnection();
					}
				}
				catch(Exception ex)
				{
					// The failure counter only shapes logging. The first failure logs the full
					// error and stack trace, and the second logs the retry notice with
					// RETRY_PERIOD. Later failures log only at debug level, so a retry every
					// RETRY_PERIOD seconds does not flood the error log.
					switch(alias.getFailedAttempts(ex))
					{
						case 0:
							alias.setFailedAttempts(1);
							JournalLogger.logError(20, 173, new String[]{alias.getName(), ex.toString()});
							Server.logError(ex);
							break;
						case 1:
							alias.setFailedAttempts(2);
							JournalLogger.logError(215, 173, new String[]{alias.getName(), String.valueOf(RETRY_PERIOD), ex.toString()});
							break;
						default:
							JournalLogger.logDebugPlus(4,20, 173, new String[]{alias.getName(), ex.toString()});
							break;
					}
					isTotalSuccess = false;
					alias.setLastError(ex);
				}
			}
			
		}
		
		return isTotalSuccess;
	}
	

	/**
	 * Start a ConnectionAlias and sets it as enabled.
	 * @param aliasName The name of the alias.
	 * @throws Exception If the alias can't be found or the alias fails to start.
	 */
	public void enableAndStartConnectionAlias(String aliasName) throws Exception
	{
		
		ConnectionAlias alias = getConnectionAlias(aliasName);
		
		alias.enableAndStartConnection();
			
			updateAliasInPackage(alias);
	}
	
	
	/**
	 * @return Returns an array of aliases sorted in ascending order by name.
	 */
	private MQTTConnectionAlias[] getSortedConnectionAliases()
	{
		synchronized(_connectionAliasLock)
		{
			MQTTConnectionAlias[] aliases = new MQTTConnectionAlias[_connectionAliases.size()];
			_connectionAliases.values().toArray(aliases);

			if (aliases.length<1)
			{
				return new MQTTConnectionAlias[0];
			}

			// Sorting relies on the alias type's natural ordering, which is described as ascending
			// by name.
			Arrays.sort(aliases);
			return aliases;
		}
	}
	

	/**
	 * Does the work of adding the ConnectionAlias instance to the in-memory cache, but doesn't attempt to start or stop.
	 * @param alias A not-null, fully configured ConnectionAlias.
	 * @throws Exception If a ConnectionAlias with the same name is already in the cache.
	 */
	private void addToCache(ConnectionAlias alias) throws Exception
	{
		// Names are compared after trimming, so an alias that differs from an existing one only by
		// surrounding spaces is rejected as a duplicate.
		if(_connectionAliases.containsKey(alias.getName().trim())){
			throw new CommonMessagingException(CommonMessagingBundle.CONNECTION_ALIAS_ALREADY_EXISTS, alias.getName());
		}
		
		JournalLogger.logDebugPlus(2, 25,173, new String[]{alias.getName()});
		
		_connectionAliases.put(alias.getName().trim(), alias);
		
	}
	
	
	/**
	 * Cancels the current monitor task and schedules a new one for the given mode.
	 * @param mode MONITOR_MODE, RETRY_MODE or CANCEL_MODE
	 */
	private void monitorConnectionAliases(int mode)
	{
		synchronized(_monitorLock)
		{
			if (_monitorHandle != null)
			{
				// cancel(false) lets a run already in progress complete. Any mode switch that run
				// requests will replace the handle set here, so the last caller to take
				// _monitorLock decides the mode.
				_monitorHandle.cancel(false);
				_monitorHandle = null;
			}

			// We need to monitor the connection to the server to make sure it's alive.
			// If a cancel mode was passed in, blow away the task, otherwise start it up
			// with the correct mode.
			if (mode == RuntimeConfiguration.MONITOR_MODE)
			{
				_monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode),
					MONITOR_PERIOD, MONITOR_PERIOD, TimeUnit.SECONDS);
			}
			else if (mode == RuntimeConfiguration.RETRY_MODE)
			{
				_monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode),
						RETRY_PERIOD, RETRY_PERIOD, TimeUnit.SECONDS);
			}
		}
	}
	
	
	
	/**
	 * Encapsulates the logic to stops the ConnectionAliases in the cache.
	 * @return A QuiesceAssetHandlerReport showing which aliases failed to be quiesced.
	 */
	public QuiesceAssetHandlerReport quiesceConnectionAliases(){
		
			//Get the resource bundle
			ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
				
			//Create a report of the msg connection aliases
			QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.COMMON_MESSAGING_ALIAS, bundle.getString( "145.825" ));
			
			//Get all the msg connection aliases
			String [] aliasList = getConnectionAliasList();
			
			// With no aliases, an empty report (no failed assets) is returned.
			if (aliasList == null || aliasList.length == 0){
				JournalLogger.logDebugPlus( 1,827, 145 );
				return report;
			}
			
			ConnectionAlias alias;
			synchronized( _connectionAliasLock )
			{	
				for(String aliasName: aliasList){
				
					try{
					alias = getConnectionAlias(aliasName);
					
					}
					catch(CommonMessagingException e){
						JournalLogger.logWarning(828, 145 , new Object[]{ aliasName, e.getMessage()});
						report.addFailedAsset( new Asset( aliasName, AssetType.COMMON_MESSAGING_ALIAS ));
						continue;
					}
					
					if( alias.isEnabled() ){
					
						// Only aliases this method actually disabled are recorded. resume
						// re-enables exactly those and leaves aliases that were already disabled
						// alone.
						_quiescedAliases.add(alias.getName());					
						alias.disableAndStopConnection();					
					
					}
					JournalLogger.logDebugPlus( 1,829, 145, new Object[]{ aliasName } );
				}
			}
		
		return report;	
	}
	
	/**
	 * Encapsulates the logic to start the ConnectionAliases in the cache.
	 * @return A QuiesceAssetHandlerReport showing which aliases failed to be resumed.
	 */
	public QuiesceAssetHandlerReport resumeConnectionAliases(){
		
		//Get the resource bundle
		ResourceBundle bundle = ResourceBundle.getBundle( "com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
			
		//Create a report of the msg connection aliases
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.COMMON_MESSAGING_ALIAS, bundle.getString( "145.826" ));
		
		// The list of quiesced aliases is cleared only after a resume loop. A second resume
		// without a new quiesce returns an empty report.
		if( _quiescedAliases == null || _quiescedAliases.isEmpty()){
			
			JournalLogger.logDebugPlus(1, 827, 145);
			
			return report;
		}
		
		synchronized( _connectionAliasLock )
		{	
			for(String aliasName: _quiescedAliases){
			
				try
				{
					ConnectionAlias alias = getConnectionAlias(aliasName);

					// An alias that is already enabled, for example one an administrator
					// re-enabled during quiesce, is skipped and not counted as a failure.
					if( alias.isEnabled() ){
						JournalLogger.logDebugPlus( 1,831,145, new Object[]{ aliasName } );
						continue;
					}
					
					//Start and enable the alias
					alias.enableAndStartConnection();
				}
				catch(Exception e){
					
					JournalLogger.logWarning(830,145, new Object[]{ aliasName, e.getMessage() } );
					report.addFailedAsset(new Asset( aliasName, AssetType.COMMON_MESSAGING_ALIAS )) ;
					continue;
					
				}
					
			}
			
			//Clear out the quiesced aliases
			_quiescedAliases.clear();
		}
	
	return report;	
}
	
	
	class ConnectionAliasMonitor implements Runnable
	{
		private int _mode;
		
		
		ConnectionAliasMonitor(int mode)
		{
			_mode = mode;
		}
		
		
		@Override
		public void run()
		{
			if (!Server.isRunning())
			{
				return;
			}
			
			// The task switches mode by calling monitorConnectionAliases, which cancels this
			// task's own handle with cancel(false) and schedules a replacement. The current run
			// therefore finishes normally. The single-thread scheduler never lets two monitor runs
			// overlap.
			if (_mode == RuntimeConfiguration.MONITOR_MODE)
			{
				// if any fail, retry in a short period
				if (!startAndMonitorConnectionAliases())
				{
					monitorConnectionAliases(RuntimeConfiguration.RETRY_MODE);
				}
			}
			else if (startConnectionAliases())
			{
				monitorConnectionAliases(RuntimeConfiguration.MONITOR_MODE);
			}
			// else, we'll retry again soon
		}
	}
	
	
	/**
	 * Loads the ConnectionAlias configuration of a package into the cache and starts the aliases.
	 * @param pack - the package that is being enabled
	 */
	public void processPackage(com.wm.app.b2b.server.Package pack)
	{
		if (pack==null)
		{
			return;
		}

		// Check to see if there is a configuration for this package
		File config = PkgConfigurationIO.getAliasConfigFile(pack.getName(), false);

		// If no configuration, return.
		if (config==null || !config.exists())
		{
			return;
		}
		
		// check if package is disabled
		if(!pack.getState().isEnabled())
		{
			return;
		}
		
		ConnectionAlias[] pkgAliases = PkgConfigurationIO.getAliasesFromPackage(pack.getName());
		if (pkgAliases != null)
		{
			synchronized(_connectionAliasLock)
			{
			for(ConnectionAlias alias : pkgAliases)
			{
				try
				{
					// add the new ConnectionAlias to the cache
					addToCache(alias);
					// check to see if we are in quiesce, then disable and stop the connection and record it for resume
					if(QuiesceModeManager.getInstance().isQuiesceMode() && alias.isEnabled()){
						_quiescedAliases.add(alias.getName());
						alias.disableAndStopConnection();
					}
				}
				catch(Exception ex)
				{
					// One bad or duplicate alias is logged and skipped, so the other aliases in
					// the package still load.
					JournalLogger.logError(2, 173, new String[]{ex.toString()});
				}
			}
			}
			// Call startup which handles audit logging, starting and monitoring
			// aliases and their triggers
			startup();
		}
		// If this configuration doesn't represent a set of Connection Aliases, then just get out
		if (pkgAliases == null)
		{
			return;
		}

		// This is very rarely hit, but we want to wait until all of the aliases have at least
		// attempted to start before we allow the triggers to start working. 
		// Otherwise, a trigger might run into trouble before a connection alias tries to come
		// online.
		int waitAttempts = 0;
		// This loop has no sleep, so it spins as fast as getStatus() answers. From the eleventh
		// pass onward, waitAttempts is past 10 and the exit check never matches again. The loop
		// then ends only when no alias of the package reports STARTING.
		while(areAnyAliasesStarting(pkgAliases))
		{
			waitAttempts++;

			// If its the first time through, tell the pub startup is waiting
			if(waitAttempts==1){
				JournalLogger.logDebugPlus(2,998, 173, "Waiting for the package's connection aliases to start before loading triggers.");
				continue;
			}

			// If this is the max attempt, go ahead and load the triggers.
			if (waitAttempts==10)
			{
				JournalLogger.logDebugPlus(2,998, 173, "Not all of the package's connection aliases have started yet, but the max wait time has been reached.");
				return;
			}								
		}
		
	} // end processPackage
	

	/**
	 * Returns true if any of the given aliases is in the state "STARTING".
	 */
	private boolean areAnyAliasesStarting(ConnectionAlias [] aliases)
	{
		boolean starting = false;

		if (aliases != null)
		{
			for (ConnectionAlias alias : aliases)
			{
				if (alias.getStatus().equals(ConnectionAlias.ConnectionStatus.STARTING))
				{
					starting = true;
					break;
				}
			}
		}
		return starting;
	}	

	
	
	/**
	 * Writes an alias to its package.
	 * @param alias
	 * @throws CommonMessagingException
	 */
	private void updateAliasInPackage(ConnectionAlias alias) throws CommonMessagingException
	{
		if(alias==null){
			return;
		}
		
		if(alias.getPackage() == null) { return; }
		
		updateAliasInPackage(alias, alias.getPackage());
	}
	
	/**
	 * Writes an alias to its package, moving it if its package has changed.
	 * @param alias
	 * @param originalPkgName The package of this alias before its properties were updated
	 * @throws CommonMessagingException
	 */
	private void updateAliasInPackage(ConnectionAlias alias, String originalPkgName) throws CommonMessagingException
	{
		if(alias==null){
			return;
		}
		
		if(alias.getPackage() == null) { return; }
		
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(alias.getPackage());
		
		if(pkg==null) {return; }
		
		// originalPkgName may be null when the alias had no package before the update.
		if( alias.getPackage().equals( originalPkgName ) ){
			PkgConfigurationIO.updateInPackage(alias);
		}else{
			
			//Remove from the old package
			if( originalPkgName != null )
				PkgConfigurationIO.removeFromPackage(alias.getName(), originalPkgName);
			//Add to new package
			PkgConfigurationIO.addToPackage(alias);
		}
	}
	
	
	
	/**
	 * Removes the configuration of the connection alias from its package.
	 * @param alias
	 * @throws CommonMessagingException
	 */
	private static void removeAliasFromPackage(ConnectionAlias alias) throws CommonMessagingException
	{

		if(alias==null){
			return;
		}
		
		if(alias.getPackage() == null) { return; }
				
		com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(alias.getPackage());
		
		if(pkg==null) {return; }
		
		PkgConfigurationIO.removeFromPackage(alias);
	}
	
	
	/**
	 * Removes the aliases of the package from the cache.
	 * @param p the package
	 */
	public void removePackage(com.wm.app.b2b.server.Package p)
	{
		
		if(p==null) { return; }
		
		removePackage(p.getName());
	}
	
	
	/**
	 * Removes the aliases of the package from the runtime configuration alias cache.
	 * @param name
	 */
	private void removePackage(String name)
	{
		if(name==null || name.length()==0) { return; }
		
		disconnectFromProviderOnPackageDisable(name);
	}
	
	private void disconnectFromProviderOnPackageDisable(String name)
	{
		if(name==null || name.length()==0) { return; }
		
		synchronized( _connectionAliasLock )
		{
			List<String> connAliasNames =  new ArrayList<String>();
			
			// Aliases are collected during iteration and removed afterwards, because removing
			// inside the loop would break this iteration over the map.
			for(final Iterator<Map.Entry<String, ConnectionAlias>> aliasI = _connectionAliases.entrySet().iterator(); aliasI.hasNext();) 
			{
				final Map.Entry<String, ConnectionAlias> entries = aliasI.next();
				final ConnectionAlias alias = entries.getValue();
				
				// if the alias is in this package, remove it from the hash table
				if(name.equals(alias.getPackage()))
				{
					if(alias.isEnabled()){
					
						alias.disableAndStopConnection();
					}
					
					connAliasNames.add(alias.getName());
					
					//since we are removing, call shutdown
					alias.shutdown();

					// report to the audit log that a connection was successfully removed
					// The method isSecurityLogEnabled() is a just a shortcut method for performance reasons
					if (AuditLogManager.isSecurityLogEnabled())
						AuditLogManager.securityLog(secEventType, "267", SUCCESS, new Object[] { alias.getName() });
				}
			}
			
			for(String name2 : connAliasNames)
			{
				//action taken on the connection outside of this loop
				_connectionAliases.remove(name2);
			}
		}
	}
}
