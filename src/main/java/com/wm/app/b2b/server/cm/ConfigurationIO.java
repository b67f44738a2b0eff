/*
 * Reads and writes the server-level commonmessaging.cnf, whose key CommonMessagingConfiguration
 * holds an array of alias records. The constructor resolves the config directory into a static
 * field and reads the file through that field. It then copies the directory into the instance and
 * clears the static field, so reading works only during construction. loadConfiguration turns the
 * loaded records into MQTT3 connection aliases and skips any that fail. The two synchronized store
 * methods rebuild the whole array and overwrite the file through writeToFile, which uses the
 * instance's directory.
 */
package com.wm.app.b2b.server.cm;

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
import java.util.Arrays;

/**
 * This class is responsible for the management of the commonmessaging.cnf file. 
 */
public class ConfigurationIO {
    
    
    //-------------------------------------------------------------------------
    // Instance data 
    
    // load once, store often
    private IData _configData = null;
    
    // config directory resolved by the constructor, used when storing
    private String _configDir = null;
    
    // set from the wm.qa.offlineMode system property
    private static boolean _offline;
    static {
        // _offline is true only when the property equals "true" ignoring case; any other value or
        // an absent property leaves it false.
        String s = System.getProperty("wm.qa.offlineMode");
        if (s != null && s.equalsIgnoreCase("true")) {
            _offline = true;
        } else {
            _offline = false;
        }
    }
    
    //-------------------------------------------------------------------------
    // Static data 
    private static final String fs = System.getProperty("file.separator");

    /**
     * Holds the resolved directory only while a constructor runs, ending with a separator so
     * readFromFile can append the file name directly; it is null again once construction finishes.
     */
    private static String COMMON_MESSAGING_CONFIG_DIR = null;
    private static final String COMMON_MESSAGING_CONFIG_FILE = "commonmessaging.cnf";

    /**
     * Mode codes for storeSingleAliasConfiguration; any other value leaves the alias list
     * unchanged but still rewrites the file.
     */
    public static final int ALIAS_CREATE = 1;
    public static final int ALIAS_DELETE = 2;
    public static final int ALIAS_UPDATE = 3;

    private static final IDataXMLCoder _coder = new IDataXMLCoder();

    //-------------------------------------------------------------------------
    // Constructor

    ConfigurationIO() {
        this(null);
    }

    // - - - - - - - - - - - - - - - - - -
    protected ConfigurationIO(File rootDir) {
        // Resolution is skipped if the static field is already set. Otherwise an explicit rootDir
        // gives rootDir/config/ and the server home gives home/config/. If the home lookup fails
        // or returns null, the configRoot system property is used as is, with no separator
        // appended.
        if (COMMON_MESSAGING_CONFIG_DIR == null) {
            if (rootDir == null) {
                File home = null;
                
                try {
                    // Any exception from the home lookup is swallowed and falls through to the
                    // system property.
                    home = Server.getHomeDir();
                } catch (Exception ioe) {
                }
                
                if (home != null) {
                    COMMON_MESSAGING_CONFIG_DIR = home + fs + "config" + fs;
                }
                else {
                    COMMON_MESSAGING_CONFIG_DIR = System.getProperty("com.talrero.sc.config.configRoot");
                }
            } else {
                COMMON_MESSAGING_CONFIG_DIR = rootDir + fs + "config" + fs;
            }
        }
        
        // readFromFile reads the static directory, so it must run before that field is cleared
        // below; later writes use the copy kept in _configDir.
        _configData = readFromFile();
        _configDir = COMMON_MESSAGING_CONFIG_DIR;
        
        // now that configData has been loaded
        COMMON_MESSAGING_CONFIG_DIR = null;
    }

    //-------------------------------------------------------------------------
    // Interface

    boolean isConfigured() {
        // False when the file was absent or could not be decoded; loadConfiguration needs this to
        // be true because it dereferences _configData without a check.
        return _configData != null;
    }
    
    /**
     * Returns null when nothing was loaded or the key is absent; it shows the data read at
     * construction, since stores only fill _configData when it was null.
     */
    public IData[] getAliasesData() {
        IData[] commonmessagingConfig = null;
        if (_configData != null) {
            IDataCursor cursor = _configData.getCursor();
            commonmessagingConfig = IDataUtil.getIDataArray(cursor, "CommonMessagingConfiguration");
            cursor.destroy();
        }
        return commonmessagingConfig;
    }

    /**
     * Builds one MQTT3 alias per record, logging and skipping records whose creation throws; for
     * three records where the second fails the result holds two. Returns null, not an empty array,
     * when the list is missing, empty or every record fails.
     */
    ConnectionAlias[] loadConfiguration() {
        MQTTConnectionAlias[] aliasArray = null;
        ArrayList<ConnectionAlias> aliasList = new ArrayList<ConnectionAlias>();
        IDataCursor cr = _configData.getCursor();
        
        IData[] commonmessagingConfig = IDataUtil.getIDataArray(cr, "CommonMessagingConfiguration");

        if (commonmessagingConfig != null && commonmessagingConfig.length >= 1) {
            for (int i=0; i < commonmessagingConfig.length; i++) {
                ConnectionAlias alias = null;

                try {
                	IDataCursor ic = commonmessagingConfig[i].getCursor();
                    IDataUtil.getInt(ic, "associationType", -1);

                    alias = ConnectionAlias.createConnectionAlias(ConnectionAlias.ConnectionType.MQTT3,commonmessagingConfig[i]);
                    aliasList.add(alias);
                } catch (Throwable ex) {   // This is a loop. we want to keep processing the next alias if this one fails
                    // alias is still null when createConnectionAlias throws, so the record's index
                    // is logged in that case.
                    JournalLogger.logError(7, 173, new String[] { alias == null ? String.valueOf(i) : alias.getName(), ex.toString() } );
                }
            } // end for

            if (!aliasList.isEmpty()) {
                // The target array is typed MQTTConnectionAlias, so every alias in the list must
                // be that type or toArray throws ArrayStoreException.
                aliasArray = new MQTTConnectionAlias[aliasList.size()];
                aliasList.toArray(aliasArray);
            }
        } else {
            JournalLogger.logDebug(6, 173, null);
        }

        return aliasArray;
    }

    /**
     * Replaces the whole file with exactly the given aliases, each converted by getAsData(false);
     * an empty array writes an empty list, and I/O failures surface as CommonMessagingException.
     */
    synchronized void storeConfiguration(MQTTConnectionAlias[] allAliases) throws CommonMessagingException {
        IData[] configItems = new IData[allAliases.length];
        
        for (int i = 0; i<allAliases.length; i++) {
            configItems[i] = allAliases[i].getAsData(false);
        }
        
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        
        IDataUtil.put(cr, "CommonMessagingConfiguration", configItems);
        cr.destroy();
        
        try {
             // The static directory field was cleared in the constructor; the instance keeps its
             // own copy for writing.
             writeToFile(config);
        } catch (IOException ioe) {
            throw new CommonMessagingException(ioe);
        }
    }
    
    // store only one alias configuration in the config file.
    // modifiedAlias -- new configuration
    // mode  - - ALIAS_CREATE, ALIAS_DELETE,  or  ALIAS_UPDATE
    synchronized void storeSingleAliasConfiguration(ConnectionAlias modifiedAlias, int mode) throws CommonMessagingException {
        // Starts from the alias list CommonMessagingSubsystem returns for the server home
        // directory, not from this instance's loaded data, and rewrites the full file afterwards.
        IData[] configItems = CommonMessagingSubsystem.getAliasesData(Server.getHomeDir());
        IData modifiedAliasIData = modifiedAlias.getAsData(false);
        // Starts from an empty list if the file has no alias list.
        ArrayList<IData> configItemList = new ArrayList<IData>();
        if (configItems != null) {
            configItemList.addAll(Arrays.asList(configItems));
        }
        if (mode == ALIAS_CREATE) {
            // Create appends without checking for an existing record of the same name.
            configItemList.add(modifiedAliasIData);
        } else if (mode == ALIAS_DELETE) {
            // Delete scans from the end and removes only the last record whose aliasName matches;
            // for [A, B, A] deleting A leaves [A, B], and no match leaves the list as it was.
            for (int i = configItemList.size() - 1; i >= 0; i--) {
                IData configData = configItemList.get(i);
                IDataCursor cr = configData.getCursor();
                String aliasName = IDataUtil.getString(cr, "aliasName");
                if (aliasName != null && aliasName.equals(modifiedAlias.getName())) {
                    configItemList.remove(i);
                    cr.destroy();
                    break;
                }
            }
        } else if (mode == ALIAS_UPDATE) {
            // Update replaces only the first record whose aliasName matches; if none matches,
            // nothing is added.
            for (int i = 0; i < configItemList.size(); i++) {
                IData configData = configItemList.get(i);
                IDataCursor cr = configData.getCursor();
                String aliasName = IDataUtil.getString(cr, "aliasName");
                if (aliasName != null && aliasName.equals(modifiedAlias.getName())) {
                    configItemList.set(i, modifiedAliasIData); // replace with
                    // modifiedAlias
                    cr.destroy();
                    break;
                }
            }
        }
        
        configItems = configItemList.toArray(new IData[(configItemList.size())]);
        
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        
        IDataUtil.put(cr, "CommonMessagingConfiguration", configItems);
        cr.destroy();
        
        try {
            writeToFile(config);
        } catch (IOException ioe) {
            throw new CommonMessagingException(ioe);
        }
    }

    //-------------------------------------------------------------------------
    // Private methods

    /**
     * Load the aliases from config file.
     */
    private IData readFromFile() {
        IData configData = null;
        File defaultConfigFile = new File(COMMON_MESSAGING_CONFIG_DIR+COMMON_MESSAGING_CONFIG_FILE);
        // Returns null in three cases: the file is absent (debug log), the decoder returns null,
        // or decoding throws (error logs).
        if (!defaultConfigFile.exists()) {
                JournalLogger.logDebug(3, 173, new String[] { COMMON_MESSAGING_CONFIG_DIR + COMMON_MESSAGING_CONFIG_FILE });
        } else {
            try {
                configData = (IData) _coder.readFromFile(defaultConfigFile);
                if (configData == null) {
                    JournalLogger.logError(5, 173, new String[] { COMMON_MESSAGING_CONFIG_FILE });
                }
            } catch (Exception ex) {
                JournalLogger.logError(4, 173, new String[] { COMMON_MESSAGING_CONFIG_FILE, ex.toString() });
            }
        }

        return configData;
    }
    
    /**
     * Write into config file.
     */
    private void writeToFile(IData configData) throws IOException {
        File outputFile = new File(_configDir, COMMON_MESSAGING_CONFIG_FILE);
        _coder.writeToFile(outputFile, configData);
        
        // update in-memory configuration data
        if (_configData == null) {
            // An existing in-memory copy is kept as it was, so only the first store after an
            // unconfigured start becomes visible through getAliasesData.
            _configData = configData; 
        }
    }
    
    //-------------------------------------------------------------------------
    // Public static methods

    public static void main(String[] args) {
        System.setProperty("wm.qa.offlineMode", "true");
        System.out.println("--- start ---");
        // Reads C:/tmp/config/commonmessaging.cnf, with the platform separator, and prints the
        // array reference.
        ConfigurationIO cio = new ConfigurationIO(new File("C:"+fs+"tmp"));
        IData[] aliasData = cio.getAliasesData();
        System.out.println(aliasData);
        System.out.println("--- end ---");
    }
}
