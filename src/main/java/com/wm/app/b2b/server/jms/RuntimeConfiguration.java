package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.jca.transactions.ResourceResolver;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The JMS connection aliases of the server, loaded from jms.cnf, and the default alias.
 */
public class RuntimeConfiguration {

    public static final String DEFAULT_ALIAS_NAME = "DEFAULT_IS_JMS_CONNECTION";

    private final Map<String, ConnectionAlias> _aliases = new TreeMap<String, ConnectionAlias>();
    private final ConfigurationIO _configurationIO;
    private String _defaultAlias = DEFAULT_ALIAS_NAME;

    RuntimeConfiguration(File rootDir) {
        _configurationIO = new ConfigurationIO(rootDir);
        ConnectionAlias[] aliases = _configurationIO.isConfigured() ? _configurationIO.loadJMSConfiguration() : null;
        if (aliases != null) {
            for (ConnectionAlias alias : aliases) {
                _aliases.put(alias.getName(), alias);
                registerRecoverySource(alias);
            }
        }
    }

    /** Starts the connections of the enabled aliases; a failure is logged and the others go on. */
    void startup() {
        for (ConnectionAlias alias : getConnectionAliases()) {
            start(alias);
        }
    }

    void shutdown() {
        for (ConnectionAlias alias : getConnectionAliases()) {
            alias.shutdown();
        }
    }

    public synchronized ConnectionAlias[] getConnectionAliases() {
        return _aliases.values().toArray(new ConnectionAlias[_aliases.size()]);
    }

    public synchronized String[] getConnectionAliasList() {
        return _aliases.keySet().toArray(new String[_aliases.size()]);
    }

    public synchronized boolean doesConnectionAliasExist(String aliasName) {
        return aliasName != null && _aliases.containsKey(aliasName);
    }

    public synchronized ConnectionAlias getConnectionAliasOrNull(String aliasName) {
        return aliasName == null ? null : _aliases.get(aliasName);
    }

    public ConnectionAlias getConnectionAlias(String aliasName) throws JMSSubsystemException {
        ConnectionAlias alias = getConnectionAliasOrNull(aliasName);
        if (alias == null) {
            throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
        }
        return alias;
    }

    public String getDefaultConnectionAliasName() {
        return _defaultAlias;
    }

    public ConnectionAlias getDefaultConnectionAlias() throws JMSSubsystemException {
        return getConnectionAlias(_defaultAlias);
    }

    /** Adds an alias made from its settings and saves it to jms.cnf. */
    public synchronized ConnectionAlias createConnectionAlias(int associationType, IData data) throws Exception {
        IDataCursor c = data.getCursor();
        String name = IDataUtil.getString(c, "aliasName");
        c.destroy();
        if (name != null && _aliases.containsKey(name)) {
            throw new JMSSubsystemException(JMSBundle.CONNECTION_ALIAS_ALREADY_EXISTS, name);
        }
        ConnectionAlias alias = ConnectionAlias.createConnectionAlias(associationType, data);
        _configurationIO.storeSingleAliasConfiguration(alias, ConfigurationIO.ALIAS_CREATE);
        _aliases.put(alias.getName(), alias);
        registerRecoverySource(alias);
        start(alias);
        return alias;
    }

    /**
     * Changes the settings of an alias and saves them to jms.cnf; an enabled alias is changed
     * stopped: its connection stops and starts again with the new settings.
     */
    public synchronized void updateConnectionAlias(String aliasName, IData data) throws Exception {
        ConnectionAlias alias = getConnectionAlias(aliasName);
        alias.stopConnection();
        alias.setFromData(data);
        _configurationIO.storeSingleAliasConfiguration(alias, ConfigurationIO.ALIAS_UPDATE);
        start(alias);
    }

    /** Removes an alias, its connection stopped, and saves jms.cnf without it. */
    public synchronized void deleteConnectionAlias(String aliasName) throws Exception {
        ConnectionAlias alias = getConnectionAlias(aliasName);
        alias.setEnabled(false);
        alias.stopConnection();
        alias.destroy();
        _aliases.remove(aliasName);
        _configurationIO.storeSingleAliasConfiguration(alias, ConfigurationIO.ALIAS_DELETE);
    }

    /** Starts the connection of an enabled alias; a failure is logged, as at the start. */
    private static void start(ConnectionAlias alias) {
        if (alias.isEnabled()) {
            try {
                alias.startConnection();
            } catch (Exception e) {
                JournalLogger.logError(17, 134, alias.getName(), e.toString());
            }
        }
    }

    /**
     * XA recovery gets the XA resource of an XA alias (transaction type 2), under the alias name
     * its transactions enlist by, from a new XA session of the alias.
     */
    private static void registerRecoverySource(final ConnectionAlias alias) {
        if (alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_XA) {
            ResourceResolver.registerSource(alias.getName(), () -> alias.createTransactedSession("XA recovery")._xarAry.get(0));
        }
    }

    /**
     * Creates the default alias when there is none: a native alias to the messaging server that
     * the server was set up with, disabled until it is configured.
     */
    public synchronized void createDefaultConnectionAliasIfNone() throws JMSSubsystemException {
        if (_aliases.containsKey(_defaultAlias)) {
            return;
        }
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "aliasName", _defaultAlias);
        IDataUtil.put(c, "description", "Default JMS connection alias");
        IDataUtil.put(c, "enabled", "false");
        c.destroy();
        try {
            createConnectionAlias(ConnectionAlias.ASSOCIATION_TYPE_WM, data);
        } catch (JMSSubsystemException e) {
            throw e;
        } catch (Exception e) {
            throw new JMSSubsystemException(e);
        }
    }

    /** The aliases as aliasDataList, each marked defaultAlias or not. */
    public IData getAsData() {
        ConnectionAlias[] aliases = getConnectionAliases();
        Arrays.sort(aliases);
        IData[] list = new IData[aliases.length];
        for (int i = 0; i < aliases.length; i++) {
            list[i] = aliases[i].getAsData(true);
            IDataCursor ac = list[i].getCursor();
            IDataUtil.put(ac, "defaultAlias", aliases[i].getName().equals(_defaultAlias));
            ac.destroy();
        }
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "aliasDataList", list);
        c.destroy();
        return data;
    }
}
