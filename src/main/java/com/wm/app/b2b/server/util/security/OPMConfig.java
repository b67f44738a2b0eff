/*
 * Builds a PassManConfig from the properties in a directory, and turns one back into IData.
 * asPassManConfig reads the file through ConfigProps and copies the DataStoreParams and
 * MasterPwParams records into maps. It then resolves both file names against the directory and
 * settles the expiration interval. dump converts the classes and parameter maps of a config back
 * into records.
 */
package com.wm.app.b2b.server.util.security;

import com.talrero.sc.security.passman.impl.PassManConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of an outbound password manager, read from passman.cnf in its config
 * directory (see ConfigProps): its data store, by default the file passman.dat there, and its
 * master password, by default kept in mpw.dat there. On iLive the master password never
 * expires.
 */
public class OPMConfig {

    public static final String CONFIG_FILE = "passman.cnf";
    public static final String DEFAULT_STORE_FILE = "passman.dat";
    public static final String DEFAULT_MPW_FILE = "mpw.dat";

    private final File dir;
    private final boolean iLive;

    public OPMConfig(File dir) {
        this(dir, false);
    }

    public OPMConfig(File dir, boolean iLive) {
        this.dir = dir;
        this.iLive = iLive;
    }

    public PassManConfig asPassManConfig() throws PasswordManagerException {
        File cnf = new File(dir, CONFIG_FILE);
        IData data;
        try {
            // A missing passman.cnf is passed as null, so ConfigProps decides what data stands in;
            // any failure there becomes a PasswordManagerException.
            data = ConfigProps.dataFromPropsFile(cnf.exists() ? cnf : null);
        } catch (Exception e) {
            throw new PasswordManagerException(e);
        }
        IDataCursor c = data.getCursor();
        Map<String, Object> dsParams = toMap(IDataUtil.getIData(c, "DataStoreParams"));
        Map<String, Object> mpwParams = toMap(IDataUtil.getIData(c, "MasterPwParams"));
        String mpwClass = IDataUtil.getString(c, "MasterPasswordClass");
        c.destroy();
        // For example, fileName "sub/x.dat" becomes dir/sub/x.dat, and no fileName gives
        // dir/passman.dat.
        dsParams.put("fileName", inDir(dsParams.get("fileName"), DEFAULT_STORE_FILE));
        mpwParams.put("fileName", inDir(mpwParams.get("fileName"), DEFAULT_MPW_FILE));
        // "0" is forced on iLive and is the default when the file sets none, so a configured
        // interval survives only when iLive is false.
        if (iLive || !mpwParams.containsKey("expirationInterval")) {
            mpwParams.put("expirationInterval", "0");
        }
        PassManConfig config = new PassManConfig();
        // The class entry is taken out of the store parameters, so the map passed on holds only
        // the store's own settings.
        config.setDataStore((String) dsParams.remove("class"), dsParams);
        config.setMasterPassword(mpwClass, mpwParams);
        return config;
    }

    /** Puts the configuration into out: the classes and the parameters of store and master password. */
    public static void dump(PassManConfig config, IData out) {
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, "DataStoreClass", config.getDataStoreClass());
        IDataUtil.put(c, "DataStoreParams", toIData(config.getDataStoreParams()));
        IDataUtil.put(c, "MasterPasswordClass", config.getMasterPasswordClass());
        IDataUtil.put(c, "MasterPwParams", toIData(config.getMasterPasswordParams()));
        c.destroy();
    }

    /**
     * An absolute name is kept as it is; a relative name, or dflt when name is null, is put under
     * dir.
     */
    private String inDir(Object name, String dflt) {
        File f = new File(name == null ? dflt : name.toString());
        return (f.isAbsolute() ? f : new File(dir, f.getPath())).getPath();
    }

    /**
     * A null record gives an empty mutable map, so the caller can still put the resolved file
     * names into it.
     */
    private static Map<String, Object> toMap(IData data) {
        Map<String, Object> m = new HashMap<String, Object>();
        if (data != null) {
            IDataCursor c = data.getCursor();
            while (c.next()) {
                m.put(c.getKey(), c.getValue());
            }
            c.destroy();
        }
        return m;
    }

    /**
     * Keys become strings through String.valueOf, so a null key is stored as "null"; a null map
     * gives an empty IData.
     */
    private static IData toIData(Map<?, ?> map) {
        IData d = IDataFactory.create();
        if (map != null) {
            IDataCursor c = d.getCursor();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                c.insertAfter(String.valueOf(e.getKey()), e.getValue());
            }
            c.destroy();
        }
        return d;
    }
}
