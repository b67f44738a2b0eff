package com.wm.app.b2b.server.wss.rm;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.util.ValidationException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * The server's WS-ReliableMessaging settings, kept in config/reliableMessaging.cnf of the server
 * (or of a folder given for offline use). Without the file the default settings apply.
 */
public class ReliableMessagingConfigManager
{
    public static final String CONFIG_FILE = "reliableMessaging.cnf";

    private static ReliableMessagingConfigManager instance;

    private final File configFile;
    private Values values;

    private ReliableMessagingConfigManager(File configFile) throws IOException, ValidationException
    {
        this.configFile = configFile;
        load();
    }

    /** The manager of the running server; its settings are read on first use. */
    public static synchronized ReliableMessagingConfigManager getInstance()
    {
        if (instance == null) {
            try {
                instance = new ReliableMessagingConfigManager(new File(Server.getConfDir(), CONFIG_FILE));
            } catch (Exception e) {
                Server.logError(e);
                try {
                    instance = new ReliableMessagingConfigManager(null);
                } catch (Exception never) {
                    throw new IllegalStateException(never);
                }
            }
        }
        return instance;
    }

    /** Makes the manager read the settings kept under rootDir, for a server that is not running. */
    public static synchronized void initializeOffline(File rootDir) throws IOException, ValidationException
    {
        instance = new ReliableMessagingConfigManager(new File(new File(rootDir, "config"), CONFIG_FILE));
    }

    private void load() throws IOException, ValidationException
    {
        values = null;
        if (configFile == null || !configFile.isFile()) return;
        try {
            values = new XMLCoder().readFromFile(configFile);
        } catch (com.wm.util.coder.InvalidDatatypeException e) {
            throw new ValidationException("Invalid reliable messaging settings in " + configFile + ": " + e.getMessage());
        }
    }

    /** Whether no settings of the server's own were saved. */
    public synchronized boolean isDefaultConfiguration()
    {
        return values == null;
    }

    public synchronized ReliableMessagingConfiguration getReliableMessagingConfiguration()
    {
        return new ReliableMessagingConfiguration(values == null ? new Values() : values.copy());
    }

    public synchronized IData getReliableMessagingConfigurationAsIData()
    {
        return values == null ? new Values() : values.copy();
    }

    /** Saves new settings. */
    public synchronized void setReliableMessagingConfiguration(IData settings) throws IOException
    {
        Values v = Values.use(settings);
        if (configFile != null) {
            try {
                new XMLCoder(true).writeToFile(configFile, v);
            } catch (com.wm.util.coder.InvalidDatatypeException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        values = v;
    }

    /** Drops the saved settings: the default settings apply again. */
    public synchronized void deleteReliableMessagingConfiguration() throws IOException
    {
        if (configFile != null) {
            java.nio.file.Files.deleteIfExists(configFile.toPath());
        }
        values = null;
    }
}
