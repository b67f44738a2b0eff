package com.wm.security.keystore;

import com.talrero.sc.xml.DocHelper;
import com.wm.app.b2b.server.Server;
import com.wm.dom.DOMUtil;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The keystore and truststore aliases of the server and of the packages, each alias to its settings
 * (keyStoreLocation, keyStoreType, keyStoreProvider, configuredKeyAliases ...). A server alias has its
 * own file config/security/keystore/&lt;alias lower-cased&gt;_ks_config.xml (truststores _ts_config.xml):
 * an XML-coded Values whose securityConfigParams holds the store as XML (see readAlias), as the dynamic
 * variables processors edit it. A package's aliases are in its config/keystores.cnf: an XML-coded Values
 * with "keyStores" and "trustStores", each alias to its settings. Passwords are in the outbound password
 * store (ISKeyStoresHelper).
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

    private static final String SECURITY_CONFIG_PARAMS = "securityConfigParams";
    /** The settings kept as attributes of the store's element in a server alias file, with their attribute names. */
    private static final String[][] ATTRIBUTES = { { "keyStoreName", "alias" }, { "keyStoreLocation", "location" },
        { "keyStoreType", "type" }, { "keyStoreProvider", "storeProviderName" } };
    /** The settings kept beside securityConfigParams in a server alias file. */
    private static final String[] OUTER_KEYS = { "keyStoreDescription", "isHsm", "keyStoreProviderClass" };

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
            Values old = to.get(alias);
            // an alias that the server or another package holds stays theirs
            if (v != null && (old == null || Objects.equals(pkg, old.getString("package")))) {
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

    /** Reads the server's aliases from their files (again on each call). */
    public synchronized void loadAllStores() {
        loaded = true;
        isStoresLoaded = true;
        keyStores.values().removeIf(v -> v.getString("package") == null);
        trustStores.values().removeIf(v -> v.getString("package") == null);
        File[] files = storeFile("", true).getParentFile().listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().toLowerCase().endsWith("_ks_config.xml")) {
                readAlias(f, keyStores, "keystore");
            } else if (f.getName().toLowerCase().endsWith("_ts_config.xml")) {
                readAlias(f, trustStores, "truststore");
            }
        }
    }

    /** Reads the server's aliases when they have not been read yet. */
    private void ensureLoaded() {
        if (!loaded) {
            loadAllStores();
        }
    }

    /**
     * Reads a server alias file: its securityConfigParams is the XML of the store, an element
     * keystore (truststore) with the attributes alias, location, type, storeProviderName and handle
     * (of its password) and, in a keystore, aliasHandles with a handle (attributes alias and value) of
     * each key alias; beside it keyStoreDescription, isHsm and keyStoreProviderClass.
     */
    private static void readAlias(File f, Map<String, Values> to, String tag) {
        try {
            Values cfg = new XMLCoder().readFromFile(f);
            Element store = DOMUtil.getFirstElementByTagName(DocHelper.parse(
                    cfg.getString(SECURITY_CONFIG_PARAMS).getBytes(StandardCharsets.UTF_8)).getDocumentElement(), tag);
            Values v = new Values();
            for (String[] k : ATTRIBUTES) {
                if (store.getAttribute(k[1]).length() > 0) {
                    v.put(k[0], store.getAttribute(k[1]));
                }
            }
            for (String k : OUTER_KEYS) {
                if (cfg.getString(k) != null) {
                    v.put(k, cfg.getString(k));
                }
            }
            NodeList handles = store.getElementsByTagName("handle");
            IData[] keyAliases = new IData[handles.getLength()];
            for (int i = 0; i < keyAliases.length; i++) {
                keyAliases[i] = new Values(new Object[][] { { "keyAlias", ((Element) handles.item(i)).getAttribute("alias") } });
            }
            v.put("configuredKeyAliases", keyAliases);
            to.put(v.getString("keyStoreName"), v);
        } catch (Exception e) {
            JournalLogger.logError(9998, 26, "Cannot read " + f + ": " + e.getMessage());
        }
    }

    /** The file of a server alias: config/security/keystore/&lt;alias lower-cased&gt;_ks_config.xml (truststores _ts_config.xml). */
    private static File storeFile(String alias, boolean isKeyStore) {
        return Server.getResources().getConfigFile("security/keystore/" + alias.toLowerCase() + (isKeyStore ? "_ks_config.xml" : "_ts_config.xml"));
    }

    public synchronized void loadPackageStores(String pkg) {
        ensureLoaded();
        byPackage.put(pkg, load(new File(Server.getResources().getPackageConfigDir(pkg), CONFIG_FILE), pkg));
    }

    public synchronized void unLoadPackageStores(String pkg) {
        List<String> aliases = byPackage.remove(pkg);
        if (aliases != null) {
            for (String a : aliases) {
                keyStores.computeIfPresent(a, (k, v) -> pkg.equals(v.getString("package")) ? null : v);
                trustStores.computeIfPresent(a, (k, v) -> pkg.equals(v.getString("package")) ? null : v);
            }
        }
    }

    public synchronized String[] listKeyStoreNames() throws ServerException {
        ensureLoaded();
        return keyStores.keySet().toArray(new String[0]);
    }

    public synchronized String[] listTrustStoreNames() throws ServerException {
        ensureLoaded();
        return trustStores.keySet().toArray(new String[0]);
    }

    /** The settings of a keystore alias; an unknown alias is a ServerException. */
    public synchronized IData getKeyStoreAsIData(String alias) throws ServerException {
        ensureLoaded();
        IData d = alias == null ? null : keyStores.get(alias);
        if (d == null) {
            throw new ServerException("Unknown keystore alias " + alias);
        }
        return d;
    }

    public synchronized IData getTrustStoreAsIData(String alias) throws ServerException {
        ensureLoaded();
        IData d = alias == null ? null : trustStores.get(alias);
        if (d == null) {
            throw new ServerException("Unknown truststore alias " + alias);
        }
        return d;
    }

    public synchronized IData[] listTrustStoresAsIDataList() {
        ensureLoaded();
        return trustStores.values().toArray(new IData[0]);
    }

    /** The keystores (of the package, all with null) with their private key aliases ("keyAliases"). */
    public IData[] listKeyStoreNamesAndAllConfiguredPrivateKeyAliases(String pkg, String type, boolean includeServer) {
        List<IData> out = new ArrayList<IData>();
        ensureLoaded();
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
        ensureLoaded();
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
        ensureLoaded();
        Values v = alias == null ? null : stores.get(alias);
        if (v == null || v.getString("package") != null) {
            throw new ServerException("The alias " + alias + " does not exist or belongs to a package");
        }
        stores.remove(alias);
        save(alias, stores);
    }

    private void create(IData in, Map<String, Values> to, boolean isKeyStore) throws ServerException {
        ensureLoaded();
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
                "keyStoreProviderClass", "keyStoreLocation", "isHsm" }) {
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
        if (isKeyStore) {
            // the key aliases with a new password (stored under the keystore's handle and the key alias) and those kept
            Values keys = src.getIData("keyAliasesAndKeyPasswords") == null ? new Values() : Values.use(src.getIData("keyAliasesAndKeyPasswords"));
            String[] names = keys.getStringArray("keyAliases");
            String[] passwords = keys.getStringArray("keyPasswords");
            String[] kept = keys.getStringArray("unchangedKeyAliases");
            List<IData> configured = new ArrayList<IData>();
            for (int i = 0; names != null && i < names.length; i++) {
                if (passwords != null && passwords[i] != null) {
                    try {
                        com.wm.app.b2b.server.OutboundPasswordManager.storePassword(ISKeyStoresHelper.keystoreHandle(alias) + "." + names[i],
                                new com.wm.util.security.WmSecureString(passwords[i].toCharArray()));
                    } catch (Exception e) {
                        throw new ServerException(e);
                    }
                }
                configured.add(new Values(new Object[][] { { "keyAlias", names[i] } }));
            }
            for (String name : kept == null ? new String[0] : kept) {
                configured.add(new Values(new Object[][] { { "keyAlias", name } }));
            }
            v.put("configuredKeyAliases", configured.toArray(new IData[0]));
        }
        v.put("keyStoreName", alias);
        to.put(alias, v);
        save(alias, to);
    }

    /** Writes a server alias of the stores to its own file (in the form that readAlias reads), or removes the file of one they no longer hold. */
    private void save(String alias, Map<String, Values> stores) throws ServerException {
        boolean isKeyStore = stores == keyStores;
        File f = storeFile(alias, isKeyStore);
        try {
            if (!stores.containsKey(alias)) {
                java.nio.file.Files.deleteIfExists(f.toPath());
                return;
            }
            Values v = stores.get(alias);
            Document doc = DocHelper.parse(("<" + SECURITY_CONFIG_PARAMS + "/>").getBytes(StandardCharsets.UTF_8));
            Element store = DOMUtil.appendNewChild(doc.getDocumentElement(), isKeyStore ? "keystore" : "truststore", null, null);
            for (String[] k : ATTRIBUTES) {
                if (v.getString(k[0]) != null) {
                    store.setAttribute(k[1], v.getString(k[0]));
                }
            }
            store.setAttribute("handle", isKeyStore ? ISKeyStoresHelper.keystoreHandle(alias) : ISKeyStoresHelper.truststoreHandle(alias));
            if (isKeyStore) {
                Element handles = DOMUtil.appendNewChild(store, "aliasHandles", null, null);
                for (IData key : v.getIDataArray("configuredKeyAliases")) {
                    String name = Values.use(key).getString("keyAlias");
                    DOMUtil.appendNewChild(handles, "handle", new String[][] { { "alias", name },
                        { "value", ISKeyStoresHelper.keystoreHandle(alias) + "." + name } }, null);
                }
            }
            Values cfg = new Values();
            cfg.put(SECURITY_CONFIG_PARAMS, DOMUtil.docToString(doc));
            for (String k : OUTER_KEYS) {
                if (v.getString(k) != null) {
                    cfg.put(k, v.getString(k));
                }
            }
            f.getParentFile().mkdirs();
            new XMLCoder().writeToFile(f, cfg);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }
}
