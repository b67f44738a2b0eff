package com.wm.security.keystore;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The keystore and truststore aliases of the server (each in its own file
 * config/security/keystore/&lt;alias lower-cased&gt;_ks_config.xml, truststores _ts_config.xml) and of
 * the packages (each package's config/keystores.cnf): an XML-coded Values with "keyStores" and
 * "trustStores", each alias to its settings (keyStoreLocation, keyStoreType, keyStoreProvider).
 * Passwords are in the outbound password store (ISKeyStoresHelper).
 */
public class ISKeyStoreManager {

    public static final String CONFIG_FILE = "keystores.cnf";

    /** A certificate with its alias and, for one about to expire, the days it has left. */
    public static class CertificateDetail {
        private final X509Certificate certificate;
        private final String alias;
        private final int daysToExpire;

        public CertificateDetail(X509Certificate certificate, String alias) {
            this(certificate, alias, 0);
        }

        public CertificateDetail(X509Certificate certificate, String alias, int daysToExpire) {
            this.certificate = certificate;
            this.alias = alias;
            this.daysToExpire = daysToExpire;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }

        public String getAlias() {
            return alias;
        }

        public int getDaysToExpire() {
            return daysToExpire;
        }
    }

    private static final ISKeyStoreManager instance = new ISKeyStoreManager();

    private final Map<String, Values> keyStores = new LinkedHashMap<String, Values>();
    private final Map<String, Values> trustStores = new LinkedHashMap<String, Values>();
    private final Map<String, List<String>> byPackage = new LinkedHashMap<String, List<String>>();
    private boolean loaded = false;
    /** Whether the server's aliases have been read (loadAllStores). */
    public volatile boolean isStoresLoaded = false;

    private ISKeyStoreManager() {
    }

    public static ISKeyStoreManager getInstance() {
        return instance;
    }

    private List<String> load(File cnf, String pkg) {
        List<String> added = new ArrayList<String>();
        if (!cnf.exists()) {
            return added;
        }
        try {
            InputStream is = new FileInputStream(cnf);
            Values cfg;
            try {
                cfg = new XMLCoder().decode(is);
            } finally {
                is.close();
            }
            added.addAll(put(cfg.getValues("keyStores"), keyStores, pkg));
            added.addAll(put(cfg.getValues("trustStores"), trustStores, pkg));
        } catch (Exception e) {
            JournalLogger.logError(9998, 26, "Cannot read " + cnf + ": " + e.getMessage());
        }
        return added;
    }

    private static List<String> put(Values from, Map<String, Values> to, String pkg) {
        List<String> added = new ArrayList<String>();
        if (from == null) {
            return added;
        }
        for (Enumeration<String> e = from.keys(); e.hasMoreElements();) {
            String alias = e.nextElement();
            Values v = from.getValues(alias);
            if (v != null) {
                v.put("keyStoreName", alias);
                if (pkg != null) {
                    v.put("package", pkg);
                }
                to.put(alias, v);
                added.add(alias);
            }
        }
        return added;
    }

    private volatile IKeystoreProxy keystoreProxy;

    /** Sets the server side that keeps the keystore passwords; the server registers it at start. */
    public void registerKeystoreProxy(IKeystoreProxy proxy) throws ServerException {
        if (proxy == null) {
            throw new ServerException("No keystore proxy given");
        }
        keystoreProxy = proxy;
    }

    /** Reads the server's aliases (once). */
    public synchronized void loadAllStores() {
        if (!loaded) {
            loaded = true;
            isStoresLoaded = true;
            File[] files = storeFile("", true).getParentFile().listFiles((d, n) -> n.toLowerCase().endsWith("_ks_config.xml")
                    || n.toLowerCase().endsWith("_ts_config.xml"));
            for (File f : files == null ? new File[0] : files) {
                load(f, null);
            }
        }
    }

    /** The file of a server alias: config/security/keystore/&lt;alias lower-cased&gt;_ks_config.xml (truststores _ts_config.xml). */
    private static File storeFile(String alias, boolean isKeyStore) {
        return Server.getResources().getConfigFile("security/keystore/" + alias.toLowerCase() + (isKeyStore ? "_ks_config.xml" : "_ts_config.xml"));
    }

    public synchronized void loadPackageStores(String pkg) {
        loadAllStores();
        byPackage.put(pkg, load(new File(Server.getResources().getPackageConfigDir(pkg), CONFIG_FILE), pkg));
    }

    public synchronized void unLoadPackageStores(String pkg) {
        List<String> aliases = byPackage.remove(pkg);
        if (aliases != null) {
            for (String a : aliases) {
                keyStores.remove(a);
                trustStores.remove(a);
            }
        }
    }

    public synchronized String[] listKeyStoreNames() throws ServerException {
        loadAllStores();
        return keyStores.keySet().toArray(new String[0]);
    }

    public synchronized String[] listTrustStoreNames() throws ServerException {
        loadAllStores();
        return trustStores.keySet().toArray(new String[0]);
    }

    /** The settings of a keystore alias; an unknown alias is a ServerException. */
    public synchronized IData getKeyStoreAsIData(String alias) throws ServerException {
        loadAllStores();
        IData d = alias == null ? null : keyStores.get(alias);
        if (d == null) {
            throw new ServerException("Unknown keystore alias " + alias);
        }
        return d;
    }

    public synchronized IData getTrustStoreAsIData(String alias) throws ServerException {
        loadAllStores();
        IData d = alias == null ? null : trustStores.get(alias);
        if (d == null) {
            throw new ServerException("Unknown truststore alias " + alias);
        }
        return d;
    }

    public synchronized IData[] listTrustStoresAsIDataList() {
        loadAllStores();
        return trustStores.values().toArray(new IData[0]);
    }

    /** The keystores (of the package, all with null) with their private key aliases ("keyAliases"). */
    public IData[] listKeyStoreNamesAndAllConfiguredPrivateKeyAliases(String pkg, String type, boolean includeServer) {
        List<IData> out = new ArrayList<IData>();
        loadAllStores();
        for (String name : keyStores.keySet().toArray(new String[0])) {
            Values v = keyStores.get(name);
            String p = v.getString("package");
            if ((pkg == null || pkg.equals(p)) && (includeServer || p != null)
                    && (type == null || type.equalsIgnoreCase(v.getString("keyStoreType")))) {
                Values r = new Values();
                r.put("keyStoreName", name);
                r.put("keyAliases", listKeyAliases(name));
                out.add(r);
            }
        }
        return out.toArray(new IData[0]);
    }

    /** The private key aliases of a keystore alias; empty when it cannot be opened. */
    public String[] listKeyAliases(String alias) {
        List<String> out = new ArrayList<String>();
        try {
            KeyStore ks = ISKeyStoreAccessorUtil.getKeyStore(alias);
            for (String a : Collections.list(ks.aliases())) {
                if (ks.isKeyEntry(a)) {
                    out.add(a);
                }
            }
        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9999, 26, "Keystore " + alias + ": " + e.getMessage());
        }
        return out.toArray(new String[0]);
    }

    /** A certificate of a truststore alias, or null. */
    public Certificate getCertifcate(String trustStoreAlias, String certAlias) throws ServerException {
        KeyStore ts = ISKeyStoreAccessorUtil.getTrustStore(trustStoreAlias);
        try {
            return ts.getCertificate(certAlias);
        } catch (java.security.KeyStoreException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Adds a keystore alias (keyStoreName with its settings, keyStorePassword going to the outbound
     * password store) to the server's aliases and saves its file; a keystore alias of the server of that
     * name is replaced (a second deploy).
     */
    public synchronized void createKeyStore(IData in) throws ServerException {
        create(in, keyStores, true);
    }

    /** As createKeyStore, for a truststore alias. */
    public synchronized void createTrustStore(IData in) throws ServerException {
        create(in, trustStores, false);
    }

    /** Changes the settings (and password, when given) of an existing keystore alias of the server. */
    public synchronized void editKeyStore(IData in) throws ServerException {
        edit(in, keyStores, true);
    }

    /** As editKeyStore, for a truststore alias. */
    public synchronized void editTrustStore(IData in) throws ServerException {
        edit(in, trustStores, false);
    }

    /** Removes a keystore alias of the server and its file. */
    public synchronized void deleteKeyStore(String alias) throws ServerException {
        delete(alias, keyStores);
    }

    /** Removes a truststore alias of the server and its file. */
    public synchronized void deleteTrustStore(String alias) throws ServerException {
        delete(alias, trustStores);
    }

    private void edit(IData in, Map<String, Values> stores, boolean isKeyStore) throws ServerException {
        loadAllStores();
        Values src = Values.use(in);
        String alias = src.getString("keyStoreName");
        Values v = alias == null ? null : stores.get(alias.trim());
        if (v == null || v.getString("package") != null) {
            throw new ServerException("The alias " + alias + " does not exist or belongs to a package");
        }
        alias = alias.trim();
        stores.remove(alias);
        try {
            create(in, stores, isKeyStore);
        } catch (ServerException e) {
            stores.put(alias, v);
            throw e;
        }
    }

    private void delete(String alias, Map<String, Values> stores) throws ServerException {
        loadAllStores();
        Values v = alias == null ? null : stores.get(alias);
        if (v == null || v.getString("package") != null) {
            throw new ServerException("The alias " + alias + " does not exist or belongs to a package");
        }
        stores.remove(alias);
        save(alias, stores);
    }

    private void create(IData in, Map<String, Values> to, boolean isKeyStore) throws ServerException {
        loadAllStores();
        Values v = new Values();
        Values src = Values.use(in);
        String alias = src.getString("keyStoreName");
        if (alias == null || alias.trim().length() == 0) {
            throw new ServerException("The alias name (keyStoreName) is missing");
        }
        alias = alias.trim();
        Values old = to.get(alias);
        if (old != null ? old.getString("package") != null : keyStores.containsKey(alias) || trustStores.containsKey(alias)) {
            throw new ServerException("The alias " + alias + " already exists");
        }
        for (String k : new String[] { "keyStoreDescription", "keyStoreType", "keyStoreProvider",
                "keyStoreProviderClass", "keyStoreLocation" }) {
            if (src.getString(k) != null) {
                v.put(k, src.getString(k));
            }
        }
        String pw = src.getString("keyStorePassword");
        if (pw != null) {
            String handle = isKeyStore ? ISKeyStoresHelper.keystoreHandle(alias) : ISKeyStoresHelper.truststoreHandle(alias);
            try {
                com.wm.app.b2b.server.OutboundPasswordManager.storePassword(handle,
                        new com.wm.util.security.WmSecureString(pw.toCharArray()));
            } catch (Exception e) {
                throw new ServerException(e);
            }
        }
        v.put("keyStoreName", alias);
        to.put(alias, v);
        save(alias, to);
    }

    /** Writes a server alias of the stores to its own file, or removes the file of one they no longer hold. */
    private void save(String alias, Map<String, Values> stores) throws ServerException {
        File f = storeFile(alias, stores == keyStores);
        try {
            if (!stores.containsKey(alias)) {
                java.nio.file.Files.deleteIfExists(f.toPath());
                return;
            }
            Values cfg = new Values();
            cfg.put(stores == keyStores ? "keyStores" : "trustStores", serverOnly(Collections.singletonMap(alias, stores.get(alias))));
            f.getParentFile().mkdirs();
            try (java.io.OutputStream os = new java.io.FileOutputStream(f)) {
                new XMLCoder().encode(os, cfg);
            }
        } catch (java.io.IOException e) {
            throw new ServerException(e);
        }
    }

    private static Values serverOnly(Map<String, Values> stores) {
        Values out = new Values();
        for (Map.Entry<String, Values> e : stores.entrySet()) {
            if (e.getValue().getString("package") == null) {
                Values copy = new Values();
                for (Enumeration<String> k = e.getValue().keys(); k.hasMoreElements();) {
                    String key = k.nextElement();
                    if (!"keyStoreName".equals(key)) {
                        copy.put(key, e.getValue().get(key));
                    }
                }
                out.put(e.getKey(), copy);
            }
        }
        return out;
    }
}
