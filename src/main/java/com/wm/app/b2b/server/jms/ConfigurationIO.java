package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles the configuration input/output operations.
 *
 *
 * @see ConnectionAlias
 * @see IData
 */
class ConfigurationIO {

    private IData _configData = null;

    /**
     * Platform path separator, used to build the directory strings below; every directory value
     * ends with it so the file name can simply be appended.
     */
    private static final String fs = System.getProperty("file.separator");
    /**
     * Static, so it is shared by every instance; once set by one constructor call, later
     * constructors keep it and ignore their rootDir argument.
     */
    private static String JMS_CONFIG_DIR = null;


    /**
     * File name for the JMS configuration.
     */
    private static final String JMS_CONFIG_FILE = "jms.cnf";

    /**
     * Read once at class load; the "package:" prefix is matched ignoring case, and the package
     * name used below keeps the case it was configured with.
     */
    private static final String CONFIG_LOCATION = Config.getProperty("server", "watt.qa.jms.configLocation").trim();

    /**
     * XML coder for serializing/deserializing the configuration data.
     */
    private static final IDataXMLCoder _coder = new IDataXMLCoder();

    /**
     * Additional runtime actions on the alias.
     */
    public static final int ALIAS_CREATE = 1;
    /**
     * Additional runtime actions on the alias.
     */
    public static final int ALIAS_DELETE = 2;

    /**
     * Additional runtime actions on the alias.
     */
    public static final int ALIAS_UPDATE = 3;

    ConfigurationIO() {
        this(null);
    }

    /**
     * A null rootDir means the server home directory; a package named in
     * watt.qa.jms.configLocation takes precedence over both, but only if its config directory
     * exists.
     */
    ConfigurationIO(File rootDir) {
        // Set JMS_CONFIG_DIR to a package's config directory if a package was specified in the
        // watt.qa.jms.configLocation parameter. Otherwise, set it to the default config directory.

        if ((CONFIG_LOCATION != null) && (CONFIG_LOCATION.regionMatches(true, 0, "package:", 0, "package:".length()))) {
            JournalLogger.logInfo(998, 134, "[JMSQA:1] " + CONFIG_LOCATION);
            String pkgName = CONFIG_LOCATION.substring("package:".length());
            JournalLogger.logInfo(998, 134, "[JMSQA:2] " + pkgName);

            // "package:" with nothing after it leaves pkgName empty and falls through to the
            // default directory.
            if ((pkgName != null) && (pkgName.length() > 0)) {
                 JMS_CONFIG_DIR = Server.getHomeDir() + fs + "packages" + fs + pkgName +  fs + "config" + fs;
                 JournalLogger.logInfo(998, 134, "[JMSQA:3] Using alternate JMS configuration file directory: " + JMS_CONFIG_DIR);

                File testForFile = new File(JMS_CONFIG_DIR);

                if ((testForFile != null) && (testForFile.exists())) {
                    JournalLogger.logInfo(998, 134, "[JMSQA:4] The JMS configuration package directory has been located: " + JMS_CONFIG_DIR);
                } else {
                    JournalLogger.logInfo(998, 134, "[JMSQA:4b] The JMS configuration package directory does not exist: " + JMS_CONFIG_DIR);
                    // Resetting to null sends a missing package directory on to the
                    // default-directory branch below instead of failing.
                    JMS_CONFIG_DIR = null;
                }
            }
        }

        // Also true only the first time: a directory chosen by an earlier instance is reused as
        // is.
        if (JMS_CONFIG_DIR == null) {
            if (rootDir == null) {
                JMS_CONFIG_DIR= Server.getHomeDir() + fs + "config" + fs;
            } else {
                JMS_CONFIG_DIR= rootDir + fs + "config" + fs;
            }
        }

        // Null here means jms.cnf was absent or unreadable; isConfigured() then reports false
        // until a write succeeds.
        _configData = readFromFile();
    }

    /**
     * Determines if configuration data is available.
     *
     * @return True if configuration data was loaded from or written to jms.cnf.
     */
    boolean isConfigured() {
        return _configData != null;
    }

    /**
     * Gets connection alias information from jms.cnf.
     *
     * @return An IData[] that contains configuration information for JMS
     * connection aliases.
     */
    IData[] getAliasesData() {

        IData[] jmsConfig = null;
        if (_configData != null) {
            IDataCursor cursor = _configData.getCursor();
            jmsConfig = IDataUtil.getIDataArray(cursor, "JMSConfiguration");
            cursor.destroy();
        }
        return jmsConfig;
    }

    /**
     * Loads connection alias configuration information from jms.cnf.
     *
     * @return An array of ConnectionAlias configured in jms.cnf.
     */
    ConnectionAlias[] loadJMSConfiguration() {
        ConnectionAlias[] aliasArray = null;
        ArrayList<ConnectionAlias> aliasList = new ArrayList<ConnectionAlias>();
        // Requires _configData to be non-null; callers should check isConfigured() first.
        IDataCursor cr = _configData.getCursor();
        IData[] jmsConfig = IDataUtil.getIDataArray(cr, "JMSConfiguration");

        // Returns null, not an empty array, when no aliases are configured or none could be
        // created.
        if (jmsConfig != null && jmsConfig.length >= 1) {
            // Loop through list of configured aliases
            for (int i = 0; i < jmsConfig.length; i++) {
                ConnectionAlias alias = null;
                try {
                    IDataCursor ic = jmsConfig[i].getCursor();
                    // A missing associationType is passed as -1 and left to createConnectionAlias
                    // to handle.
                    int associationType = IDataUtil.getInt(ic, "associationType", -1);

                    alias = ConnectionAlias.createConnectionAlias(associationType, jmsConfig[i]);
                    aliasList.add(alias);
                } catch (Throwable ex) {
                    JournalLogger.logError(15, 134,
                            new String[]{alias == null ? String.valueOf(i) : alias.getName(), ex.toString()});
                }
            }
            if (!aliasList.isEmpty()) {
                aliasArray = new ConnectionAlias[aliasList.size()];
                aliasList.toArray(aliasArray);
            }
        } else {
            JournalLogger.logDebug(14, 134);
        }
        return aliasArray;
    }

    /**
     * Creates a jms.cnf file that can be read during server startup to
     * recreate the JMS subsystem state.
     *
     * @exception  JMSSubsystemException  A JMS exception has occurred.
     */
    synchronized void storeJMSConfiguration(ConnectionAlias[] allAliases) throws JMSSubsystemException {
        // Get list of aliases and create IData to save
        IData[] configItems = new IData[allAliases.length];
        // A null element in allAliases fails here before anything is written, so the file is left
        // unchanged.
        for (int i = 0; i < allAliases.length; i++) {
            // Get XML config data for one alias
            configItems[i] = allAliases[i].getAsData(false);
        }

        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        IDataUtil.put(cr, "JMSConfiguration", configItems);
        cr.destroy();

        // Save the IData to the file
        try {
            writeToFile(config);
        } catch (IOException ioe) {
            throw new JMSSubsystemException(ioe);
        }
    }

    /**
     * Stores any information about an alias that is to be added, removed, or
     * updated and writes the updated configuration to jms.cnf.
     *
     */
    synchronized void storeSingleAliasConfiguration(ConnectionAlias modifiedAlias, int mode)
    throws JMSSubsystemException {

        // retrieve the list of all aliases
        IData[] configItems = JMSSubsystem.getAliasesData(Server.getHomeDir());

        // store the modified alias data as an idata
        IData modifiedAliasIData = modifiedAlias.getAsData(false);

        // create a new list to modify
        ArrayList<IData> configItemList = new ArrayList<IData>(Arrays.asList(configItems));

        // add the modified alias if it is being newly created
        if (mode == ALIAS_CREATE) {
            // No duplicate check is made; creating an existing name adds a second entry with that
            // name.
            configItemList.add(modifiedAliasIData);
            JournalLogger.logDebugPlus(1, 807, 145, new Object[]{modifiedAlias.getName(), "created"});

        } else if (mode == ALIAS_DELETE) {
            // remove the modified alias if it is being deleted -- finds the alias in the list and removes it
            for (int i = configItemList.size() - 1; i >= 0; i--) {
                // Deletion walks backwards and stops at the first match, so only the last entry
                // with that name is removed; an unknown name changes nothing but the file is still
                // rewritten.
                IData configData = (IData)configItemList.get(i);
                IDataCursor cr = configData.getCursor();
                String aliasName = IDataUtil.getString(cr, "aliasName");

                if (aliasName != null && aliasName.equals(modifiedAlias.getName())) {
                    configItemList.remove(i);
                    JournalLogger.logDebugPlus(1, 807, 145, new Object[]{modifiedAlias.getName(), "removed"});
                    cr.destroy();
                    break;
                }
            }
        } else if (mode == ALIAS_UPDATE) {
            // update the modified alias if it is being updated -- finds the alias in the list and resets it
            for (int i = 0; i < configItemList.size(); i++) {
                // Update replaces only the first matching entry in place, keeping its position in
                // the file.
                IData configData = (IData)configItemList.get(i);
                IDataCursor cr = configData.getCursor();
                String aliasName = IDataUtil.getString(cr, "aliasName");

                if (aliasName != null && aliasName.equals(modifiedAlias.getName())) {
                    configItemList.set(i, modifiedAliasIData);
                    JournalLogger.logDebugPlus(1, 807, 145, new Object[]{modifiedAlias.getName(), "updated"});
                    cr.destroy();
                    break;
                }
            }
        }

        // read back the modified list
        configItems = configItemList.toArray(new IData[configItemList.size()]);

        // write the new list to file
        IData config = IDataFactory.create();
        // The whole list is rewritten, not appended, so the file always mirrors configItemList.
        IDataCursor cr = config.getCursor();
        IDataUtil.put(cr, "JMSConfiguration", configItems);
        cr.destroy();

        try {
            writeToFile(config);
        } catch (IOException ioe) {
            throw new JMSSubsystemException(ioe);
        }
   }

    /**
     * Loads appropriate configuration from file into new IData object.
     *
     * @return  IData  the configuration loaded from the file
     */
    private IData readFromFile() {
        IData configData = null;
        File defaultConfigFile = new File(JMS_CONFIG_DIR + JMS_CONFIG_FILE);
        // A missing file is only a debug message, not an error, since a server may run without JMS
        // aliases.
        if (!defaultConfigFile.exists()) {
            // The file does not exist so return null
            JournalLogger.logDebugPlus(2, 9, 134, (JMS_CONFIG_DIR + JMS_CONFIG_FILE).toString());
        } else {
            try {
                // Read from jms.cnf
                configData = (IData)_coder.readFromFile(defaultConfigFile);
                // A file that decodes to nothing is logged as an error and still yields null.
                if (configData == null) {
                    JournalLogger.logError(12, 134, JMS_CONFIG_FILE);
                }
            } catch (Exception ex) {
                JournalLogger.logError(11, 134, new String[]{JMS_CONFIG_FILE, ex.toString()});
            }
        }
        return configData;
    }

    /**
     * Writes configData to the underlying file.
     *
     * @param  configData An IData that contains the configuration data for the JMS subsystem.
     */
    private void writeToFile(IData configData) throws IOException {
        File outputFile = new File(JMS_CONFIG_DIR, JMS_CONFIG_FILE);
        _coder.writeToFile(outputFile, configData);
        // Keep what was just persisted if no configuration was loaded yet
        if (_configData == null) {
            // Only a first write replaces the cached data; after that _configData keeps the data
            // from the load, so getAliasesData() does not reflect later writes.
            _configData = configData;
        }
    }
}
