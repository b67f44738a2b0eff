package com.wm.app.b2b.server.globalvariables;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        return indexOf(variables(), key) >= 0;
    }

    /**
     * Adds the variable, or (with replace) changes the one of its key; a secure value goes to the
     * password manager under the handle "gvhandle." + key, which the file keeps as its value.
     * Answers false when the key is taken (adding) or unknown (changing).
     */
    public synchronized boolean saveGlobalVariable(String key, String value, boolean isSecure, boolean replace)
            throws IOException, PasswordManagerException {
        List<IData> vars = variables();
        int at = indexOf(vars, key);
        if ((at >= 0) != replace) {
            return false;
        }
        String stored = value;
        if (isSecure) {
            stored = "gvhandle." + key;
            OutboundPasswordManager.storePassword(stored, new WmSecureString(value == null ? "" : value));
        }
        IData var = IDataFactory.create(new Object[][] {{"key", key}, {"value", stored}, {"isSecure", isSecure}});
        if (at >= 0) {
            vars.set(at, var);
        } else {
            vars.add(var);
        }
        write(vars);
        return true;
    }

    /** Removes the variable (and the secure value of a secure one); false when there is none of the key. */
    public synchronized boolean removeGlobalVariable(String key) throws IOException, PasswordManagerException {
        List<IData> vars = variables();
        int at = indexOf(vars, key);
        if (at < 0) {
            return false;
        }
        IDataCursor c = vars.remove(at).getCursor();
        if (IDataUtil.getBoolean(c, "isSecure")) {
            OutboundPasswordManager.removePassword(IDataUtil.getString(c, "value"));
        }
        c.destroy();
        write(vars);
        return true;
    }

    private List<IData> variables() {
        IDataCursor cursor = getGlobalVariables().getCursor();
        List<IData> vars = new ArrayList<IData>(Arrays.asList(IDataUtil.getIDataArray(cursor, ARRAY_KEY)));
        cursor.destroy();
        return vars;
    }

    private static int indexOf(List<IData> vars, String key) {
        for (int i = 0; i < vars.size(); i++) {
            IDataCursor c = vars.get(i).getCursor();
            String k = IDataUtil.getString(c, "key");
            c.destroy();
            if (k != null && k.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private void write(List<IData> vars) throws IOException {
        configFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(configFile)) {
            new IDataXMLCoder().encode(out, IDataFactory.create(new Object[][] {{ARRAY_KEY, vars.toArray(new IData[0])}}));
        }
    }
}
