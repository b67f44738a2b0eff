/*
 * Manages the commonmessaging.cnf kept in each package's config directory, through static methods
 * that hold no state between calls. getAliasConfigFile locates the file and readFromFile decodes
 * it. The add, remove and update methods each read the current alias array and build a new one.
 * They wrap it in a fresh IData under CommonMessagingConfiguration and overwrite the file through
 * saveToPackage, so other top-level entries are not written back. getAliasesFromPackage is the
 * read path: it turns the records into MQTT3 aliases whose package is aligned with the owning
 * package.
 */
package com.wm.app.b2b.server.cm;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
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
 * This class is responsible for package commonmessaging.cnf management. 
 */
public class PkgConfigurationIO {
    //-------------------------------------------------------------------------
    // Static data 

    private static final String COMMON_MESSAGING_CONFIG_FILE = "commonmessaging.cnf"; 

    public static final int ALIAS_CREATE = 1;
    public static final int ALIAS_DELETE = 2;
    public static final int ALIAS_UPDATE = 3;

    private static final IDataXMLCoder _coder = new IDataXMLCoder();

    //-------------------------------------------------------------------------
    // Constructor

	PkgConfigurationIO() {
	}
    //-------------------------------------------------------------------------
	// Interface

    public static IData[] getAliasesData(IData configData) {
        // Returns null for a null configData or when the key is absent.
        IData[] commonmessagingConfig = null;
        if (configData != null) {
            IDataCursor cursor = configData.getCursor();
            commonmessagingConfig = IDataUtil.getIDataArray(cursor, "CommonMessagingConfiguration");
            cursor.destroy();
        }
        return commonmessagingConfig;
    }

    /**
     * Same loop as the server-level loader, except that each record's package is first aligned
     * with pkgName; failed records are logged and skipped, and null is returned when none remain.
     */
    static ConnectionAlias[] loadConfiguration(IData pkgConfigData,String pkgName) {
        MQTTConnectionAlias[] aliasArray = null;
        ArrayList<ConnectionAlias> aliasList = new ArrayList<ConnectionAlias>();
        IDataCursor cr = pkgConfigData.getCursor();
        
        IData[] commonmessagingConfig = IDataUtil.getIDataArray(cr, "CommonMessagingConfiguration");

        if (commonmessagingConfig != null && commonmessagingConfig.length >= 1) {
            for (int i=0; i < commonmessagingConfig.length; i++) {
                ConnectionAlias alias = null;
                IDataCursor ic = commonmessagingConfig[i].getCursor();
                String pkgNameInConfigFile = IDataUtil.getString(ic, "package");
                // A record naming a different non-empty package gets a warning, and its package
                // entry is overwritten in the record itself. A record saying PkgA read for PkgB
                // logs both names and then says PkgB. An empty or absent entry, or a null pkgName,
                // leaves the record untouched.
                if (pkgNameInConfigFile != null && pkgNameInConfigFile.length() > 0 && pkgName != null && !pkgNameInConfigFile.equals(pkgName)) {
                    String aliasName = IDataUtil.getString(ic, "name");
                    JournalLogger.logWarning(8, 173, new String[] { aliasName, pkgName, pkgNameInConfigFile });
                    IDataUtil.put(ic, "package", pkgName);
                }
                try {
                    alias = ConnectionAlias.createConnectionAlias(ConnectionAlias.ConnectionType.MQTT3,commonmessagingConfig[i]);
                    aliasList.add(alias);
                } catch (Throwable ex) {   // This is a loop. we want to keep processing the next alias if this one fails
                    String aliasDisplayName = null;
                    // alias stays null when creation throws, so the name is read from the record,
                    // and the index is logged only if that name is null too.
                    if (alias == null) {
                        ic = commonmessagingConfig[i].getCursor();
                        aliasDisplayName = IDataUtil.getString(ic, "name");
                    } else {
                        aliasDisplayName = alias.getName();
                    }
                    JournalLogger.logError(7, 173, new String[] { aliasDisplayName == null ? String.valueOf(i) : aliasDisplayName, ex.toString() } );
                }
            } // end for

            if (!aliasList.isEmpty()) {
                aliasArray = new MQTTConnectionAlias[aliasList.size()];
                aliasList.toArray(aliasArray);
            }
        } else {
            JournalLogger.logDebug(6, 173, null);
        }

        return aliasArray;
    }

    //-------------------------------------------------------------------------
    // Private methods

    /**
     * Load the aliases from config file.
     * @param pkgConfigFile
     * @return aliases
     */
    private static IData readFromFile(File pkgConfigFile) {
        IData configData = null;
        
	    // Returns null when the file is absent (debug log), decodes to null, or fails to decode
	    // (error logs); callers use exists() to tell absent from unreadable.
	    if (!pkgConfigFile.exists()) {
            JournalLogger.logDebug(3, 173, new String[] { pkgConfigFile.getPath() });
	    } else {
	        try {
	            configData = (IData) _coder.readFromFile(pkgConfigFile);
	            if (configData == null) {
	                JournalLogger.logError(5, 173, new String[] { pkgConfigFile.getPath() });
	            }
	        } catch (Exception ex) {
	            JournalLogger.logError(4, 173, new String[] { pkgConfigFile.getPath(), ex.toString() });
	        }
	    }
	
	    return configData;
	}
	
    /**
     * Write into config file.
     * @param configData
     * @param pkgConfigFile
     * @throws IOException  
     */
    private static void writeToFile(IData configData, File pkgConfigFile) throws IOException {
        _coder.writeToFile(pkgConfigFile, configData);
    }
    
    /**
     * Appends the alias as a new record without a duplicate-name check; for a file with two
     * records the new array has three, the new one at index 2.
     */
    static void addToPackage(ConnectionAlias alias) throws CommonMessagingException {
        // The forced lookup creates the package config directory when it is missing.
        File cnfFile = getAliasConfigFile(alias.getPackage(),true);
        IData configData = readFromFile(cnfFile);
        // A null read with an existing file means it could not be decoded, so the add throws
        // rather than overwrite it; a missing file starts from an empty IData.
        if (configData == null) {
            if (cnfFile.exists()) {
                throw new CommonMessagingException(new IOException(cnfFile.getPath()));
            }
            configData = IDataFactory.create();
	    }
        IData[] originalConfigItems = getAliasesData(configData);
        IData[] newConfigItems;
        // there is simply no original config items
        if (originalConfigItems == null) {
            newConfigItems = new IData[1];
            newConfigItems[0] = alias.getAsData(false);
        } else {
            // put all original items into a new array of original size + 1 to hold our new alias instance config
            newConfigItems = new IData[originalConfigItems.length + 1];
            for (int i=0; i<originalConfigItems.length; i++) {
                newConfigItems[i] = originalConfigItems[i];
            }
            // add the new alias onto the end
            newConfigItems[newConfigItems.length-1] = alias.getAsData(false);
        }
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        
        IDataUtil.put(cr, "CommonMessagingConfiguration", newConfigItems);
        cr.destroy();
        saveToPackage(cnfFile, config);
    }
    
    static void removeFromPackage(ConnectionAlias alias) throws CommonMessagingException {
        removeFromPackage(alias.getName(), alias.getPackage());
    }
    
    /**
     * Drops every record whose name equals aliasName, not just the first, and rewrites the file
     * even when nothing matched; aliasName must be non-null because equals is called on it.
     */
    static void removeFromPackage(String aliasName, String pkgName) throws CommonMessagingException {
        File cnfFile = getAliasConfigFile(pkgName,true);
        IData configData = readFromFile(cnfFile);
        // Unlike add and update, a missing or unreadable file is treated as empty here, and the
        // early return below then leaves the file untouched.
        if (configData == null) {
            configData = IDataFactory.create();
	    }
        IData[] originalConfigItems = getAliasesData(configData);
        if (originalConfigItems == null || originalConfigItems.length == 0) {
            return;
        }
        Vector<IData> configItemsToKeep = new Vector<IData>();
        for (IData originalConfigItem : originalConfigItems) {
            IDataCursor aliasCursor = originalConfigItem.getCursor();
            String aliasItemName = IDataUtil.getString(aliasCursor, "name");
            if (!aliasName.equals(aliasItemName)) {
                configItemsToKeep.add(originalConfigItem);
            }
        }
        IData[] newConfigItems = new IData[configItemsToKeep.size()];
        configItemsToKeep.copyInto(newConfigItems);
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        IDataUtil.put(cr, "CommonMessagingConfiguration", newConfigItems);
        cr.destroy();
        saveToPackage(cnfFile, config);
    }
    
    /**
     * Replaces every record whose name matches with a fresh getAsData(false). If records exist but
     * none match, the file is rewritten unchanged. If the list is missing or empty, the alias
     * becomes its only record.
     */
    static void updateInPackage(ConnectionAlias alias) throws CommonMessagingException {
        String updateAliasName = alias.getName();
        File cnfFile = getAliasConfigFile(alias.getPackage(),true);
        IData configData = readFromFile(cnfFile);
        // Same guard as addToPackage: an existing file that cannot be decoded raises an exception
        // instead of being replaced.
        if (configData == null) {
            if (cnfFile.exists()) {
                throw new CommonMessagingException(new IOException(cnfFile.getPath()));
            }
            configData = IDataFactory.create();
	    }
        IData[] originalConfigItems = getAliasesData(configData);
        if (originalConfigItems != null && originalConfigItems.length != 0) {
            for (int i=0; i<originalConfigItems.length; i++) {
                IData originalConfigItem = originalConfigItems[i];
                IDataCursor aliasCursor= originalConfigItem.getCursor();
                String aliasName = IDataUtil.getString(aliasCursor, "name");
                if (updateAliasName.equals(aliasName)) {
                    originalConfigItems[i] = alias.getAsData(false);
                }
            }
        } else {
            originalConfigItems = new IData[1];
            originalConfigItems[0] = alias.getAsData(false);
        }
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor(); 
        IDataUtil.put(cr, "CommonMessagingConfiguration", originalConfigItems);
        cr.destroy();
        saveToPackage(cnfFile, config);
    }

    /**
     * Overwrites the file with the given IData, wrapping any IOException in
     * CommonMessagingException.
     */
    static void saveToPackage(File cnfFile,IData aliases) throws CommonMessagingException {
        try {
        	writeToFile(aliases, cnfFile);
        } catch (IOException ioe) {
            throw new CommonMessagingException(ioe);
        }
    }
    
    /**
     * Read path: the non-forced lookup never creates a directory. null comes back for a missing
     * directory, a missing or unreadable file, or a file with no usable records.
     */
    static ConnectionAlias[]  getAliasesFromPackage(String pkgName) {
    	File pkgCnfgFile = getAliasConfigFile(pkgName,false);
    	// package has no config directory
    	if (pkgCnfgFile == null) {
    		return null;
    	}
    	IData pkgConfig = readFromFile(pkgCnfgFile);
    	// missing or unreadable config file
    	if (pkgConfig == null) {
    		return null;
    	}
    	ConnectionAlias[] pkgAliases = loadConfiguration(pkgConfig,pkgName);
    	return pkgAliases;
    }
    
    // if not exists and doesn't force creation ,return null.
    static File getAliasConfigFile(String pkg,boolean force) {
        Resources srvResources = Server.getResources();
        // Without force, the lookup goes through a separate Resources built over the same root
        // directory with false; with force, the server's own instance is used.
        if (!force)srvResources = new Resources(srvResources.getRootDir(),false);
        File configDir = srvResources.getPackageConfigDir(pkg);
        // Without force a missing directory yields null; with force it is created, and the file
        // path is returned whether or not the file exists.
        if (!configDir.exists()) {
        	if (!force) return null;
        	configDir.mkdir();
        }
        File cfgFile = new File(configDir,COMMON_MESSAGING_CONFIG_FILE);
        return cfgFile;
    }

}
