package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.BrokerDetector;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.UMDetector;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 *
 * This class is responsible for holding all active connection aliases and the
 * default connection aliases.
 *
 * It works inconjunction with the ConfigurationIO class to store and destroy
 * its data to disk.
 *
 */
public class RuntimeConfiguration {

    private HashMap<String, ConnectionAlias> _connectionAliases =
            new HashMap<String, ConnectionAlias>();

    private Object _readLock = new Object();

    private ConfigurationIO _config = new ConfigurationIO();

    private ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();

    private ScheduledFuture _monitorHandle;

    private boolean _started = false;

    private static final int MONITOR_MODE = 0;
    private static final int RETRY_MODE = 1;
    private static final int CANCEL_MODE = 9;

    /**
     * The retry period if the connection(s) failed to start via polling
     */
    private static final String RETRY_PERIOD_PROPERTY = "watt.server.messaging.connection.retryPeriod";
    private static final int RETRY_PERIOD_DEFAULT = 20;
    private static final int RETRY_PERIOD =
            Config.getPositiveIntProperty(RETRY_PERIOD_DEFAULT, RETRY_PERIOD_PROPERTY);

    /**
     * The period between checking the status of each connection.
     */
    private static final String MONITOR_PERIOD_PROPERTY =
            "watt.server.messaging.connection.monitorPeriod";
    private static final int MONITOR_PERIOD_DEFAULT = 45;
    private static final int MONITOR_PERIOD =
            Config.getPositiveIntProperty(MONITOR_PERIOD_DEFAULT, MONITOR_PERIOD_PROPERTY);

    /**
     * String constant indicating that this connection alias is the default Messaging connection
     */
    public static final String IS_MESSAGING_CONNECTION = "IS_UM_CONNECTION";

    /**
     * String constant indicating that this connection alias is the default Broker connection
     */
    public static final String IS_BROKER_CONNECTION = "IS_BROKER_CONNECTION";

    /**
     * String constant indicating that this connection alias is the default Local connection
     */
    public static final String IS_LOCAL_CONNECTION = "IS_LOCAL_CONNECTION";

    /**
     * String constant indicating that this connection alias is the default Digital Event
     * Services connection
     */
    public static final String IS_DES_CONNECTION = "IS_DES_CONNECTION";

    /**
     * String constant indicating the type of security event
     */
    private static final String secEventType = "CONFIGURATION";

    /**
     * String constant indicating that the event was successful
     */
    private static final String SUCCESS = "SUCCESS";

    /**
     * The default alias name.
     */
    private String _defaultAlias = null;

    /**
     * Boolean to indicate if there is a Broker connection alias configured.
     */
    private boolean _isBrokerConfigured = false;

    /**
     * Constructor for class. Loads the stored aliases or creates the preloaded ones.
     *
     * @param brokerMigrated
     *            indicates if there was a Broker migration
     */
    public RuntimeConfiguration(boolean brokerMigrated) {

        if (_config.isConfigured()) {

            // Aliases are added through addToCache, not createConnectionAlias, so loading them
            // neither writes the configuration back to disk nor writes audit records.
            ConnectionAlias[] aliases = _config.loadMessagingConfiguration();
            _defaultAlias = _config.loadDefaultAlias();

            boolean brokerAliasExists = false;
            if (aliases != null) {
                for (int i = 0; i < aliases.length; i++) {

                    try {
                        // addToCache throws on a duplicate name; the catch below logs it and skips
                        // that entry, so the first alias with a given name wins.
                        addToCache(aliases[i]);

                        if (aliases[i].getType().equals(ConnectionAlias.TYPE.BROKER)) {
                            brokerAliasExists = true;
                        } else {
                            // quiesce all messaging(UM and DES) aliases
                            if (QuiesceModeManager.getInstance().isQuiesceMode()) {
                                // This runs after addToCache, so the flag is set on the cached
                                // instance. In quiesce mode UM and DES aliases stay disabled, and
                                // Broker aliases are left as loaded.
                                aliases[i].setEnabled(false);
                            }
                        }

                    } catch (Exception ex) {
                        // log that it happened and move on
                        JournalLogger.logError(3, 153, ex);
                    }

                }

                // if broker was configured before then _defaultAlias should be Broker
                // connection alias
                if (Configurator.isBrokerConfigured() && !brokerAliasExists) {
                    // This covers a configuration that Broker settings were added to but that has
                    // no Broker alias yet. The default is switched to Broker before the alias
                    // reference is created, which also stores the new default.
                    _defaultAlias = IS_BROKER_CONNECTION;
                    createDefaultBrokerConnectionAliasReference("true");
                }

                // startup is reached only when aliases is non-null. Aliases created in the
                // preloaded branch are started through createConnectionAlias instead.
                startup();

            }

        } else {

            JournalLogger.logDebug(10, 153);

            createPreloadedConnectionAliases(brokerMigrated);

        }

        // if container is a microservices container, don't add DES connection.
        if (!Server.isMicroservicesContainer()) {
            // This runs after the stored configuration is loaded, and the containsKey check in the
            // helper keeps an already stored DES alias from being created twice.
            createDefaultERConnectionAlias();
        }

        // always create Local connection data model
        createDefaultLocalConnectionAlias();

    }// end constructor

    //// start create, update, delete methods /////

    /**
     * Creates a new messaging connection and attempts to start the connections.
     *
     * @param type
     *            the connection alias type (broker, dapp, um, etc)
     * @param data
     *            the specs for the new connection alias (keep in mind that they could be bogus)
     * @param updateDispatchCnf
     *            update dispatch.cnf if necessary
     * @exception Exception
     *                Most likely a MessagingSubsystemException
     */
    private void createConnectionAlias(ConnectionAlias.TYPE type, IData data, boolean updateDispatchCnf)
            throws Exception {
        ConnectionAlias newAlias;

        // Validation will be done by the ConnectionAlias factories, so
        // we have to catch any exceptions they may raise.
        newAlias = ConnectionAlias.createConnectionAlias(type, data);

        // audit log about creation of connection alias
        if (AuditLogManager.isSecurityLogEnabled()) {
            // The audit record is written as soon as the alias object is built, before the
            // duplicate-Broker and duplicate-name checks below, so it is written even when the
            // alias is then rejected.
            AuditLogManager.securityLog(secEventType, "355", SUCCESS, new Object[] { newAlias.getName() });
        }
        synchronized (_connectionAliases) {

            if (newAlias.getType().equals(ConnectionAlias.TYPE.BROKER)) {
                // At most one Broker alias may exist. The flag is set before caching, and
                // deleteConnectionAlias clears it.
                if (_isBrokerConfigured) {
                    throw new MessagingSubsystemException(MessagingBundle.BROKER_ALIAS_EXISTS);
                }
                _isBrokerConfigured = true;

                // set Broker connection
                try {
                    // only update dispatch.cnf if requested
                    if (updateDispatchCnf) {
                        // Errors from writing dispatch.cnf are swallowed, so the alias is still
                        // created and persisted even if the Broker settings could not be saved.
                        Configurator.setBrokerSettings(data);
                    }
                } catch (Exception ex) {
                    // ignored
                }

            }
            addToCache(newAlias);

            // persist the new version
            if (QuiesceModeManager.getInstance().isQuiesceMode()) {
                _config.storeSingleAliasConfiguration(newAlias, 1);
            } else {
                _config.storeMessagingConfiguration(getSortedConnectionAliases(), _defaultAlias);
            }

            // now handle the connection itself by starting it or at least
            // starting the monitor that will keep trying
            startup();

            // new alias may be associated with existing triggers, so a
            // reregistration may be necessary
            TriggerManager tm = TriggerManager.getDefault();
            // TriggerManager may not exist yet, for example while the constructor is still
            // creating the default aliases.
            if (tm != null) {
                tm.reregisterAssociatedTriggers(newAlias);
            }
        }
    }

    /**
     * Creates a new messaging connection and attempts to start the connections.
     *
     * @param type
     *            the connection alias type (broker, dapp, um, des, etc)
     * @param data
     *            the specs for the new connection alias (keep in mind that they could be bogus)
     * @exception Exception
     *                Most likely a MessagingSubsystemException
     */
    public void createConnectionAlias(ConnectionAlias.TYPE type, IData data) throws Exception {
        createConnectionAlias(type, data, true);
    }

    /**
     * Creates a new broker connection and attempts to start the connections. Note that this
     * method does NOT change the dispatch.cnf broker settings
     *
     * @param data
     *            the specs for the new connection alias (keep in mind that they could be bogus)
     * @exception Exception
     *                Most likely a MessagingSubsystemException
     */
    public void createBrokerConnectionAliasReference(IData data) throws Exception {
        createConnectionAlias(ConnectionAlias.TYPE.BROKER, data, false);
    }

    /**
     * Creates a new DAPP connection and attempts to start the connections.
     *
     * @param data
     *            the specs for the new connection alias (keep in mind that they could be bogus)
     * @exception Exception
     *                Most likely a MessagingSubsystemException
     */
    public void createDAppConnectionAliasReference(IData data) throws Exception {
        createConnectionAlias(ConnectionAlias.TYPE.DAPP, data, false);
    }

    /**
     * Generates and returns a universal ID string for use with connection and trigger names
     *
     * @return universal ID string
     */
    private String getUniqueID() {
        UUID uuid = UUID.randomUUID();
        String uuidStr = "IS" + uuid.toString().replace("-", "_");
        return uuidStr;
    }

    /**
     * Returns the name of the default connection alias.
     *
     * @return name of the default connection alias, or null if none is set
     */
    public String getDefaultConnectionAliasName() {
        return _defaultAlias;
    }

    /**
     * Creates the system generated connection aliases and sets the default alias depending on
     * which messaging providers are configured.
     *
     * @param brokerMigrated
     *            indicates if there was a Broker migration
     */
    private void createPreloadedConnectionAliases(boolean brokerMigrated) {
        UMDetector umDetector = UMDetector.getInstance();
        boolean umEnabled = umDetector.isUMConfigured();

        BrokerDetector brokerDetector = BrokerDetector.getInstance();
        boolean brokerEnabled = brokerDetector.isBrokerConfigured();

        if (brokerMigrated) {
            _defaultAlias = IS_BROKER_CONNECTION;
            // After a Broker migration the Broker alias reference is created enabled and becomes
            // the default, while the UM alias is created disabled.
            createDefaultBrokerConnectionAliasReference("true");
            createDefaultUMConnectionAliases("false");
        } else if (brokerEnabled && umEnabled) {
            // If both providers are detected, UM becomes the default and both aliases are enabled.
            _defaultAlias = IS_MESSAGING_CONNECTION;
            createDefaultBrokerConnectionAliases("true");
            createDefaultUMConnectionAliases("true");
        } else if (brokerEnabled && !umEnabled) {
            _defaultAlias = IS_BROKER_CONNECTION;
            createDefaultBrokerConnectionAliases("true");
            createDefaultUMConnectionAliases("false");
        } else if (!brokerEnabled && umEnabled) {
            _defaultAlias = IS_MESSAGING_CONNECTION;
            createDefaultUMConnectionAliases("true");
        } else {
            // If no provider is detected, the default is still the UM alias name, and that alias
            // is created disabled.
            _defaultAlias = IS_MESSAGING_CONNECTION;
            createDefaultUMConnectionAliases("false");
        }

    }

    private void createDefaultBrokerConnectionAliasReference(String enabled) {
        try {
            IData input = IDataFactory.create();
            IDataCursor ic = input.getCursor();

            IDataUtil.put(ic, "aliasName", IS_BROKER_CONNECTION);
            IDataUtil.put(ic, "description", "system generated Broker connection alias");
            IDataUtil.put(ic, "enabled", enabled);
            IDataUtil.put(ic, "systemGenerated", true);
            // The cursor is released before the data is passed on. The values stay in input.
            ic.destroy();
            createBrokerConnectionAliasReference(input);

        } catch (Exception ex) {
            // log the error
            Server.logError(ex);
        }

    }

    /**
     * Helper method for creating default local connection alias
     */
    private void createDefaultLocalConnectionAlias() {

        // The name is checked first so an alias already loaded from disk is not replaced. Without
        // this check, addToCache would throw and the error would be logged on every startup.
        if (_connectionAliases.containsKey(IS_LOCAL_CONNECTION)) {
            return;
        }

        try {
            IData input = IDataFactory.create();
            IDataCursor ic = input.getCursor();

            IDataUtil.put(ic, "aliasName", IS_LOCAL_CONNECTION);
            IDataUtil.put(ic, "description", "system generated local connection alias");
            IDataUtil.put(ic, "enabled", true);
            IDataUtil.put(ic, "systemGenerated", true);

            ic.destroy();
            // false is passed so dispatch.cnf is never touched for the local alias.
            createConnectionAlias(ConnectionAlias.TYPE.LOCAL, input, false);

        } catch (Exception ex) {
            // log the error
            Server.logError(ex);
        }

    }

    /**
     * Helper method for creating default Digital Event Services connection alias
     */
    private void createDefaultERConnectionAlias() {

        if (_connectionAliases.containsKey(IS_DES_CONNECTION)) {
            return;
        }

        try {

            IData input = IDataFactory.create();
            IDataCursor ic = input.getCursor();

            IDataUtil.put(ic, "aliasName", IS_DES_CONNECTION);
            IDataUtil.put(ic, "description", "system generated Digital Event Services connection alias");
            IDataUtil.put(ic, "enabled", true);
            IDataUtil.put(ic, "systemGenerated", true);

            ic.destroy();
            createConnectionAlias(ConnectionAlias.TYPE.DES, input, false);

        } catch (Exception ex) {
            // log the error
            Server.logError(ex);
        }

    }

    /**
     * Helper method for creating default broker connection aliases
     *
     * @param enabled
     *            "true" or "false", indicating if the connection is enabled or disabled
     */
    private void createDefaultBrokerConnectionAliases(String enabled) {

        BrokerDetector brokerDetector = BrokerDetector.getInstance();
        String brokerHost = brokerDetector.getBrokerHost();
        String brokerName = brokerDetector.getBrokerName();

        // fall back to defaults if the detector has no values
        if (brokerName == null) {
            brokerName = "Broker #1";
        }
        if (brokerHost == null) {
            brokerHost = "localhost:6849";
        }

        try {

            IData input = IDataFactory.create();
            IDataCursor ic = input.getCursor();
            IDataUtil.put(ic, "aliasName", IS_BROKER_CONNECTION);
            IDataUtil.put(ic, "description", "system generated Broker connection alias");
            IDataUtil.put(ic, "brokerName", brokerName);
            IDataUtil.put(ic, "brokerHost", brokerHost);
            IDataUtil.put(ic, "clientID", "test");
            IDataUtil.put(ic, "clientGroupName", "IntegrationServer");
            IDataUtil.put(ic, "BROKERCONFIGURATION", enabled);
            IDataUtil.put(ic, "enabled", enabled);
            IDataUtil.put(ic, "clientAuth", "none");
            IDataUtil.put(ic, "useCSQ", true);
            IDataUtil.put(ic, "csqSize", -1);
            IDataUtil.put(ic, "systemGenerated", true);
            IDataUtil.put(ic, "csqDrainInOrder", true);

            ic.destroy();
            // This overload passes true, so dispatch.cnf Broker settings are updated from this
            // data, unlike createDefaultBrokerConnectionAliasReference.
            createConnectionAlias(ConnectionAlias.TYPE.BROKER, input);
        } catch (Exception ex) {
            // log the error
            Server.logError(ex);
        }

    }

    /**
     * Helper method for creating default UM connection aliases
     *
     * @param enabled
     *            "true" or "false", indicating if the connection is enabled or disabled
     */
    private void createDefaultUMConnectionAliases(String enabled) {
        UMDetector umDetector = UMDetector.getInstance();

        try {
            IData input = IDataFactory.create();
            IDataCursor ic = input.getCursor();

            IDataUtil.put(ic, "aliasName", IS_MESSAGING_CONNECTION);
            IDataUtil.put(ic, "description", "system generated Universal Messaging connection alias");
            IDataUtil.put(ic, "clientID", "test");
            IDataUtil.put(ic, "useCSQ", true);
            IDataUtil.put(ic, "csqSize", -1);
            IDataUtil.put(ic, "enabled", enabled);
            IDataUtil.put(ic, "systemGenerated", true);
            IDataUtil.put(ic, "csqDrainInOrder", true);
            // The realm URL comes from the detector as is; this code does not check it for null.
            IDataUtil.put(ic, "um_rname", umDetector.getRealmURL());
            IDataUtil.put(ic, "clientAuthType", ClientAuthType.NONE.toString());
            ic.destroy();

            createConnectionAlias(ConnectionAlias.TYPE.UM, input);

        } catch (Exception ex) {
            // log the error
            Server.logError(ex);
        }

    }

    /**
     * Changes the default connection alias. Calling this method with an empty aliasName
     * string or "[LOCAL]" will set the default to NONE (null).
     *
     * Note: this method does not nullify the default for triggers that are bound to a null
     * alias!!!
     *
     * @param aliasName
     *            the name of the default connection alias, null will clear
     * @exception Exception
     *                Most likely a MessagingSubsystemException for attempts to store a non-existent
     *                alias, but could be others from saving the doc type data.
     */
    public void changeDefaultConnectionAlias(String aliasName) throws Exception {
        if (aliasName != null) {
            // An empty name or "[LOCAL]" clears the default, and no existence check is made in
            // that case.
            if (aliasName.length() < 1 || aliasName.equals("[LOCAL]")) {
                aliasName = null;
            } else {
                // verify that the name is valid (could be a
                // MessagingSubsystemException exception thrown)
                getConnectionAlias(aliasName);
            }
        }
        _defaultAlias = aliasName;

        // Document types with no owning alias (the null argument) follow the default, so they are
        // marked as changed and their triggers are registered again against the new default.
        String[] pdtNames = EventTypeRegistry.current().getPublishableRecords(null);
        if (pdtNames != null && pdtNames.length > 0) {
            for (String name : pdtNames) {
                SyncStateManager.current().getSyncState(NSName.create(name)).setUpdatedOnIS();
            }

            // the default connection alias changes, so we need to re-register all triggers
            // associated with the default connection since they will be bound to a new connection
            TriggerManager.getDefault().reregisterAssociatedTriggers(pdtNames, null);
        }

        // The argument passed is aliasName, which is already assigned to _defaultAlias here, so
        // the stored default matches the field.
        _config.storeMessagingConfiguration(getSortedConnectionAliases(), aliasName);
    }

    /**
     * Updates an existing messaging connection. Note that messaging connections cannot be
     * updated while they are enabled.
     *
     * @param type
     *            the connection alias type (broker, dapp, um, des, etc)
     * @param aliasName
     *            the name of the connection alias
     * @param data
     *            the specs for the connection alias (keep in mind that they could be bogus)
     * @exception Exception
     *                Most likely a MessagingSubsystemException
     */
    public void updateConnectionAlias(ConnectionAlias.TYPE type, String aliasName, IData data)
            throws Exception {

        if (aliasName == null || aliasName.length() < 1) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                    "aliasName");
        }

        ConnectionAlias alias;

        synchronized (_connectionAliases) {
            alias = getConnectionAlias(aliasName);

            if (alias == null) {
                throw new MessagingSubsystemException(MessagingBundle.NO_ALIAS_FOUND, aliasName);
            }

            // Only messaging-type aliases must be disabled before an update. Other types may be
            // updated while enabled.
            if (alias.isMessagingType() && alias.isEnabled()) {
                throw new MessagingSubsystemException(
                        MessagingBundle.CANNOT_CHANGE_ENABLED_ALIASES);
            }

            // The old prefix values are captured before updateFromData so the comparison below can
            // tell whether UM audit loggers must be rebuilt. oldPrefix is dereferenced there, so
            // it must not be null for UM aliases.
            String oldPrefix = alias.getPrefix();
            boolean oldIsPrefixShared = alias.isClientPrefixShared();

            // sync owned PublishableDocumentTypes before the changes
            String[] pdtNames =
                    EventTypeRegistry.current().getPublishableRecords(alias.getName());
            if (pdtNames != null && pdtNames.length > 0) {
                for (String name : pdtNames) {
                    SyncStateManager.current().getSyncState(NSName.create(name)).setUpdatedOnIS();
                }
            }

            // sync PublishableDocumentTypes not bound to an owner connection
            // that are impacted when the default alias is changed
            if (alias.getName().equals(getDefaultConnectionAliasName())) {
                String[] pdtNames2 =
                        EventTypeRegistry.current().getPublishableRecords(null);
                if (pdtNames2 != null && pdtNames2.length > 0) {
                    for (String name : pdtNames2) {
                        SyncStateManager.current().getSyncState(NSName.create(name)).setUpdatedOnIS();
                    }
                }
            }

            // Validation will be performed in the update method, where
            // an exception will be thrown if required
            alias.updateFromData(data);

            // when Broker connection alias is modified, the same change should be done
            // to dispatch.cnf
            if (type.equals(ConnectionAlias.TYPE.BROKER)) {

                IData output = IDataFactory.create();
                String message = null;
                try {
                    // A failure here does not stop the update. The exception text is returned
                    // through the message field of the caller's data, and the change is still
                    // persisted.
                    output = Service.doInvoke("wm.server.dispatcher.adminui",
                            "setBrokerSettings", data);
                } catch (Exception ex) {
                    message = ex.toString();
                }

                // If doInvoke threw, output is still the empty IData created above, so the cursor
                // is valid and message keeps the exception text.
                IDataCursor ic = output.getCursor();
                if (message == null) {
                    message = IDataUtil.getString(ic, "message");
                }

                ic = data.getCursor();
                IDataUtil.put(ic, "message", message);
                ic.destroy();

            }

            // persist the new version
            if (QuiesceModeManager.getInstance().isQuiesceMode()) {
                // Action code 3 is used here and in the enable and stop paths, while create uses 1
                // and delete uses 2.
                _config.storeSingleAliasConfiguration(alias, 3);
            } else {
                _config.storeMessagingConfiguration(getSortedConnectionAliases(), _defaultAlias);
            }

            String newPrefix = alias.getPrefix();
            boolean newIsPrefixShared = alias.isClientPrefixShared();
            if (type.equals(ConnectionAlias.TYPE.UM)
                    && (!oldPrefix.equals(newPrefix) || oldIsPrefixShared != newIsPrefixShared)) {
                AuditLogManager.updateLoggersForConnectionAlias(alias.getName());
            }
        }
        // audit log about updation of connection alias
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "357", SUCCESS, new Object[] { alias.getName() });
        }

    }

    /**
     * Enables and starts a messaging connection. If the start fails, the connection is disabled
     * again and the error is rethrown.
     *
     * @param aliasName
     *            the name of the connection alias
     * @exception Exception
     *                Most likely a MessagingSubsystemException
     */
    public void enableConnectionAlias(String aliasName) throws Exception {

        if (aliasName == null || aliasName.length() < 1) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                    "aliasName");
        }

        ConnectionAlias alias = null;

        synchronized (_connectionAliases) {
            alias = getConnectionAlias(aliasName);

            if (alias == null) {
                throw new MessagingSubsystemException(MessagingBundle.NO_ALIAS_FOUND, aliasName);
            }

            // The alias is enabled before the start attempt because startConnectionAlias may rely
            // on the enabled state. A failed start sets it back to false before the error is
            // passed on.
            alias.setEnabled(true);
            alias.setLastError(null);

            try {
                startConnectionAlias(alias);
            } catch (Exception ex) {

                alias.setEnabled(false);
                alias.setLastError(ex);

                String[] msg = { alias.getName(), ex.toString() };
                JournalLogger.logError(5, 153, msg);
                throw ex;
            } finally {
                // The enabled flag is persisted both on success and on failure, so a failed enable
                // is stored as disabled.
                if (QuiesceModeManager.getInstance().isQuiesceMode()) {
                    _config.storeSingleAliasConfiguration(alias, 3);
                } else {
                    _config.storeMessagingConfiguration(getSortedConnectionAliases(), _defaultAlias);
                }
            }

            // to save overhead, we only start the monitor on enable if it is not running. It it is
            // already running,
            // then the failed connection should be restarted anyway.
            if (_monitorHandle == null) {
                monitorConnectionAliases(MONITOR_MODE);
            }

        }

        // audit log about enablement of connection alias
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "358", SUCCESS, new Object[] { alias.getName() });
        }

    }

    /**
     * Deletes a messaging connection
     *
     * @param aliasName
     *            the name of the connection alias
     * @exception MessagingSubsystemException
     *                Generally thrown if the connection is in use and cannot be deleted
     */
    public void deleteConnectionAlias(String aliasName) throws MessagingSubsystemException {

        if (aliasName == null || aliasName.length() < 1) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                    "aliasName");
        }

        // reject the request if the alias is the default alias or is in use by the
        // audit logging
        if (aliasName.equals(_defaultAlias)) {
            throw new MessagingSubsystemException(MessagingBundle.CANNOT_DELETE_DEFAULT_ALIAS,
                    aliasName);
        } else if (AuditLogManager.isUMAliasInUse(aliasName)) {
            throw new MessagingSubsystemException(MessagingBundle.CANNOT_DELETE_AUDIT_UM_ALIAS,
                    aliasName);
        }
        ConnectionAlias alias = null;

        synchronized (_connectionAliases) {

            // The map is read directly, so a missing alias throws NO_ALIAS_FOUND from here.
            alias = _connectionAliases.get(aliasName);

            if (alias == null) {
                throw new MessagingSubsystemException(MessagingBundle.NO_ALIAS_FOUND, aliasName);
            }

            if (alias.getType().equals(ConnectionAlias.TYPE.BROKER)) {
                _isBrokerConfigured = false;
            }

            // The alias is disabled before it is stopped, so a monitor pass running concurrently
            // skips it and does not restart it.
            alias.setEnabled(false);
            alias.stopConnection();
            alias.destroy();

            // Removal takes _readLock, matching the locking in addToCache and
            // getSortedConnectionAliases.
            synchronized (_readLock) {
                _connectionAliases.remove(aliasName);
            }

            // persist the new version
            if (QuiesceModeManager.getInstance().isQuiesceMode()) {
                _config.storeSingleAliasConfiguration(alias, 2);
            } else {
                _config.storeMessagingConfiguration(getSortedConnectionAliases(), _defaultAlias);
            }
        }
        // audit log about deletion of connection alias
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "356", SUCCESS, new Object[] { alias.getName() });
        }

    }

    /**
     * Stops a messaging connection, optionally disabling it.
     *
     * @param aliasName
     *            the name of the connection alias
     * @param disable
     *            if true, the enabled flag will be set to FALSE and persisted, and no attempts
     *            will be made to restart the connection by the monitor. if false, no change to
     *            the enabled flag will be made;
     * @exception Exception
     *                Most likely a MessagingSubsystemException
     */
    public void stopConnectionAlias(String aliasName, boolean disable) throws Exception {
        if (aliasName == null || aliasName.length() < 1) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                    "aliasName");
        }

        ConnectionAlias alias = null;

        synchronized (_connectionAliases) {
            alias = getConnectionAlias(aliasName);

            if (alias == null) {
                throw new MessagingSubsystemException(MessagingBundle.NO_ALIAS_FOUND, aliasName);
            }

            // When disable is false the enabled flag is left unchanged, so the monitor restarts
            // this connection on its next pass.
            if (disable) {
                alias.setEnabled(false);

                // persist the new version
                if (QuiesceModeManager.getInstance().isQuiesceMode()) {
                    _config.storeSingleAliasConfiguration(alias, 3);
                } else {
                    _config.storeMessagingConfiguration(getSortedConnectionAliases(), _defaultAlias);
                }
            }
            // The connection is stopped after the flag is persisted, all while holding the
            // _connectionAliases monitor.
            alias.stopConnection();
        }
        // audit log about stop of connection alias
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "359", SUCCESS, new Object[] { alias.getName() });
        }

    }
    //// end create, update, delete methods /////

    /**
     * Returns an array of all known connection aliases by name, sorted by name. Only includes
     * constructed aliases.
     *
     * @return an array of all known connection aliases
     */
    public String[] getConnectionAliasList() {
        String[] aliasList;

        synchronized (_connectionAliases) {
            aliasList = new String[_connectionAliases.size()];
            _connectionAliases.keySet().toArray(aliasList);
            Arrays.sort(aliasList);
        }

        return aliasList;
    }

    /**
     * Returns an array of all known connection aliases of the given type by name, sorted by name.
     * Only includes constructed aliases.
     *
     * @param connectionType
     *            the type of connection alias
     * @return an array of all known connection aliases
     */
    public String[] getConnectionAliasList(ConnectionAlias.TYPE connectionType) {

        ArrayList<String> aliasesAsString = new ArrayList<String>();

        ConnectionAlias[] aliases = getSortedConnectionAliases();

        // getSortedConnectionAliases never returns null. An empty cache gives an empty array.
        if (aliases == null || aliases.length <= 0) {
            return (new String[0]);
        }

        for (ConnectionAlias alias : aliases) {
            // The type is compared by identity, which works because TYPE is used as an enum.
            if (alias.getType() == connectionType) {
                aliasesAsString.add(alias.getName());
            }

        }

        return aliasesAsString.toArray(new String[0]);
    }

    /**
     * Retrieves a known connection alias by name. An exception will be thrown if the alias does
     * not exist.
     *
     * @param aliasName
     *            the name of the alias to retrieve
     * @return the alias
     * @exception MessagingSubsystemException
     *                is thrown if the alias is empty/null or if it does not exist.
     */
    public ConnectionAlias getConnectionAlias(String aliasName) throws MessagingSubsystemException {

        if (aliasName == null || aliasName.length() < 1) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                    "aliasName");
        }

        // The map is read without either lock, so callers that need a consistent view must hold
        // the _connectionAliases monitor themselves.
        ConnectionAlias alias = _connectionAliases.get(aliasName);

        if (alias == null) {
            throw new MessagingSubsystemException(MessagingBundle.NO_ALIAS_FOUND, aliasName);
        }

        return alias;
    }

    /**
     * Retrieves a known UM connection alias by name. A null or empty name retrieves the default
     * alias. If no alias exists (the error is logged) or the alias found is not of type UM a
     * null value will be returned
     *
     * @param aliasName
     *            the name of the alias to retrieve
     * @return the UM alias or null
     */
    public UMConnectionAlias getUMConnectionAliasOrNull(String aliasName) {
        ConnectionAlias alias = null;
        if (aliasName == null || aliasName.length() < 1) {
            aliasName = getDefaultConnectionAliasName();
        }

        // A null default means there is nothing to look up. An unknown name is logged, not thrown,
        // and null is returned.
        if (aliasName != null) {
            try {
                alias = getConnectionAlias(aliasName);
            } catch (MessagingSubsystemException ex) {
                Server.logError(ex);
            }
        }

        // A name that resolves to an alias of another type gives null, with nothing logged.
        if (alias != null && alias.getType().equals(ConnectionAlias.TYPE.UM)) {
            return (UMConnectionAlias)alias;
        } else {
            return null;
        }
    }

    /**
     * Retrieves a known connection alias by name. If no alias exists (the error is logged) null
     * will be returned
     *
     * @param aliasName
     *            the name of the alias to retrieve; a null or blank string is allowed - if it is,
     *            the default alias will be retrieved.
     * @return the alias
     */
    public ConnectionAlias getConnectionAliasOrNull(String aliasName) {
        ConnectionAlias alias = null;
        if (aliasName == null || aliasName.length() < 1) {
            aliasName = getDefaultConnectionAliasName();
        }

        if (aliasName != null) {
            try {
                alias = getConnectionAlias(aliasName);

            } catch (MessagingSubsystemException ex) {
                Server.logError(ex);
            }
        }

        if (alias != null) {
            return alias;
        } else {
            return null;
        }

    }

    /**
     * Figures out the ConnectionAlias type given an alias name. If an empty string (or null) is
     * passed for the name then the type of the default connection alias is returned. If there
     * is no default alias, UNDEFINED will be returned
     *
     * @param aliasName
     *            the name of the alias to retrieve; a null or blank string is allowed - if it is,
     *            the default alias name will be used.
     * @return the alias type
     * @throws MessagingSubsystemException
     *             if the alias does not exist
     */
    public ConnectionAlias.TYPE getAliasType(String aliasName)
            throws MessagingSubsystemException {
        if (aliasName == null || aliasName.length() < 1) {
            aliasName = getDefaultConnectionAliasName();
        }

        // With no default set, UNDEFINED is returned. An unknown explicit name or default name
        // still throws.
        if (aliasName != null) {
            return getConnectionAlias(aliasName).getType();
        } else {
            return ConnectionAlias.TYPE.UNDEFINED;
        }

    }

    /**
     * Returns the default ConnectionAlias. If no alias is configured, null will be returned.
     * Normally you should check the default name first using getDefaultConnectionAliasName().
     *
     * @return the default alias
     * @exception MessagingSubsystemException
     *                is thrown is the default alias does not exist.
     */
    public ConnectionAlias getDefaultConnectionAlias()
            throws MessagingSubsystemException {

        // An empty default name is treated the same as no default.
        if (_defaultAlias != null && _defaultAlias.length() > 0) {
            return getConnectionAlias(_defaultAlias);
        }

        return null;
    }

    /**
     * Checks the existence of a connection alias. Returns false for an empty or null aliasName.
     *
     * @param aliasName
     *            The alias name to check
     * @return a boolean: true if the connection exists, false if it does not.
     */
    public boolean doesConnectionAliasExist(String aliasName) {
        if (aliasName != null && aliasName.length() > 0) {
            return _connectionAliases.containsKey(aliasName);

        }

        return false;
    }

    /**
     * Converts the connection alias configuration into an IData object
     *
     * @return the iData object
     */
    public IData getAsData() {
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        // The aliases are read once as a snapshot, so the list and the defaultAlias flags describe
        // the same set of aliases.
        IData[] aliasDataAry = new IData[aliases.length];

        for (int i = 0; i < aliases.length; i++) {
            aliasDataAry[i] = aliases[i].getAsData(true);

            IDataCursor aliasCr = aliasDataAry[i].getCursor();

            if (aliases[i].getName().equals(_defaultAlias)) {
                IDataUtil.put(aliasCr, "defaultAlias", (boolean)true);
            } else {
                IDataUtil.put(aliasCr, "defaultAlias", (boolean)false);
            }

            aliasCr.destroy();
        }

        IData data = IDataFactory.create();
        IDataCursor dataCr = data.getCursor();

        IDataUtil.put(dataCr, "aliasDataList", aliasDataAry);
        IDataUtil.put(dataCr, "isBrokerConfigured", String.valueOf(_isBrokerConfigured));

        dataCr.destroy();

        return (data);
    }

    /**
     * Returns the specified connection alias as an IData. Throws an exception if the alias does
     * not exist.
     *
     * @param aliasName
     *            The alias name to return as IData
     * @return the Object as IData
     * @exception MessagingSubsystemException
     *                Thrown if the alias does not exist
     */
    public IData getAsData(String aliasName) throws MessagingSubsystemException {
        ConnectionAlias alias = getConnectionAlias(aliasName);
        IData data = alias.getAsData(true);
        IDataCursor ic = data.getCursor();

        if (alias.getName().equals(_defaultAlias)) {
            IDataUtil.put(ic, "defaultAlias", (boolean)true);
        } else {
            IDataUtil.put(ic, "defaultAlias", (boolean)false);
        }

        ic.destroy();

        return data;
    }

    /**
     * Returns a limited data view of connection aliases and default connection information.
     *
     * Contains the top level IData with the following fields: 1) An IData object field called
     * aliasDataList which contains a list of IData objects. 2) A String field called
     * defaultAliasName with the default connection alias name. 3) A String field called
     * defaultAliasNameDisplay with what to display for the default connection alias. The name
     * should include DEFAULT and, if applicable, the resolved name. 4) A String field called
     * defaultAliasType with the connection alias type of the default connection alias. 5) A
     * String
     * field called defaultAliasTypeDisplay which is a description of the connection alias type.
     * 6) A boolean field called defaultAliasIsConnected indicating whether the default connection
     * is connected or disconnected.
     *
     * Each set of connection alias data in aliasDataList contains: 1) A String field called
     * aliasName with the connection alias name. 2) A String field called aliasType with the
     * connection alias type. 3) A String field called aliasTypeDisplay which is a description of
     * the connection alias type. 4) A boolean field called isConnected indicating whether the
     * connection is connected or disconnected.
     *
     * @return the top level IData
     */
    public IData getConnectionMetadataAsData() {

        IData out = IDataFactory.create();
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        IData[] aliasDataAry = new IData[aliases.length];

        for (int i = 0; i < aliases.length; i++) {

            String aliasName = aliases[i].getName();
            String type = aliases[i].getType().name();
            String typeDisplay = aliases[i].getType().toString();
            aliasDataAry[i] = IDataFactory.create();

            IDataCursor ic = aliasDataAry[i].getCursor();
            IDataUtil.put(ic, "aliasName", aliasName);
            IDataUtil.put(ic, "aliasType", type);
            IDataUtil.put(ic, "aliasTypeDisplay", typeDisplay);
            IDataUtil.put(ic, "isConnected", aliases[i].isConnected());
        }

        IDataCursor ic = out.getCursor();
        IDataUtil.put(ic, "aliasDataList", aliasDataAry);

        /*
         * Put the default too
         */

        String defaultAlias = null;
        String defaultAliasDisplay = "DEFAULT";
        String defaultAliasType = null;
        String defaultAliasTypeDisplay = null;

        boolean isDefaultConnected = false;
        // If the default alias name no longer resolves, the error is logged and the default fields
        // stay null, with "DEFAULT" as the display text.
        try {
            ConnectionAlias alias = getDefaultConnectionAlias();
            if (alias != null) {
                defaultAlias = alias.getName();
                defaultAliasDisplay = "DEFAULT(" + alias.getName() + ")";
                defaultAliasType = alias.getType().name();
                isDefaultConnected = alias.isConnected();
                defaultAliasTypeDisplay = alias.getType().toString();
            }
        } catch (MessagingSubsystemException ex) {
            Server.logError(ex);
        }

        IDataUtil.put(ic, "defaultAliasName", defaultAlias);
        IDataUtil.put(ic, "defaultAliasNameDisplay", defaultAliasDisplay);
        IDataUtil.put(ic, "defaultAliasType", defaultAliasType);
        IDataUtil.put(ic, "defaultAliasTypeDisplay", defaultAliasTypeDisplay);
        IDataUtil.put(ic, "defaultAliasIsConnected", isDefaultConnected);

        ic.destroy();

        return out;
    }

    /**
     * Attempts to start all enabled connections and (re)starts the connection monitor in monitor
     * mode on success or retry mode on failure. Calling this method again is safe.
     */
    private void startup() {
        // start the connections and the monitor if necessary
        if (startConnectionAliases()) {
            monitorConnectionAliases(MONITOR_MODE);
        } else {
            monitorConnectionAliases(RETRY_MODE);
        }

        // The startup message is logged only on the first call, and later calls only restart
        // connections and reschedule the monitor.
        if (!_started) {
            JournalLogger.logInfo(0, 153);
            _started = true;
        }
    }

    /**
     * Shutdown this module. Stop the monitor, disconnect connections, etc.
     *
     */
    public void shutdown() {
        // turn off the monitor
        monitorConnectionAliases(CANCEL_MODE);

        synchronized (_connectionAliases) {
            ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];
            _connectionAliases.values().toArray(aliases);

            for (int i = 0; i < aliases.length; i++) {
                // Disabled aliases are assumed not to be connected, so neither stopConnection nor
                // shutdown is called on them.
                if (aliases[i].isEnabled()) {
                    aliases[i].stopConnection();
                    aliases[i].shutdown();
                }
            }
        }

    }

    /**
     * This method attempts to start the connections and their triggers. Each attempt will try to
     * restart all stopped connections and their triggers. Upon failure, a log message will be
     * written, but NO server error will occur. If a connection successfully starts, then
     * its unstarted triggers are started. Failures will cause this method
     * to return false. If all connections are either disabled or start successfully, then the
     * method will return true;
     *
     * @return true if all connections started flawlessly, false otherwise
     */
    private boolean startConnectionAliases() {
        // During shutdown, true is returned so callers pick MONITOR_MODE and do not switch to the
        // faster retry schedule.
        if (Server.isShuttingDown())
            return true;
        boolean isTotalSuccess = true;

        synchronized (_connectionAliases) {
            ConnectionAlias aliases[] = getSortedConnectionAliases();

            for (int i = 0; i < aliases.length; i++) {

                // _isBrokerConfigured is set again from the cache on every pass, so a Broker alias
                // loaded from disk marks Broker as configured even though it never went through
                // createConnectionAlias.
                if (aliases[i].getType().equals(ConnectionAlias.TYPE.BROKER)) {
                    _isBrokerConfigured = true;
                }
                if (aliases[i].isEnabled()) {

                    try {
                        startConnectionAlias(aliases[i]);

                        // A connection that starts but leaves triggers unstarted still counts as a
                        // failure, which keeps the monitor in retry mode until the triggers start.
                        if (!aliases[i].startUnstartedTriggers()) {
                            isTotalSuccess = false;
                        }

                    } catch (Exception ex) {
                        String errorMsg = ex.getLocalizedMessage();

                        if (errorMsg == null || errorMsg.length() < 1) {
                            errorMsg = ex.toString();
                        }

                        // The first failure is logged as an error, the second as an error that
                        // includes RETRY_PERIOD, and later failures only at debug level, so a
                        // connection that stays down does not flood the error log every 20
                        // seconds.
                        switch (aliases[i].getFailedAttempts(ex)) {
                            case 0:
                                aliases[i].setFailedAttempts(1);
                                JournalLogger.logError(4, 153,
                                        new String[] { aliases[i].getName(), errorMsg });
                                break;

                            case 1:
                                aliases[i].setFailedAttempts(2);
                                JournalLogger.logError(94, 153,
                                        new String[] { aliases[i].getName(), String.valueOf(RETRY_PERIOD), errorMsg });
                                break;

                            default:
                                JournalLogger.logDebugPlus(5, 4, 153,
                                        new String[] { aliases[i].getName(), errorMsg });
                                break;
                        }

                        // Disabled aliases are skipped and never make the result false. With no
                        // enabled aliases, the result is true.
                        isTotalSuccess = false;
                        aliases[i].setLastError(ex);
                    }

                }

            }

        }

        return isTotalSuccess;
    }

    /**
     * Private method for starting a messaging connection. Should be called synchronized.
     *
     * @param alias
     *            the alias to start
     * @exception Exception
     *                Most likely a MessagingSubsystemException
     */
    private void startConnectionAlias(ConnectionAlias alias) throws Exception {

        // canStart decides whether a start is attempted, so already running connections are not
        // restarted on each monitor pass.
        if (alias.canStart()) {
            alias.startConnection();
        }
    }

    /**
     * Helper method that returns a copy of the aliases in an alphabetically sorted array.
     *
     * @return the sorted aliases
     */
    private ConnectionAlias[] getSortedConnectionAliases() {

        ConnectionAlias[] aliases = null;

        // Only _readLock is held here, so this snapshot can be taken while another thread holds
        // the _connectionAliases monitor. The returned array is a new copy sorted by
        // ConnectionAlias ordering; later map changes do not affect it.
        synchronized (_readLock) {
            aliases = new ConnectionAlias[_connectionAliases.size()];
            _connectionAliases.values().toArray(aliases);
            Arrays.sort(aliases);
            return aliases;
        }

    }

    /**
     * Adds a connection alias to the cache of known aliases. If the alias already exists in cache,
     * then a MessagingSubsystemException is thrown.
     *
     * @param alias
     *            the alias instance to add
     * @exception Exception
     *                Most likely a MessagingSubsystemException
     */
    private void addToCache(ConnectionAlias alias) throws Exception {
        // The duplicate check runs outside _readLock, so callers must hold the _connectionAliases
        // monitor (or be the constructor) to keep check and put atomic; a second alias with the
        // same name is rejected rather than replacing the first.
        if (_connectionAliases.containsKey(alias.getName())) {
            throw new MessagingSubsystemException(MessagingBundle.CONNECTION_ALIAS_ALREADY_EXISTS,
                    alias.getName());
        }

        JournalLogger.logDebugPlus(1, 13, 153, alias.getName());

        // Writes to the map take _readLock because getSortedConnectionAliases reads under
        // _readLock alone, without the _connectionAliases monitor.
        synchronized (_readLock) {
            _connectionAliases.put(alias.getName(), alias);
        }
    }

    /**
     * Start (or restart) the connection monitor. The mode parameter can be one of the following:
     *
     * MONITOR_MODE will start the connections monitor at the monitor poll period RETRY_MODE will
     * start the connections monitor at the retry period CANCEL_MODE will stop the connections
     * monitor All three modes will cancel the current scheduled task if it exists. Calling this
     * method with an mode other than what was passed into it previously will modify the poll
     * frequency to the new desired level.
     *
     * @param mode
     *            The mode
     */
    private synchronized void monitorConnectionAliases(int mode) {
        // cancel(false) lets a run already in progress finish. A monitor task may call this method
        // from its own run to switch modes, and interrupting it would cut that run short.
        if (_monitorHandle != null) {
            // an in progress task will be allowed to complete
            _monitorHandle.cancel(false);
            _monitorHandle = null;
        }
        // Any mode other than MONITOR_MODE or RETRY_MODE, such as CANCEL_MODE, leaves
        // _monitorHandle null, so no further checks are scheduled.
        if (mode == MONITOR_MODE) {
            // if there are no issues with starting up connections, then we
            // don't need to run the monitor at the retry frequency,
            // ergo we start the monitor at the monitor frequency
            _monitorHandle = _scheduler.scheduleWithFixedDelay(
                    new ConnectionAliasMonitor(mode),
                    MONITOR_PERIOD, MONITOR_PERIOD,
                    TimeUnit.SECONDS);
        } else if (mode == RETRY_MODE) {
            // Retry runs use the shorter RETRY_PERIOD (default 20 seconds) until a full pass
            // succeeds, and then the monitor switches back to MONITOR_PERIOD.
            _monitorHandle = _scheduler.scheduleWithFixedDelay(
                    new ConnectionAliasMonitor(mode),
                    RETRY_PERIOD, RETRY_PERIOD,
                    TimeUnit.SECONDS);
        }

    }

    /**
     *
     * This class is responsible for monitoring all connections to insure that they are connected
     * and healthy. Checks are made periodically at the monitor or retry interval.
     *
     */
    class ConnectionAliasMonitor implements Runnable {

        private long _lastPing;

        private int _mode;

        /**
         * Creates an instance of the Monitor, which will run as a scheduled task during its
         * lifespan
         *
         * @param mode
         *            MONITOR_MODE or RETRY_MODE
         */
        ConnectionAliasMonitor(int mode) {
            _mode = mode;
        }

        /**
         * The code to execute
         */
        @Override
        public void run() {

            // The check is skipped while the server is not running, but the task stays scheduled
            // and checks again at the next period.
            if (!Server.isRunning()) {
                return;
            }

            // Each monitor task keeps a fixed mode. A mode change is made by cancelling this task
            // and scheduling a new one through monitorConnectionAliases, never by changing _mode.
            if (_mode == MONITOR_MODE) {
                // start all connections and if any have problems, restart
                // the monitors with the retry period
                if (!RuntimeConfiguration.this.startConnectionAliases()) {
                    RuntimeConfiguration.this.monitorConnectionAliases(RETRY_MODE);
                }
            } else {
                // start all connections and if all are successful, then
                // kill the retry monitor
                if (RuntimeConfiguration.this.startConnectionAliases()) {
                    RuntimeConfiguration.this.monitorConnectionAliases(MONITOR_MODE);
                }

            }
        }

    }

    //#################################################
    // Private helpers for dealing with Broker Config
    //#################################################

    static final String ENV_FIELD_NAME = "_env";
    static final NSName ENV_NSNAME = NSName.create("pub.publish:envelope");
    static final String IS_SUCCESSFUL = "isSuccessful";

    /**
     * Create the etName for the client
     *
     * @param name
     *            the name to convert; ':' and '.' are replaced by "__"
     * @return the event type name prefixed with "wm/is/"
     */
    protected static Name genEventTypeName(String name) {
        // The first pass counts ':' and '.' so the output array can be sized exactly. Each such
        // character becomes two underscores and adds one char.
        char[] sArray = name.toCharArray();
        int count = 0;
        for (int i = 0; i < sArray.length; i++) {
            if (sArray[i] == ':' ||
                    sArray[i] == '.') {
                count++;
            }
        }

        // create a char array to hold the new "screened"
        // name
        char[] dArray = new char[sArray.length + count];
        int index = 0;
        for (int j = 0; j < sArray.length; j++) {
            if (sArray[j] == ':' ||
                    sArray[j] == '.') {
                // index holds how many replacements came earlier, which is the shift for later
                // chars. For example, "a:b.c" becomes "a__b__c", so the result is "wm/is/a__b__c".
                dArray[j + index] = '_';
                dArray[j + index + 1] = '_';
                index++;
            } else {
                dArray[j + index] = sArray[j];
            }
        }
        String etName = new String(dArray);
        etName = Strings.cat("wm/is/", etName);
        return Name.create(etName);
    }

    /**
     * Retrieves a known UMConnection alias by name. An exception will be thrown if the alias does
     * not exist or if the alias found is not of type UM
     *
     * @param aliasName
     *            the name of the alias to retrieve
     * @return the alias
     * @exception MessagingSubsystemException
     *                is thrown if the alias is empty/null or if it does not exist or if the alias
     *                is not of type UM
     */
    public UMConnectionAlias getUMConnectionAlias(String aliasName) throws MessagingSubsystemException {

        if (aliasName == null || aliasName.length() < 1) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        ConnectionAlias alias = getConnectionAlias(aliasName);

        if (alias.getType().equals(ConnectionAlias.TYPE.UM)) {
            return (UMConnectionAlias)alias;
        } else {
            throw new MessagingSubsystemException(new Exception(
                    "connection alias \"" + aliasName + "\" is not a UM connection alias."));
        }
    }

    /**
     * Quiesce each connection alias.
     *
     * @return report of the quiesced connection aliases
     */
    public QuiesceAssetHandlerReport quiesceConnectionAliases() {

        ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.WM_MESSAGING_ALIAS, bundle
                .getString("145.850"));
        report.setStatusSuccess();
        String aliasList[] = this.getConnectionAliasList();
        if (aliasList == null || aliasList.length == 0) {
            JournalLogger.logDebugPlus(1, 852, 145);
            return report;
        }

        ConnectionAlias alias = null;

        // aliasList is a sorted snapshot taken before the lock. An alias deleted in between fails
        // the lookup and is reported as failed, while the other aliases are still processed.
        synchronized (_connectionAliases) {

            for (int i = 0; i < aliasList.length; i++) {

                // get the alias object by name
                try {
                    alias = this.getConnectionAlias(aliasList[i]);

                } catch (MessagingSubsystemException e) {
                    // Log and continue with other aliases
                    JournalLogger.logWarning(853, 145, new Object[] { aliasList[i], e.getMessage() });
                    report.addFailedAsset(new Asset(aliasList[i], AssetType.WM_MESSAGING_ALIAS));
                    continue;
                }

                // Only messaging aliases are disabled and stopped. The changed flag is not
                // persisted here, so the stored configuration keeps their earlier enabled state
                // for resume.
                if (alias.isMessagingType()) {

                    // quiescence mode calls for the aliases to be
                    // disabled. The config tree will remain intact.
                    alias.setEnabled(false);

                    alias.stopConnection();
                    JournalLogger.logDebugPlus(1, 854, 145, new Object[] { aliasList[i] });

                }

            }

        }
        return report;
    }

    public QuiesceAssetHandlerReport resumeConnectionAliases() {

        ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.WM_MESSAGING_ALIAS, bundle
                .getString("145.851"));
        report.setStatusSuccess();
        ConnectionAlias alias = null;
        // The stored file, not the cache, decides what to resume. Only aliases saved as enabled
        // and of type um or des are restarted.
        IData connectionAliasesFromFile[] = _config.getAliasesData();
        if (connectionAliasesFromFile == null || connectionAliasesFromFile.length == 0) {
            JournalLogger.logDebugPlus(1, 852, 145);
            return report;
        }

        for (int i = 0; i < connectionAliasesFromFile.length; i++) {
            IData aliasData = connectionAliasesFromFile[i];
            IDataCursor cr = aliasData.getCursor();
            String aliasName = IDataUtil.getString(cr, "aliasName");
            boolean enabled = IDataUtil.getBoolean(cr, "enabled", false);
            String type = IDataUtil.getString(cr, "type");

            alias = null;

            // enable enabled um or des connection only
            if (enabled && type != null && (type.equalsIgnoreCase("um") || type.equalsIgnoreCase("des"))) {

                synchronized (_connectionAliases) {
                    try {
                        alias = this.getConnectionAlias(aliasName);
                    } catch (MessagingSubsystemException e1) {
                        JournalLogger.logWarning(855, 145, new Object[] { aliasName, e1.getMessage() });
                        report.addFailedAsset(new Asset(aliasName, AssetType.WM_MESSAGING_ALIAS));
                        continue;
                    }

                    // An alias that is already enabled in memory is left alone and only logged at
                    // debug level.
                    if (alias.isEnabled()) {
                        JournalLogger.logDebugPlus(1, 856, 145, new Object[] { aliasName });
                    } else {

                        alias.setEnabled(true);
                        alias.setLastError(null);

                        try {
                            startConnectionAlias(alias);
                        } catch (Exception ex) {

                            // A failed restart leaves the alias disabled and marks it as failed in
                            // the report. Nothing is persisted, so the stored enabled flag is
                            // kept.
                            alias.setEnabled(false);
                            alias.setLastError(ex);

                            JournalLogger.logError(4, 153, new String[] { alias.getName(), ex.toString() });
                            report.addFailedAsset(new Asset(aliasName, AssetType.WM_MESSAGING_ALIAS));
                        }

                    }
                }
            }

        }

        return report;
    }

    public static IData[] getAliasesData(File rootDir) {
        ConfigurationIO configurationIO = new ConfigurationIO(rootDir);
        return configurationIO.getAliasesData();
    }
}
