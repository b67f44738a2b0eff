/*
 * Holds per-logger audit configurations in memory, keyed by logger name, loaded from the defaults
 * file in the server config directory and written back there. init replaces the map with what the
 * file holds; addLogger and updateLogger add or replace entries; the getDefault methods read
 * destination settings from them; save writes the whole map back in the map's order. Every read or
 * change of the map happens in a method or block synchronized on the instance.
 */
package com.wm.app.b2b.server.audit.config;

import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the defaults of the server's audit loggers (whether each is enabled, its level and its
 * default database and file destinations) in auditing.cnf of the config directory, a document
 * with one entry a logger.
 */
public class ISAuditConfigurator {

    /**
     * The shared instance, created on the first call of instance().
     */
    private static ISAuditConfigurator instance;

    /**
     * A LinkedHashMap keeps the order of the file's keys and of later additions, and save writes
     * them in that order.
     */
    private final Map<String, AuditLoggerConfigExt> loggers = new LinkedHashMap<>();

    public static synchronized ISAuditConfigurator instance() {
        if (instance == null) {
            instance = new ISAuditConfigurator();
        }
        return instance;
    }

    static File defaultsFile() {
        return new File(Server.getConfDir(), AuditConfigConstants.AUDIT_CFG_DEFAULTS_FILE);
    }

    /**
     * Reads auditing.cnf; a missing or empty file leaves no defaults.
     */
    public synchronized void init() throws IOException {
        // Clearing first makes init a full reload: loggers no longer in the file are dropped, and
        // a missing or empty file leaves the map empty.
        loggers.clear();
        File f = defaultsFile();
        if (!f.exists() || f.length() == 0) {
            return;
        }
        Values v;
        try {
            v = new XMLCoder().readFromFile(f);
        } catch (InvalidDatatypeException e) {
            // Coder format errors surface as IOException, so callers handle one exception type for
            // both reading and format problems.
            throw new IOException(e.getMessage(), e);
        }
        for (Enumeration<String> e = v.keys(); e.hasMoreElements(); ) {
            String name = e.nextElement();
            Object o = v.get(name);
            // Only values that are IData documents become loggers; any other top-level value is
            // skipped silently.
            if (o instanceof IData) {
                loggers.put(name, new AuditLoggerConfigExt(name, (IData) o));
            }
        }
    }

    public synchronized AuditLoggerConfigExt getLogger(String loggerName) {
        return loggers.get(loggerName);
    }

    public synchronized void addLogger(AuditLoggerConfigExt logger) {
        // A logger whose name is already present replaces the earlier one and keeps its place in
        // the map's order.
        loggers.put(logger.getLoggerName(), logger);
    }

    public synchronized void addLogger(List<AuditLoggerConfigExt> list) {
        for (AuditLoggerConfigExt l : list) {
            addLogger(l);
        }
    }

    /**
     * Behaves exactly like addLogger, so a logger with a new name is added too.
     */
    public void updateLogger(AuditLoggerConfigExt logger) {
        addLogger(logger);
    }

    public String getDefaultDBName(String loggerName) {
        AuditLoggerConfigExt l = getLogger(loggerName);
        // null when no logger of that name is known; the other three getters behave the same way.
        return l == null ? null : l.getDBDestinationName();
    }

    public String getDefaultDBUri(String loggerName) {
        AuditLoggerConfigExt l = getLogger(loggerName);
        return l == null ? null : l.getDBDestinationUri();
    }

    public String getDefaultFSName(String loggerName) {
        AuditLoggerConfigExt l = getLogger(loggerName);
        return l == null ? null : l.getFSDestinationName();
    }

    public String getDefaultFSUri(String loggerName) {
        AuditLoggerConfigExt l = getLogger(loggerName);
        return l == null ? null : l.getFSDestinationUri();
    }

    /**
     * Makes dir the default file destination of every logger and saves the defaults.
     */
    public void updateFSDestinationDefault(String dir) throws IOException {
        // Every entry gets the new directory under the lock, then save takes the lock again and
        // writes the file at once.
        synchronized (this) {
            for (AuditLoggerConfigExt l : loggers.values()) {
                l.setFSDestinationUri(dir);
            }
        }
        save();
    }

    public void save() throws IOException {
        save(defaultsFile());
    }

    public synchronized void save(File file) throws IOException {
        Values v = new Values();
        for (Map.Entry<String, AuditLoggerConfigExt> e : loggers.entrySet()) {
            // Each logger is stored under its map key in its data form.
            v.put(e.getKey(), e.getValue().getAsData());
        }
        try {
            new XMLCoder(true).writeToFile(file, v);
        } catch (InvalidDatatypeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
