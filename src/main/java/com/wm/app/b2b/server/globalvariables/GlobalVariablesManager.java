package com.wm.app.b2b.server.globalvariables;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The global variables of a server, kept in config/globalVariables.cnf as a "globalVariables" list
 * of records (key, value, isSecure; a secure value is a password-manager handle). Each read gives
 * a fresh copy of the file's content.
 */
public class GlobalVariablesManager {

    private static final String CONFIG_FILE = "globalVariables.cnf";
    private static final String ARRAY_KEY = "globalVariables";
    private static GlobalVariablesManager instance;

    private final File configFile;

    private GlobalVariablesManager(File configFile) {
        this.configFile = configFile;
    }

    /**
     * The manager of the running server, or the one set up by initializeOffline; null when there
     * is neither.
     */
    public static synchronized GlobalVariablesManager getInstance() {
        if (instance == null && Server.isRunning()) {
            instance = new GlobalVariablesManager(Server.getResources().getConfigFile(CONFIG_FILE));
        }
        return instance;
    }

    /** Sets up a manager on the configuration of a server that isn't running, at rootDir. */
    public static synchronized void initializeOffline(File rootDir) throws IOException {
        File config = new File(new File(rootDir, "config"), CONFIG_FILE);
        if (!rootDir.isDirectory()) {
            throw new IOException("Server root directory not found: " + rootDir.getAbsolutePath());
        }
        instance = new GlobalVariablesManager(config);
    }

    /** The variables as a record whose "globalVariables" holds one record a variable. */
    public IData getGlobalVariables() {
        IData data = null;
        if (configFile.exists()) {
            try (InputStream in = new FileInputStream(configFile)) {
                IDataXMLCoder coder = new IDataXMLCoder();
                data = coder.decode(in);
            } catch (IOException ex) {
                throw new IllegalStateException("Unable to read " + configFile.getAbsolutePath(), ex);
            }
        }
        if (data == null) {
            data = IDataFactory.create();
        }
        IDataCursor cursor = data.getCursor();
        if (IDataUtil.getIDataArray(cursor, ARRAY_KEY) == null) {
            IDataUtil.put(cursor, ARRAY_KEY, new IData[0]);
        }
        cursor.destroy();
        return data;
    }

    public boolean globalVariableExists(String key) {
        IDataCursor cursor = getGlobalVariables().getCursor();
        IData[] vars = IDataUtil.getIDataArray(cursor, ARRAY_KEY);
        cursor.destroy();
        for (IData var : vars) {
            IDataCursor c = var.getCursor();
            String k = IDataUtil.getString(c, "key");
            c.destroy();
            if (k != null && k.equals(key)) {
                return true;
            }
        }
        return false;
    }
}
