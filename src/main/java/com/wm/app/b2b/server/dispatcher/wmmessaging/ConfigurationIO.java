/*
 * Loads messaging.cnf from a config directory into an IData tree, hands out its alias records and
 * default alias name, and writes changed configurations back. Each constructor sets the static
 * CONFIG_DIR, then readFromFile decodes the XML. For BROKER aliases, cleanupBrokerConfig drops a
 * repeated key and may rewrite the file. The load methods read the cached _configData. The store
 * methods build a new IData, encode it through writeToFile and then swap it into the cache.
 * storeSingleAliasConfiguration starts from a fresh read of the file rather than from the cache.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for performing simple io on the {@code messaging.cnf} file
 */
class ConfigurationIO {

    /**
     * Cached decoded contents of the file. It is null when the file is absent or could not be
     * decoded, which is what isConfigured reports. writeToFile replaces it as a whole rather than
     * editing it in place.
     */
    private IData _configData = null;
    /**
     * Guards reads and swaps of _configData in some methods; the two store methods lock on the
     * instance itself instead.
     */
    private final Object _configDataLock = new Object();
    private static final String fs = System.getProperty("file.separator");
    /**
     * Static, so the most recently constructed instance decides the directory for every instance.
     * It ends in a separator so CONFIG_FILE can be appended, e.g. a home of /opt/is gives
     * /opt/is/config/ and the file /opt/is/config/messaging.cnf.
     */
    private static String CONFIG_DIR;
    private static final String CONFIG_FILE = "messaging.cnf";
    /**
     * Modes for storeSingleAliasConfiguration; any other value leaves the alias list unchanged but
     * the file is still rewritten.
     */
    public static final int ALIAS_CREATE = 1;
    public static final int ALIAS_DELETE = 2;
    public static final int ALIAS_UPDATE = 3;
    /**
     * One coder shared by all instances, used for both decoding and encoding.
     */
    private static final IDataXMLCoder _coder = new IDataXMLCoder();

    /**
     * Roots the directory at the server home and reads the file at once, so a new instance always
     * reflects what is on disk.
     */
    ConfigurationIO() {
        CONFIG_DIR = Server.getHomeDir() + fs + "config" + fs;
        _configData = readFromFile();
    }
    
    /**
     * storeSingleAliasConfiguration calls this with the parent of CONFIG_DIR, which rebuilds the
     * same config path.
     */
    ConfigurationIO(File rootDir) {
        CONFIG_DIR = rootDir + fs + "config" + fs;
        _configData = readFromFile();
    }
    
    boolean isConfigured() {
        return (_configData!=null);
    }

    /**
     * Returns the raw "Configuration" records, or null when unconfigured or when the key is
     * absent.
     */
    IData[] getAliasesData() {
        IData[] config = null;
        if (_configData!=null) {
            synchronized(_configDataLock) {
                IDataCursor cursor = _configData.getCursor();
                config = IDataUtil.getIDataArray(cursor, "Configuration");
                cursor.destroy();
            }
        }
        return config;
    }

    /**
     * Returns null when unconfigured or when no defaultAlias key is stored.
     */
    String loadDefaultAlias() {
        String defaultAlias = null;
        if (_configData!=null) {
            IDataCursor cursor = _configData.getCursor();
            defaultAlias = IDataUtil.getString(cursor, "defaultAlias");
            cursor.destroy();
        }
        return defaultAlias;
    }

    /**
     * Dereferences _configData directly, so callers must first check isConfigured. Records with no
     * type fall back to UM through the second argument of TYPE.value. Returns null rather than an
     * empty array when no record yields an alias.
     */
    ConnectionAlias[] loadMessagingConfiguration() {
        ConnectionAlias[] aliasArray = null;
        List<ConnectionAlias> aliasList = new ArrayList<>();
        IDataCursor cr = _configData.getCursor();
        IData[] config = IDataUtil.getIDataArray(cr, "Configuration");
        if (config != null && config.length >= 1) {
            for (int i = 0; i < config.length; i++) {
                ConnectionAlias alias = null;
                try {
                    IDataCursor ic = config[i].getCursor();
                    ConnectionAlias.TYPE type = ConnectionAlias.TYPE.value(IDataUtil.getString(ic, "type"),ConnectionAlias.TYPE.UM);
                    // Inside a microservices container, DES records are left out without being
                    // logged.
                    boolean skipDesIfMicroService = Server.isMicroservicesContainer() && type.toString().equals(ConnectionAlias.TYPE.DES.toString());
                    if (skipDesIfMicroService == false) {
                        alias = ConnectionAlias.createConnectionAlias(type, config[i]);
                        aliasList.add(alias);
                    }
                } catch (Throwable ex) {
                    // alias is assigned only after creation returns, so a failed record is logged
                    // by its position, e.g. "2" for the third record. The remaining records still
                    // load.
                    JournalLogger.logError(15, 153,
                            new String[]{(alias == null ?
                                    String.valueOf(i) : alias.getName()), ex.toString()});
                }
            }
            if (!aliasList.isEmpty()) {
                aliasArray = new ConnectionAlias[aliasList.size()];
                aliasList.toArray(aliasArray);
            }
        } else {
            JournalLogger.logDebug(14, 153);
        }
        return aliasArray;
    }

    /**
     * Unconfigured gives an empty array, but configured with no UM records gives null. The whole
     * scan runs under _configDataLock.
     */
    UMConnectionAlias[] loadUMMessagingConfiguration() {
        UMConnectionAlias[] aliasArray = null;
        List<UMConnectionAlias> aliasList = new ArrayList<>();
        if (_configData==null) {
            return new UMConnectionAlias[0];
        }
        synchronized(_configDataLock) {
            IDataCursor cr = _configData.getCursor();
            IData[] config = IDataUtil.getIDataArray(cr, "Configuration");
            if (config != null && config.length >= 1) {
                for (int i = 0; i < config.length; i++) {
                    UMConnectionAlias alias = null;
                    try {
                        IDataCursor ic = config[i].getCursor();
                        ConnectionAlias.TYPE type = ConnectionAlias.TYPE.value(IDataUtil.getString(ic, "type"),ConnectionAlias.TYPE.UM);
                        // Records of any other type are skipped here; each UM alias has its SSL
                        // properties set before it is listed.
                        if (type == ConnectionAlias.TYPE.UM) {
                            alias = new UMConnectionAlias(config[i], false);
                            alias.setSSLProperties();
                            aliasList.add(alias);
                        }
                    } catch (Throwable ex) {
                        JournalLogger.logError(15, 153,
                                new String[]{(alias == null ?
                                        String.valueOf(i) : alias.getName()), ex.toString()});
                    }
                }
                if (!aliasList.isEmpty()) {
                    aliasArray = new UMConnectionAlias[aliasList.size()];
                    aliasList.toArray(aliasArray);
                }
            } else {
                JournalLogger.logDebug(14, 153);
            }
        }
        return aliasArray;
    }

    /**
     * Replaces the whole alias list and default alias in one write; allAliases must be non-null.
     */
    synchronized void storeMessagingConfiguration(ConnectionAlias[] allAliases, String defaultAlias)
            throws MessagingSubsystemException {
        IData[] configItems = new IData[allAliases.length];
        for (int i = 0; i < allAliases.length; i++) {
            configItems[i] = allAliases[i].getAsData(false);
        }
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        IDataUtil.put(cr, "Configuration", configItems);
        // The file keeps the default alias name next to the alias list;
        // storeSingleAliasConfiguration keeps the stored defaultAlias.
        IDataUtil.put(cr, "defaultAlias", defaultAlias);
        cr.destroy();
        try {
            writeToFile(config);
        } catch (IOException ioe) {
            // Because writeToFile swaps the cache only after encoding returns, a failed write
            // keeps the previous in-memory contents.
            throw new MessagingSubsystemException(ioe);
        }
    }

    // Creates, deletes or updates a single alias in the stored configuration, depending on the mode.
    synchronized void storeSingleAliasConfiguration(ConnectionAlias modifiedAlias, int mode) throws MessagingSubsystemException {
        IData[] configItems;
        // A fresh instance re-reads the file from disk, so the edit is applied to the stored state
        // rather than this object's cached copy. It is rooted at the current CONFIG_DIR, so the
        // shared directory is kept.
        ConfigurationIO configurationIO = new ConfigurationIO(new File(CONFIG_DIR).getParentFile());
        // Null when the file does not exist, which gives an empty list below.
        configItems = configurationIO.getAliasesData();

        IData modifiedAliasIData = modifiedAlias.getAsData(false);
        // Create the list from the array
        ArrayList<IData> configItemList = configItems == null ? new ArrayList<IData>() : new ArrayList<IData>(Arrays.asList(configItems));
        if (mode == ALIAS_CREATE) {
            // Add the Alias
            configItemList.add(modifiedAliasIData);
            JournalLogger.logDebugPlus(1, 857, 145,
                    new Object[]{modifiedAlias.getName(), "created"});
        } else if (mode == ALIAS_DELETE) {
            // Scanning from the end and stopping at the first match means that, with duplicate
            // names, only the last record is removed. With no match, the list stays as it was.
            for (int i= configItemList.size()-1;i>=0;i--) {
                IData configData = configItemList.get(i);
                IDataCursor cr = configData.getCursor();
                String aliasName = IDataUtil.getString(cr, "aliasName");
                if (aliasName!=null && aliasName.equals(modifiedAlias.getName())) {
                    configItemList.remove(i);
                    JournalLogger.logDebugPlus(1, 857, 145,
                            new Object[]{modifiedAlias.getName(), "removed"});
                    cr.destroy();
                    break;
                }
            }
        } else if (mode == ALIAS_UPDATE) {
            // Update replaces the first record with a matching name in place, keeping order. With
            // no match, nothing is added.
            for (int i= 0;i<configItemList.size();i++) {
                IData configData = configItemList.get(i);
                IDataCursor cr = configData.getCursor();
                String aliasName = IDataUtil.getString(cr, "aliasName");
                if (aliasName!=null && aliasName.equals(modifiedAlias.getName())) {
                    configItemList.set(i, modifiedAliasIData);
                    JournalLogger.logDebugPlus(1, 857, 145,
                            new Object[]{modifiedAlias.getName(), "updated"});
                    cr.destroy();
                    break;
                }
            }

        }
        // The list size follows the mode; e.g. three records with an update of the second stays at
        // three, and a delete gives two.
        configItems = configItemList.toArray(new IData[configItemList.size()]);
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        // "Configuration" is written together with any stored defaultAlias.
        IDataUtil.put(cr, "Configuration", configItems);
        // The default alias comes from the fresh read, not this instance's cache; if none is
        // stored, the key is left out.
        String storedDefaultAlias = configurationIO.loadDefaultAlias();
        if (storedDefaultAlias != null) {
            IDataUtil.put(cr, "defaultAlias", storedDefaultAlias);
        }
        cr.destroy();

        try {
            // Written through this instance, so its own cache takes the new tree even though the
            // edit started from the fresh read.
            writeToFile(config);
        } catch (IOException ioe) {
            throw new MessagingSubsystemException(ioe);
        }
    }

    /**
     * Returns null when the file is missing, which is only logged at debug level, or when decoding
     * fails or yields nothing.
     */
    private IData readFromFile() {
        IData configData = null;
        File defaultConfigFile = new File(CONFIG_DIR + CONFIG_FILE);
        if (!defaultConfigFile.exists()) {
            JournalLogger.logDebugPlus(2, 9, 153,
                    (CONFIG_DIR + CONFIG_FILE).toString());
        } else {
            FileInputStream fio = null;
            try {
                fio = new FileInputStream(defaultConfigFile);
                configData = _coder.decode(fio);
                if (configData == null) {
                    JournalLogger.logError(12, 153, CONFIG_FILE);
                }
            } catch (Exception ex) {
                JournalLogger.logError(11, 153, new String[]{CONFIG_FILE, ex.toString()});
            } finally {
                try {
                    fio.close();
                } catch (Exception x) {
                }
            }
            try {
                // Runs even after a failed decode, since the cleanup ignores null. Any throwable
                // is logged so the constructor still finishes.
                cleanupBrokerConfig(configData);
            } catch (Throwable t) {
                Server.logError(t);
            }
        }

        return configData;
    }

    /**
     * For each BROKER record, removes a second CLIENTPREFIX and a second isClientPrefixShared
     * entry, then rewrites the file.
     */
    private void cleanupBrokerConfig(IData configData) {
        if (configData != null) {  // Avoid NPE
            IDataCursor ic = configData.getCursor();
            IData[] config = IDataUtil.getIDataArray(ic, "Configuration");
            if (config != null) {
                for (int i = 0; i < config.length; i++) {
                    if (config[i] != null) {
                        ic = config[i].getCursor();
                        // Records without a type fall back to UM here, so they are never cleaned.
                        ConnectionAlias.TYPE type = ConnectionAlias.TYPE.value(IDataUtil.getString(ic, "type"),ConnectionAlias.TYPE.UM);
                        if (type != null && type.equals(ConnectionAlias.TYPE.BROKER)) {
                            boolean shouldUpdate = false;


                            // Get the first CLIENTPREFIX
                            boolean hasClientPrefix = ic.first("CLIENTPREFIX");
                            // first finds the earliest CLIENTPREFIX, and next with the same key
                            // finds the following one. With values a and b, b is deleted and a
                            // kept. A third value c would stay until a later load.
                            if (hasClientPrefix) {
                                // this is the first value
                                Object prefix = ic.getValue();
                                // quick check
                                if (prefix != null) {
                                    // move to next element
                                    hasClientPrefix = ic.next("CLIENTPREFIX");
                                    if (hasClientPrefix) {
                                        // this is the second value; drop it as a duplicate
                                        Object prefix2 = ic.getValue();
                                        if (prefix2 != null) {
                                            ic.delete();
                                            JournalLogger.logWarning(998, 153,
                                                    "Cleaning up messaging.cnf file. Duplicate CLIENTPREFIX entries found: "
                                                            + prefix + ", " + prefix2);
                                            shouldUpdate = true;
                                        }
                                    }
                                }
                            }

                            // Get the first isClientPrefixShared entry
                            boolean hasIsClientPrefixShared = ic.first("isClientPrefixShared");
                            if (hasIsClientPrefixShared) {
                                Object shared = ic.getValue();
                                // quick check
                                if (shared != null) {
                                    // move to next element
                                    hasIsClientPrefixShared = ic.next("isClientPrefixShared");
                                    if (hasIsClientPrefixShared) {
                                        // this is the second value; drop it as a duplicate
                                        Object shared2 = ic.getValue();
                                        if (shared2 != null) {
                                            ic.delete();
                                            JournalLogger.logWarning(998, 153,
                                                    "Cleaning up messaging.cnf file. Duplicate isClientPrefixShared entries found: "
                                                            + shared + ", " + shared2);
                                            shouldUpdate = true;
                                        }
                                    }
                                }
                            }

                            // only write the file back if something was removed
                            if (shouldUpdate) {
                                try {
                                    writeToFile(configData);
                                } catch (IOException e) {
                                    Server.logError(e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * FileOutputStream replaces any existing file content.
     */
    private void writeToFile(IData configData) throws IOException {
        File f = new File(CONFIG_DIR, CONFIG_FILE);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            _coder.encode(fos, configData);
            // Update to the latest in-memory data
            if (_configData==null) {
                _configData = configData;
            } else {
                synchronized(_configDataLock) {
                    _configData = configData;
                }
            }
        } finally {
            try { fos.close(); } catch (Exception x) {}
        }
        f = null;
    }

}
