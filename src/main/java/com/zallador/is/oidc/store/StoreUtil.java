/*
 * Reads and writes provider configs as pretty-printed JSON files, one per provider, named
 * "<provider name>.json" in a single config directory. The directory is fixed once, when the class
 * loads: the server's OpenID directory, or the working directory when server resources are
 * unavailable, created if absent. loadProviders fills a map from every .json file there; the other
 * methods write, read, delete, or back up one file by provider name.
 */
package com.zallador.is.oidc.store;

import com.zallador.is.oidc.IdProvider;
import com.zallador.is.oidc.IdProviderException;
import com.zallador.is.oidc.IdProviderHelper;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.JSONCoder;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class StoreUtil {

    public static File CONFIG_DIR;
    private static final String JSON_EXT = ".json";

    static {
        // Without server resources, such as outside a running server, configs fall back to the
        // user.dir directory, or "." if that is unset.
        if (Server.getResources() == null) {
            CONFIG_DIR = new File(System.getProperty("user.dir", "."));
        } else {
            CONFIG_DIR = Server.getResources().getOpenIdDir();
        }
        if (!CONFIG_DIR.exists()) {
            CONFIG_DIR.mkdirs();
        }
    }

    private StoreUtil() {

    }


    public static void write(String name, IData data) throws IOException {

        // createNewFile is a no-op when the file already exists; the coder then overwrites its
        // content.
        File f = new File(getConfigFilename(name));
        f.createNewFile();

        Coder coder = getCoder();
        coder.writeToFile(f, Values.use(data));
    }

    /**
     * A missing file or an empty decode yields an empty IData rather than null; any decoding error
     * is rethrown wrapped in an IOException.
     */
    public static IData read(String name) throws IOException {

        File file = new File(getConfigFilename(name));
        IData data = null;
        if (file.exists()) {
            Coder coder = getCoder();
            try {
                Values vals = coder.readFromFile(file);
                data = (vals == null) ? IDataFactory.create() : vals.getIData();
            } catch (Throwable e) {
                throw new IOException(e);
            }
        } else {
            data = IDataFactory.create();
        }
        return data;
    }

    public static void deleteFile(String name) {
        File file = new File(getConfigFilename(name));
        if (file.exists()) {
            file.delete();
        }
    }

    public static boolean configExists(String name) {
        File file = new File(getConfigFilename(name));
        return file.exists();
    }

    public static void renameConfigBackup(String name) {
        File file = new File(getConfigFilename(name));
        // Deleting any old backup first leaves the ".bak" name free for the rename.
        File backup = removeBackup(name);
        if (!file.renameTo(backup)) {
        }
    }

    /**
     * Returns the backup File whether or not one existed, so callers can use it as a rename
     * target.
     */
    public static File removeBackup(String name) {
        // the backup lives next to the config file, not in its place
        File backup = new File(getConfigFilename(name) + ".bak");
        if (backup.exists()) {
            backup.delete();
        }
        return backup;
    }


    /**
     * Returns true only if every file loaded; a failing file is logged and skipped while the
     * others still load.
     */
    public static boolean loadProviders(Map<String, IdProvider> map) throws IOException {
        // clear the map before reloading
        map.clear();

        File[] configs = CONFIG_DIR.listFiles(file -> file.getName().endsWith(JSON_EXT));
        boolean status = true;
        for (File f : configs) {
            String fileName = f.getName();
            // Strips the extension to get the name passed to read, e.g. "myidp.json" becomes
            // "myidp".
            int idx = fileName.indexOf(JSON_EXT);
            fileName = fileName.substring(0, idx);
            
            IData data = null;
            try {
                data = StoreUtil.read(fileName);
                IdProvider provider = new IdProvider();
                provider.setIData(data);
                provider.validatePrivateKeyJwtSettings();
                provider.setConfigFileName(f.getAbsolutePath());
                String providerName = provider.getName();
                // Providers are keyed by the name inside the file, so two files declaring the same
                // name clash, and the second one is rejected with a message naming both files.
                if (map.containsKey(providerName)) {
                    String otherFileName = map.get(providerName).getConfigFileName();
                    String msg = IdProviderHelper.formatMessage("ISS.0019.7053", providerName, otherFileName, f.getAbsolutePath());
                    throw new IdProviderException(msg);
                }
                map.put(providerName, provider);
            } catch (IOException | ServerException e) {
                status = false;
                JournalLogger.logError(55, 12, new Object[] {fileName, e.getLocalizedMessage()});
                AuditLogManager.errorLog(e);
            }
        }

        return status;
    }


    public static String getConfigFilename(String idProviderName) {
        // E.g. provider "myidp" maps to CONFIG_DIR/myidp.json, using the platform separator.
        return CONFIG_DIR + File.separator + idProviderName + JSON_EXT;
    }

    private static Coder getCoder() {
        // A new coder is created on every call, with pretty printing turned on so the written
        // files stay readable.
        JSONCoder coder = new JSONCoder();
        coder.setPrettyPrint(true);
        return coder;
    }
}
