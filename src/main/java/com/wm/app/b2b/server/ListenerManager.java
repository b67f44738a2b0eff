package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The listeners and listener factories of one package, and the package's listeners.cnf:
 * an XML-coded Values with "listeners" (key to the listener's properties, which name their
 * factory under "factoryKey") and "access" (key to the port's service access settings).
 * Saved listeners whose factory is not registered yet are kept and created once it is.
 */
public class ListenerManager {

    private static final int FAC = 70;

    private final String name;
    private File configFile;
    private boolean loaded = false;
    private final Map<String, ServerListenerIf> listeners = new LinkedHashMap<String, ServerListenerIf>();
    private final Map<String, ListenerFactory> factories = Collections.synchronizedMap(new LinkedHashMap<String, ListenerFactory>());
    private final Map<String, Values> pending = new LinkedHashMap<String, Values>();
    private final Map<String, Values> access = new LinkedHashMap<String, Values>();

    public ListenerManager(String pkgName) {
        this.name = pkgName;
    }

    public String getName() {
        return name;
    }

    /** The outbound password store handle under which a listener's password is kept. */
    public static String keyToHandle(String listenerKey) {
        return OutboundPasswordManager.ADMIN_HANDLE_PREFIX + ".listener." + listenerKey;
    }

    public void setConfigLocation(File f) {
        configFile = f;
    }

    public File getConfigLocation() {
        return configFile;
    }

    // ------------------------------------------------------------------ listeners.cnf

    /** Reads listeners.cnf once; later calls do nothing. */
    public synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (configFile == null || !configFile.exists() || configFile.length() == 0) {
            return;
        }
        Values cfg;
        try {
            InputStream is = new FileInputStream(configFile);
            try {
                cfg = new XMLCoder().decode(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            JournalLogger.logError(9998, FAC, "Cannot read " + configFile + ": " + e.getMessage());
            return;
        }
        Values ls = cfg.getValues("listeners");
        if (ls != null) {
            for (Enumeration<String> e = ls.keys(); e.hasMoreElements();) {
                String key = e.nextElement();
                Object o = ls.get(key);
                if (o instanceof Values) {
                    pending.put(key, (Values) o);
                }
            }
        }
        Values acc = cfg.getValues("access");
        if (acc != null) {
            for (Enumeration<String> e = acc.keys(); e.hasMoreElements();) {
                String key = e.nextElement();
                Object o = acc.get(key);
                if (o instanceof Values) {
                    access.put(key, (Values) o);
                    cacheSvcAccessForListener((Values) o);
                }
            }
        }
        createPending();
    }

    /** Creates the saved listeners whose factory is now registered (in any package). */
    synchronized void createPending() {
        for (String key : new ArrayList<String>(pending.keySet())) {
            Values props = pending.get(key);
            ListenerFactory fac = ListenerAdmin.getFactory(props.getString("factoryKey"));
            if (fac == null) {
                continue;
            }
            try {
                ServerListenerIf l = fac.createListener(props);
                listeners.put(l.getKey(), l);
                pending.remove(key);
            } catch (Exception ex) {
                JournalLogger.logError(9998, FAC, "Cannot create listener " + key + ": " + ex.getMessage());
            }
        }
    }

    private Values toConfig(Map<String, Values> listenerProps) {
        Values ls = new Values();
        for (Map.Entry<String, Values> e : listenerProps.entrySet()) {
            ls.put(e.getKey(), e.getValue());
        }
        Values acc = new Values();
        for (Map.Entry<String, Values> e : access.entrySet()) {
            acc.put(e.getKey(), e.getValue());
        }
        Values cfg = new Values();
        cfg.put("listeners", ls);
        cfg.put("access", acc);
        return cfg;
    }

    private Map<String, Values> currentProps() {
        Map<String, Values> props = new LinkedHashMap<String, Values>(pending);
        for (ServerListenerIf l : listeners.values()) {
            Values p = l.getProperties();
            if (p != null) {
                props.put(l.getKey(), p);
            }
        }
        return props;
    }

    private void write(Values cfg) throws IOException {
        if (configFile == null) {
            throw new IOException("No listeners.cnf location for package " + name);
        }
        File dir = configFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream os = new FileOutputStream(configFile);
        try {
            new XMLCoder(true).encode(os, cfg);
        } finally {
            os.close();
        }
    }

    /** Writes every listener of the package; false when the file cannot be written. */
    public synchronized boolean save() {
        try {
            write(toConfig(currentProps()));
            return true;
        } catch (IOException e) {
            JournalLogger.logError(9998, FAC, "Cannot write " + configFile + ": " + e.getMessage());
            return false;
        }
    }

    /** Writes this listener's entry, keeping the other entries as they are in the file. */
    public synchronized boolean save(ServerListenerIf listener) {
        Map<String, Values> props = new LinkedHashMap<String, Values>();
        try {
            if (configFile != null && configFile.exists() && configFile.length() > 0) {
                InputStream is = new FileInputStream(configFile);
                Values old;
                try {
                    old = new XMLCoder().decode(is);
                } finally {
                    is.close();
                }
                Values ls = old.getValues("listeners");
                if (ls != null) {
                    for (Enumeration<String> e = ls.keys(); e.hasMoreElements();) {
                        String key = e.nextElement();
                        if (ls.get(key) instanceof Values) {
                            props.put(key, ls.getValues(key));
                        }
                    }
                }
            }
            props.put(listener.getKey(), listener.getProperties());
            write(toConfig(props));
            return true;
        } catch (Exception e) {
            JournalLogger.logError(9998, FAC, "Cannot write " + configFile + ": " + e.getMessage());
            return false;
        }
    }

    // ------------------------------------------------------------------ port access

    /** The service access settings of a port (a new, empty one for a port without settings). */
    public synchronized Values getPortAccess(String key) {
        Values v = access.get(key);
        if (v == null) {
            v = PortManager.getPort(key);
        }
        if (v == null) {
            v = new Values();
            v.put("key", key);
        }
        return v;
    }

    /** Stores a port's access settings (under their "key") and writes listeners.cnf. */
    public synchronized void saveSvcAccess(Values portAccess) throws IOException {
        String key = portAccess.getString("key");
        if (key == null) {
            throw new IOException("Port access settings without a key");
        }
        access.put(key, portAccess);
        write(toConfig(currentProps()));
    }

    /** Makes a port's access settings the ones that PortManager checks. */
    public void cacheSvcAccessForListener(Values portAccess) {
        String key = portAccess == null ? null : portAccess.getString("key");
        if (key != null) {
            PortManager.ports.put(key, portAccess);
        }
    }

    // ------------------------------------------------------------------ factories

    public void registerFactory(ListenerFactory fac) {
        synchronized (this) {
            factories.put(fac.getKey(), fac);
        }
        if (ListenerAdmin.Managers != null) {
            for (ListenerManager mgr : ListenerAdmin.Managers.values()) {
                mgr.createPending();
            }
        }
    }

    public synchronized void unregisterFactory(String key) {
        factories.remove(key);
    }

    public ListenerFactory getFactory(String key) {
        return key == null ? null : factories.get(key);
    }

    public synchronized ListenerFactory[] listFactories() {
        return factories.values().toArray(new ListenerFactory[0]);
    }

    // ------------------------------------------------------------------ listeners

    public synchronized void registerListener(ServerListenerIf listener) {
        listeners.put(listener.getKey(), listener);
        pending.remove(listener.getKey());
        save();
    }

    /**
     * Adds a listener that the server itself provides, records it in listeners.cnf (with access
     * settings that allow every service when it has none yet) and starts it.
     */
    public void bootstrapListener(ServerListenerIf listener) {
        synchronized (this) {
            listeners.put(listener.getKey(), listener);
            // a new port's access settings are written with the listeners; else the listeners are written here
            if (!PortManager.addPort(listener.getKey(), null, false)) {
                save();
            }
        }
        start(listener);
    }

    public void unregisterListener(String key) {
        ServerListenerIf l;
        synchronized (this) {
            l = listeners.remove(key);
            pending.remove(key);
            access.remove(key);
        }
        if (l != null) {
            stop(l);
        }
        PortManager.removeListener(key);
        save();
    }

    public synchronized ServerListenerIf getListener(String key) {
        return key == null ? null : listeners.get(key);
    }

    public synchronized ServerListenerIf[] listListeners() {
        return listeners.values().toArray(new ServerListenerIf[0]);
    }

    private synchronized List<ServerListenerIf> snapshot() {
        return new ArrayList<ServerListenerIf>(listeners.values());
    }

    private void start(ServerListenerIf l) {
        if (!l.isEnabled() || l.isListening()) {
            return;
        }
        try {
            l.startListening();
            JournalLogger.logInfo(9999, FAC, "Listener " + l.getKey() + " (" + name + ") started");
        } catch (Exception e) {
            JournalLogger.logError(9998, FAC, "Cannot start listener " + l.getKey() + ": " + e.getMessage());
        }
    }

    private void stop(ServerListenerIf l) {
        try {
            if (l.isListening()) {
                l.stopListening();
            }
            l.finish();
        } catch (Exception e) {
            JournalLogger.logError(9998, FAC, "Cannot stop listener " + l.getKey() + ": " + e.getMessage());
        }
    }

    /** Starts the enabled listeners that are not listening. */
    public void startListeners() {
        for (ServerListenerIf l : snapshot()) {
            start(l);
        }
    }

    public void stopListeners() {
        for (ServerListenerIf l : snapshot()) {
            stop(l);
        }
    }

    public void preShutdown() {
        for (ServerListenerIf l : snapshot()) {
            l.preShutdown();
        }
    }

    /**
     * Cancels the system tasks that refresh the OAuth tokens of the package's e-mail listeners
     * (the task id is the listener's "oauthTaskID" property); called when the package goes.
     */
    public void removeSystemTaskForEmailOAuth() {
        for (ServerListenerIf l : snapshot()) {
            Values p = l.getProperties();
            String task = p == null ? null : p.getString("oauthTaskID");
            if (task != null && l.getProtocol() != null && l.getProtocol().toLowerCase().startsWith("email")) {
                try {
                    com.wm.app.b2b.server.scheduler.ScheduleManager.cancelTask(task);
                } catch (Exception e) {
                    JournalLogger.logError(9998, FAC, "Cannot cancel task " + task + ": " + e.getMessage());
                }
            }
        }
    }
}
