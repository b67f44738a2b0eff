package com.wm.app.b2b.server.streaming;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * This class simply writes out and reads in the necessary information
 * in order to save a set of aliases to a package.
 *
 */
class PkgConfigurationIO {
	
	/** File that stores the package-specific configurations (inside the package) */
	private static final String STREAMING_CONFIG_FILE = "streaming.cnf"; //$NON-NLS-1$

	/** StreamingConfiguration IData key */
	private static final String STREAMING_CONFIG = "StreamingConfiguration"; //$NON-NLS-1$

	/** The coder to save the configuration */
	private static final IDataXMLCoder _coder = new IDataXMLCoder();
	
	/**
	 * Reads an IData object to load an configuration into a memory image
	 */
	public static IData[] getAliasesData(IData configData) {
		IData[] streamingConfig = null;
		//load IData and parse out information
		if (configData != null) {
			IDataCursor cursor = configData.getCursor();
			// Missing key yields null, not an empty array, so callers must treat null as "no
			// aliases configured".
			streamingConfig = IDataUtil.getIDataArray(cursor, STREAMING_CONFIG);
			cursor.destroy();
		}
		return streamingConfig;
	}

	/**
	 * Loads configuration from a package configuration datafile
	 */
	static ConnectionAlias[] loadConfiguration(IData pkgConfigData, String pkgName) {
		ConnectionAlias[] aliasArray = null;
		ArrayList<ConnectionAlias> aliasList = new ArrayList<ConnectionAlias>();
		//load IData and parse out information
		IDataCursor cr = pkgConfigData.getCursor();
		IData[] streamingConfig = IDataUtil.getIDataArray(cr, STREAMING_CONFIG);
		// An absent or empty StreamingConfiguration array is only a debug message; the method then
		// returns null rather than an empty array.
		if (streamingConfig == null || streamingConfig.length < 1) {
			JournalLogger.logDebug(6, 179, null);
		} else {
			for (int i = 0; i < streamingConfig.length; i++) {
				// Get the connection alias for processing
				ConnectionAlias alias = null;
				IDataCursor ic = streamingConfig[i].getCursor();

				// Verify package name. If necessary, adjust it.
				String pkgNameInConfigFile = IDataUtil.getString(ic, "package"); //$NON-NLS-1$
				// The caller's package name wins over the one stored in the file, so an alias
				// moved or copied with its package loads under its current package; an empty
				// stored name is left as is.
				if (pkgNameInConfigFile != null && pkgNameInConfigFile.length() > 0 && pkgName != null && !pkgNameInConfigFile.equals(pkgName)) {
					// Adjust the package name
					String aliasName = IDataUtil.getString(ic, "name"); //$NON-NLS-1$
					JournalLogger.logWarning(8, 179, new String[] { aliasName, pkgName, pkgNameInConfigFile });
					IDataUtil.put(ic, "package", pkgName); //$NON-NLS-1$
				}

				// Get the type and then retrieve the specific alias implementation
				String type = IDataUtil.getString(ic, "type"); //$NON-NLS-1$
				if (type != null && type.length() >= 1) {
					try {
						// The rewritten package entry is in streamingConfig[i] itself, so the
						// alias is built with the corrected name.
						alias = ConnectionAlias.createConnectionAlias(streamingConfig[i], type);
						aliasList.add(alias);
					} catch (Throwable ex) {
						String aliasDisplayName;
						// Alias is always null here because add follows the only assignment; the
						// name comes from a fresh cursor, falling back to the entry index.
						if (alias == null) {
							ic = streamingConfig[i].getCursor();
							aliasDisplayName = IDataUtil.getString(ic, "name"); //$NON-NLS-1$
						} else {
							aliasDisplayName = alias.getName();
						}
						JournalLogger.logError(7, 179,  new String[] { aliasDisplayName == null ? String.valueOf(i) : aliasDisplayName, ex.toString()});
					}
				} else {
					JournalLogger.logError(999, 179,  new String[] { "Streaming configuration is invalid: Missing 'type'" }); //$NON-NLS-1$
				}
			}
			// Returns null, never an empty array, when no entry produced an alias.
			if (!aliasList.isEmpty()) {
				aliasArray = new ConnectionAlias[aliasList.size()];
				aliasList.toArray(aliasArray);
			}
		}
		return aliasArray;
	}
	
	/**
	 * Reads in the configuration from the file
	 */
	private static IData readFromFile(File pkgConfigFile) {
		IData configData = null;
		// A missing file is normal for a package without aliases, so it is logged at debug level
		// and yields null.
		if (!pkgConfigFile.exists()) {
			JournalLogger.logDebug(3, 179, new String[] {pkgConfigFile.getPath()});
		} else {
			try {
				configData = _coder.readFromFile(pkgConfigFile);
				// Parse failures and empty results both return null; callers cannot tell them
				// apart from a missing file.
				if (configData == null) {
					JournalLogger.logError(5, 179, new String[] {pkgConfigFile.getPath()});
				}
			} catch(Exception ex) {
				JournalLogger.logError(4, 179, new String[] {pkgConfigFile.getPath(), ex.toString()});
			}
		}
		return configData;
	}

	/**
	 * Writes out the configuration data to the proper file
	 */
	private static void writeToFile(IData configData, File pkgConfigFile) throws IOException {
		_coder.writeToFile(pkgConfigFile, configData);
	}

	/**
	 * Saves a newly created alias configuration to package
	 */
	static void addToPackage(ConnectionAlias alias) throws StreamingSubsystemException {
		// force=true creates the package config directory if needed, so a first alias can be
		// saved.
		File cnfFile = getAliasConfigFile(alias.getPackage(), true);
		if(cnfFile == null){
			JournalLogger.logError(999, 179, "Cannot add configuration for alias " + alias.getName() +" to package " + alias.getPackage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}

		// Read the existing package configuration
		IData configData = readFromFile(cnfFile);
		if (configData == null) {
			if (cnfFile.exists()) {
				throw new StreamingSubsystemException(new IOException("Cannot read configuration file " + cnfFile.getPath())); //$NON-NLS-1$
			}
			configData = IDataFactory.create();
		}

		// Create a new configuration array using the new alias
		IData[] originalConfigItems = getAliasesData(configData);
		IData[] newConfigItems;
		// No existing array means this alias becomes the only entry; no check is made for an
		// existing entry with the same name.
		if (originalConfigItems == null) {
			newConfigItems = new IData[1];
			newConfigItems[0] = alias.getAsData(false);
		} else {
			// Create a new array with one additional element
			newConfigItems = new IData[originalConfigItems.length + 1];
			// Copy the original alias array
			System.arraycopy(originalConfigItems, 0, newConfigItems, 0, originalConfigItems.length);
			// Append the input connection alias
			newConfigItems[newConfigItems.length-1] = alias.getAsData(false);
		}

		// Create the IData for saving
		IData config = IDataFactory.create();
		IDataCursor cr = config.getCursor();
		IDataUtil.put(cr, STREAMING_CONFIG, newConfigItems);
		cr.destroy();

		// Save pkg configuration
		saveToPackage(cnfFile, config);
	}
	
	/**
	 * Deletes an alias from the package where it was created
	 * @param alias - the alias that is being deleted
	 *
	 */
	static void removeFromPackage(ConnectionAlias alias) throws StreamingSubsystemException {
		removeFromPackage(alias.getName(), alias.getPackage());
	}

	/**
	 * Deletes an alias from the package where it was created
	 * @param aliasName - the name of the alias that is being deleted
	 * @param pkgName   - the name of the package from which the alias is being deleted
	 *
	 */
	static void removeFromPackage(String aliasName, String pkgName) throws StreamingSubsystemException {
		File cnfFile = getAliasConfigFile(pkgName, true);
		if(cnfFile == null){
			JournalLogger.logError(999, 179, "Cannot remove configuration for alias " + aliasName + " from package " + pkgName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		
		// Read the existing package configuration
		IData configData = readFromFile(cnfFile);
		if (configData == null) {
			configData = IDataFactory.create();
		}

		IData[] originalConfigItems = getAliasesData(configData);
		// Nothing to remove, so the file is left untouched rather than rewritten.
		if (originalConfigItems == null || originalConfigItems.length == 0) {
			return;
		}
		
		// Save all aliases that are not being deleted
		Vector<IData> configItemsToKeep = new Vector<IData>();
		for (IData originalConfigItem : originalConfigItems) {
			IDataCursor aliasCursor = originalConfigItem.getCursor();
			String aliasItemName = IDataUtil.getString(aliasCursor, "name"); //$NON-NLS-1$
			// Compare the two names and skip every entry with the name that is being deleted
			if (!aliasName.equals(aliasItemName)) {
				configItemsToKeep.add(originalConfigItem);
			}
		}
		
		// Create a new configuration array using the remaining aliases
		IData[] newConfigItems = new IData[configItemsToKeep.size()];
		configItemsToKeep.copyInto(newConfigItems);
		IData config = IDataFactory.create();
		IDataCursor cr = config.getCursor();
		IDataUtil.put(cr, STREAMING_CONFIG, newConfigItems);
		cr.destroy();
		saveToPackage(cnfFile, config);
	}
	

	/**
	 * Writes the alias's configuration in to the specified package
	 */
	static void updateInPackage(ConnectionAlias alias) throws StreamingSubsystemException {
		String updateAliasName = alias.getName();
		File cnfFile = getAliasConfigFile(alias.getPackage(), true);
		if(cnfFile == null){
			JournalLogger.logError(999, 179, "Cannot update configuration for alias " + alias.getName() +" in package " + alias.getPackage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		
		// Read the existing package configuration
		IData configData = readFromFile(cnfFile);
		if (configData == null) {
			if (cnfFile.exists()) {
				throw new StreamingSubsystemException(new IOException("Cannot read configuration file " + cnfFile.getPath())); //$NON-NLS-1$
			}
			configData = IDataFactory.create();
		}

		IData[] originalConfigItems = getAliasesData(configData);
		// With no stored entries the alias is saved as the sole entry, so an update also creates
		// it.
		if (originalConfigItems == null || originalConfigItems.length == 0) {
			originalConfigItems = new IData[1];
			originalConfigItems[0] = alias.getAsData(false);
		} else {
			// Go through the list and update the correct alias
			for (int i = 0; i < originalConfigItems.length; i++) {
				IData originalConfigItem = originalConfigItems[i];
				IDataCursor aliasCursor = originalConfigItem.getCursor();
				String aliasName = IDataUtil.getString(aliasCursor, "name");//$NON-NLS-1$
				// We now know the correct alias configuration. Update it.
				if (updateAliasName.equals(aliasName)) {
					originalConfigItems[i] = alias.getAsData(false);
				}
			}
		}

		// Create a new configuration array to save 
		IData config = IDataFactory.create();
		IDataCursor cr = config.getCursor();
		IDataUtil.put(cr, STREAMING_CONFIG, originalConfigItems);
		cr.destroy();

		// Save pkg configuration
		saveToPackage(cnfFile, config);
	}
	
	/**
	 * Writes out the configuration for the package
	 */
	static void saveToPackage(File cnfFile, IData aliases) throws StreamingSubsystemException {
		try {
			writeToFile(aliases, cnfFile);
		} catch (IOException ioe) {
			// Wraps I/O failures so callers handle a single checked type.
			throw new StreamingSubsystemException(ioe);
		}
	}
	
	/**
	 * Reads alias configuration from a file as it is known within the package
	 * directory.
	 * 
	 * @param pkg name of the package
	 * @return null if failed, else, the aliases loaded from the package
	 * configuration.
	 */
	static ConnectionAlias[] getAliasesFromPackage(String pkg) {
		// force=false so reading never creates directories; a missing directory yields null.
		File pkgConfigFile = getAliasConfigFile(pkg, false);
		if (pkgConfigFile == null) {
			JournalLogger.logError(999, 179, "Cannot read alias configuration from package " + pkg); //$NON-NLS-1$ 
			return null;
		} else {
			IData pkgConfig = readFromFile(pkgConfigFile);
			if (pkgConfig == null) {
				JournalLogger.logError(999, 179, "Cannot read alias configuration from package config file " + pkgConfigFile); //$NON-NLS-1$
			} else {
				return loadConfiguration(pkgConfig, pkg);
			}
		}
		// Reached only when the file was absent or unreadable.
		return null;
	}
	
	
	/**
	 * Returns the file that contains the streaming configuration for this
	 * package (if it exists) 
	 * @param pkg the name of the package that contains the configuration
	 * @param force whether to create the configuration directory if it does not already exist
	 * @return the file object pointing to the package configuration or
	 * null if the containing directory is missing and was not or could not be created.
	 * 
	 */
	static File getAliasConfigFile(String pkg, boolean force) {
		Resources srvResources = Server.getResources();
		if(!force){
			// For reads, a separate Resources instance is built from the same root with false as
			// the second argument, instead of the shared server one.
			srvResources = new Resources(srvResources.getRootDir(), false);
		}
		
		File configDir = srvResources.getPackageConfigDir(pkg);
		if(!configDir.exists()){
			if(!force){
				return null;
			}else{
				// mkdir creates only the last directory level; if a parent is missing this fails
				// and null is returned.
				if(!configDir.mkdir()){
					return null;
				}
			}
		}
		// The file itself may not exist yet; callers check or create it.
		return new File(configDir, STREAMING_CONFIG_FILE);
	}
}
