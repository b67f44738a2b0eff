/*
 * Keeps the server's in-memory registry of streaming connection aliases, keyed by trimmed name,
 * and ties each change to the alias's package configuration and to the security and journal logs.
 * Create, update, delete, enable and disable calls, package load and unload, and quiesce and
 * resume all change the map under _connectionAliasLock. When the first alias is created or a
 * package's aliases are loaded, startup tries to start every enabled, stopped alias and then
 * schedules a single background ConnectionAliasMonitor. It uses a long-period monitor job when
 * every start succeeded and a shorter retry job otherwise, switching between them as later
 * attempts succeed or fail. Quiesce disables the enabled aliases and records their names so that
 * resume can enable them again.
 */
package com.wm.app.b2b.server.streaming;

import com.zallador.eventstreaming.api.ConnectionDefinition;
import com.zallador.eventstreaming.loader.ConnectionDefinitionFactory;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.app.b2b.server.streaming.consumer.TriggerConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Two locks are used. _connectionAliasLock guards the alias map and the quiesced list, and
 * _monitorLock guards only the scheduled job handle. Wherever both are held at once (startup
 * called from createConnectionAlias or processPackage), the alias lock is taken first.
 */
public class RuntimeConfiguration {

    // cache of connectionAliases, keyed by trimmed alias name
    private final HashMap<String, ConnectionAlias> _connectionAliases = new HashMap<String, ConnectionAlias>();

    // cache of quiesce mode quiesced aliases
    private final ArrayList<String> _quiescedAliases = new ArrayList<String>();

    // init the scheduler
    private final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();

    // holder for the scheduler handle, so we can cancel the job when we need to
    private ScheduledFuture<?> _monitorHandle;

    // set once the startup message has been logged
    private boolean _started = false;

    // a monitor object for locking around connection alias updates
    private final Object _connectionAliasLock = new Object();

    // a monitor object for locking around the starting and rescheduling of the connection alias monitor
    private final Object _monitorLock = new Object();

    // expected modes
    private static final int MONITOR_MODE = 0;
    /**
     * In retry mode the monitor job reruns every RETRY_PERIOD seconds until one full start attempt
     * succeeds.
     */
    private static final int RETRY_MODE = 1;
    /**
     * monitorConnectionAliases schedules nothing for this value. It only cancels the current job
     * and leaves the handle null.
     */
    private static final int CANCEL_MODE = 9;

    /**
     * Both periods are in seconds, because monitorConnectionAliases schedules them with
     * TimeUnit.SECONDS.
     */
    private static final String RETRY_PERIOD_PROPERTY = "watt.server.streaming.connection.retryPeriod";
    private static final int RETRY_PERIOD_DEFAULT = 20;
    /**
     * Read once when the class loads, so changing the property afterwards does not change this
     * value. With the default, a failed alias is retried about every 20 seconds.
     */
    private static final int RETRY_PERIOD = Config.getPositiveIntProperty(RuntimeConfiguration.RETRY_PERIOD_DEFAULT, RuntimeConfiguration.RETRY_PERIOD_PROPERTY);

    private static final String MONITOR_PERIOD_PROPERTY = "watt.server.streaming.connection.monitorPeriod";
    private static final int MONITOR_PERIOD_DEFAULT = 45;
    /**
     * Also read once at class load. With the default, a healthy registry is rechecked 45 seconds
     * after each previous check ends.
     */
    private static final int MONITOR_PERIOD = Config.getPositiveIntProperty(RuntimeConfiguration.MONITOR_PERIOD_DEFAULT, RuntimeConfiguration.MONITOR_PERIOD_PROPERTY);

    // for security logging
    private static final String secEventType = "CONFIGURATION";
    /**
     * Outcome string passed to every security log entry here, together with the message keys 266
     * (create), 267 (delete), 268 (update) and 270 (disable).
     */
    private static final String SUCCESS = "SUCCESS";
    /**
     * Built lazily and kept for the life of the instance. Null means the list has not been built
     * yet.
     */
    private IData[] _availableProviders;
    /**
     * The lock is static, so all instances share it while each builds its own provider list.
     */
    private static final Object _availableProvidersLock = new Object();

    /**
     * Asks ConnectionDefinitionFactory once and turns each definition into an IData holding only
     * its "name". Later calls return the same array without asking the factory again, so providers
     * that become available afterwards are not listed.
     */
    public IData[] getAvailableProviders() {
        synchronized (_availableProvidersLock) {
            if (_availableProviders == null) {
                List<IData> results = new ArrayList<IData>();

                List<ConnectionDefinition> c = ConnectionDefinitionFactory.getAvailableProviders();

                if (c != null && !c.isEmpty()) {
                    for (ConnectionDefinition con : c) {
                        JournalLogger.logInfo(998, 179, "Available Streaming Provider ConnectionDefinition implementation: " + con.getName());
                        IData result = IDataFactory.create();
                        IDataCursor ic = result.getCursor();
                        IDataUtil.put(ic, "name", con.getName());
                        results.add(result);
                    }
                }

                // A null or empty factory result still yields a zero-length array, never null, so
                // the field counts as built and the factory is not asked again.
                _availableProviders = results.toArray(new IData[0]);
            }
        }

        return _availableProviders;
    }

    /**
     * The type check and validate() run before any lock is taken, so bad input throws without
     * touching the cache. The security entry is written before the cache insert, so it is logged
     * even if the insert then fails on a duplicate name.
     */
    public ConnectionAlias createConnectionAlias(IData data, String type) throws Exception {
        if (type == null || type.length() < 1) {
            throw new Exception("Cannot create connection alias: alias type is required");
        }

        ConnectionAlias newAlias = ConnectionAlias.createConnectionAlias(data, type);

        newAlias.validate();

        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "266", SUCCESS, new Object[]{newAlias.getName()});
        }

        synchronized (_connectionAliasLock) {
            // Computed before the insert, so startup runs only when the map goes from empty to one
            // alias. Aliases added later are started by the monitor job that is already scheduled.
            boolean isFirstAlias = _connectionAliases.isEmpty();

            // Throws on a duplicate trimmed name, in which case nothing is written to the package
            // and no triggers are re-registered.
            addToCache(newAlias);

            // add the alias to a package
            PkgConfigurationIO.addToPackage(newAlias);

            if (isFirstAlias) {
                startup();
            }

            // reregister triggers to this new alias
            TriggerConfiguration tc = StreamingSubsystem.getInstance().getTriggerConfiguration();
            if (tc != null) {
                tc.reregisterAssociatedTriggers(newAlias);
            }
        }

        return newAlias;
    }

    /**
     * Only a disabled alias may be changed, and getConnectionAlias throws for an empty or unknown
     * name. The journal entry written at the end carries both the new and the previous settings.
     */
    public void updateConnectionAlias(String aliasName, IData data) throws Exception {
        if (aliasName == null || aliasName.length() < 1) {
            throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        ConnectionAlias alias;
        String originalDataAsString;

        synchronized (_connectionAliasLock) {
            alias = this.getConnectionAlias(aliasName);

            if (alias.isEnabled()) {
                throw new StreamingSubsystemException(StreamingBundle.CANNOT_CHANGE_ENABLED_ALIAS);
            }

            // Taken before any change, so the journal entry can show the previous settings next to
            // the new ones.
            originalDataAsString = alias.getAsData(false).toString();

            // we don't mind if the package and type was provided or not, this method doesn't allow the alias
            // to be moved from 1 package to another
            IDataCursor ic = data.getCursor();
            // Writes into the caller's IData, so any "package" or "type" the caller supplied is
            // replaced by the alias's current values.
            IDataUtil.put(ic, "package", alias.getPackage());
            IDataUtil.put(ic, "type", alias.getProviderType());
            ic.destroy();

            // A throwaway alias is built and validated from the new data first. If validation
            // throws, the cached alias has not been modified yet.
            ConnectionAlias tmpAlias = ConnectionAlias.createConnectionAlias(data, alias.getProviderType());
            tmpAlias.validate();

            // Captured before setFromData so the helper can compare the package name from before
            // and after the change.
            String originalPkgName = alias.getPackage();
            alias.setFromData(data);

            // update the alias in the package
            updateAliasInPackage(alias, originalPkgName);
        }
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "268", SUCCESS, new Object[]{alias.getName()});
        }
        // The arguments are the provider type, the alias name, the new data and the previous data.
        JournalLogger.logInfo(27, 179, new String[]{alias.getProviderType(), alias.getName(), data.toString(),
                originalDataAsString});
    }

    /**
     * Disables and stops an enabled alias before dropping it from the map, then removes it from
     * its package's configuration. An unknown name throws without changing anything.
     */
    public void deleteConnectionAlias(String aliasName) throws Exception {
        if (aliasName == null || aliasName.length() < 1) {
            throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        ConnectionAlias alias;
        synchronized (_connectionAliasLock) {
            // Looks up the trimmed name, which matches the keys written by addToCache.
            alias = _connectionAliases.get(aliasName.trim());

            if (alias == null) {
                throw new StreamingSubsystemException(StreamingBundle.NO_ALIAS_FOUND, aliasName);
            }

            if (alias.isEnabled()) {
                alias.disableAndStopConnection();
            }

            _connectionAliases.remove(aliasName.trim());

            // remove the alias from a package
            removeAliasFromPackage(alias);
        }

        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "267", SUCCESS, new Object[]{alias.getName()});
        }
    }

    /**
     * Disables and stops the alias, then saves the disabled state to its package through the
     * one-argument updateAliasInPackage. That helper does nothing when the alias has no package.
     */
    public void disableAndStopConnectionAlias(String aliasName) throws Exception {
        if (aliasName == null || aliasName.length() < 1) {
            throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        ConnectionAlias alias;

        synchronized (_connectionAliasLock) {
            alias = getConnectionAlias(aliasName);

            if (alias == null) {
                throw new StreamingSubsystemException(StreamingBundle.NO_ALIAS_FOUND, aliasName);
            }

            alias.disableAndStopConnection();

            updateAliasInPackage(alias);
        }

        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "270", SUCCESS, new Object[]{alias.getName()});
        }
    }

    /**
     * Returns a sorted copy of the key names so that callers can iterate without holding the lock.
     * An empty map gives a zero-length array.
     */
    private String[] getConnectionAliasList() {
        if (_connectionAliases.isEmpty()) {
            return new String[0];
        }

        String[] aliasList;
        synchronized (_connectionAliasLock) { // protect this code, avoid trouble
            aliasList = new String[_connectionAliases.size()];
            _connectionAliases.keySet().toArray(aliasList);
            Arrays.sort(aliasList);
        }
        return aliasList;
    }

    /**
     * Never returns null: an empty name and an unknown name both throw. The name is trimmed before
     * lookup, so " orders " finds the key "orders".
     */
    public ConnectionAlias getConnectionAlias(String aliasName) throws StreamingSubsystemException {
        if (aliasName == null || aliasName.length() < 1) {
            throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        ConnectionAlias alias = _connectionAliases.get(aliasName.trim());
        if (alias == null) {
            throw new StreamingSubsystemException(StreamingBundle.NO_ALIAS_FOUND, aliasName);
        }
        return alias;
    }

    /**
     * Unlike getConnectionAlias, the name is checked exactly as given. " orders" therefore reports
     * false even when the key "orders" exists.
     */
    public boolean doesConnectionAliasExist(String aliasName) {
        if (aliasName == null || aliasName.length() <= 0) {
            return false;
        } else {
            return _connectionAliases.containsKey(aliasName);
        }
    }

    /**
     * Puts one entry per alias, in sorted order, under "aliasDataList". An empty registry gives a
     * zero-length array rather than no entry.
     */
    public IData getAsData() {
        IData out = IDataFactory.create();
        IDataCursor ic = out.getCursor();
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        IData[] aliasDataAry = new IData[aliases.length];

        for (int i = 0; i < aliases.length; i++) {
            aliasDataAry[i] = aliases[i].getAsData(true);
        }

        IDataUtil.put(ic, "aliasDataList", aliasDataAry);
        ic.destroy();

        return out;
    }

    /**
     * The first start attempt runs on the calling thread. The result chooses the follow-up job:
     * monitor mode after full success, retry mode after any failure.
     */
    private void startup() {
        JournalLogger.logInfo(998, 179, "Common Messaging subsystem is starting up");
        // 1st attempt to start
        if (startConnectionAliases()) {
            // monitor for success
            monitorConnectionAliases(MONITOR_MODE);
        } else { // error
            monitorConnectionAliases(RETRY_MODE);
        }

        // 1st attempt to start will log message even if the connection attempt is unsuccessful
        if (!_started) {
            JournalLogger.logInfo(0, 179);
            _started = true;
        }
    }

    /**
     * Cancels the scheduled job first; a run already in progress is not interrupted. It then stops
     * and shuts down every alias under the alias lock, working on a copy of the map's values. The
     * aliases stay in the map.
     */
    void shutdown() {
        // stop the monitor
        monitorConnectionAliases(CANCEL_MODE);

        // stop all connection aliases
        synchronized (_connectionAliasLock) {
            ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];
            _connectionAliases.values().toArray(aliases);

            for (ConnectionAlias alias : aliases) {
                alias.stopConnection();
                alias.shutdown();
            }
        }
    }

    /**
     * Same start pass, with a debug line per alias. The monitor job uses this in monitor mode.
     */
    private boolean startAndMonitorConnectionAliases() {
        return startConnectionAliases(true);
    }

    private boolean startConnectionAliases() {
        return startConnectionAliases(false);
    }

    /**
     * Returns true immediately while the server is shutting down, which makes callers choose
     * monitor mode instead of retry mode. The first pass rechecks triggers on connected aliases.
     * The second pass starts only aliases that are both enabled and STOPPED; the rest are skipped
     * and do not affect the result.
     */
    private boolean startConnectionAliases(boolean monitor) {
        if (Server.isShuttingDown()) {
            return true;
        }

        boolean isTotalSuccess = true;

        synchronized (_connectionAliasLock) {
            ConnectionAlias[] aliases = getSortedConnectionAliases();

            // for already connected aliases, check for and attempt to start failed triggers
            for (ConnectionAlias alias : aliases) {
                if (alias.isConnected()) {
                    alias.checkForFailedTriggers();
                }
            }

            // recovery for failed connection alias
            for (ConnectionAlias alias : aliases) {
                if (monitor) {
                    JournalLogger.logDebugPlus(4, 998, 179, new String[]{alias.getName() + " in monitor mode. isEnabled=" + alias
                            .isEnabled()});
                }
                try {
                    // attempt to start
                    if (alias.isEnabled() && alias.getStatus().equals(ConnectionAlias.ConnectionStatus.STOPPED)) {
                        alias.startConnection();
                    }
                } catch (Exception ex) {
                    // check how many times this alias failed thus far
                    switch (alias.getFailedAttempts(ex)) {
                        case 0:
                            alias.setFailedAttempts(1);
                            JournalLogger.logError(20, 179, new String[]{alias.getName(), ex.toString()});
                            Server.logError(ex);
                            break;
                        case 1:
                            alias.setFailedAttempts(2);
                            JournalLogger.logError(216, 179, new String[]{alias.getName(), String.valueOf(RETRY_PERIOD),
                                    ex.toString()});
                            break;
                        default:
                            JournalLogger.logDebugPlus(4, 20, 179, new String[]{alias.getName(), ex.toString()});
                            break;
                    }
                    // Any single failure makes the whole pass report failure, so the caller
                    // switches to or stays in retry mode.
                    isTotalSuccess = false;
                    alias.setLastError(ex);
                }
            }
        }
        return isTotalSuccess;
    }


    /**
     * No lock is held here. getConnectionAlias throws for an empty or unknown name, and the
     * enabled state is then saved to the alias's package.
     */
    public void enableAndStartConnectionAlias(String aliasName) throws Exception {
        ConnectionAlias alias = getConnectionAlias(aliasName);

        alias.enableAndStartConnection();

        updateAliasInPackage(alias);
    }

    /**
     * Sorts by ConnectionAlias's natural ordering, so the start pass, getAsData and the monitor
     * all visit aliases in the same order.
     */
    private ConnectionAlias[] getSortedConnectionAliases() {
        synchronized (_connectionAliasLock) {
            ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];
            _connectionAliases.values().toArray(aliases);
            if (aliases.length < 1) {
                return new ConnectionAlias[0];
            }
            Arrays.sort(aliases); // TODO: allow user to configure sort order
            return aliases;
        }
    }

    /**
     * Both callers hold _connectionAliasLock. The duplicate check and the key both use the trimmed
     * name, so "a " and "a" clash.
     */
    private void addToCache(ConnectionAlias alias) throws Exception {
        if (_connectionAliases.containsKey(alias.getName().trim())) {
            throw new StreamingSubsystemException(StreamingBundle.CONNECTION_ALIAS_ALREADY_EXISTS, alias.getName());
        }
        JournalLogger.logDebugPlus(2, 25, 179, new String[]{alias.getName()});
        _connectionAliases.put(alias.getName().trim(), alias);
    }

    // TODO: remove MONITOR mode once we support "event-driven" monitoring of connection aliases. For now, schedule new
    // schedule runner in retry mode then switch back to monitor mode when finished
    private void monitorConnectionAliases(int mode) {
        // Keeps at most one job. The old job is cancelled without interruption, then a new one is
        // scheduled whose first run comes one full period later, and each further run starts a
        // full period after the previous run ends. For example, after a failed start in retry
        // mode, the next attempt comes about 20 seconds later by default.
        synchronized (_monitorLock) {
            if (_monitorHandle != null) {
                _monitorHandle.cancel(false);
                _monitorHandle = null;
            }
            if (mode == MONITOR_MODE) {
                _monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode), MONITOR_PERIOD,
                        MONITOR_PERIOD, TimeUnit.SECONDS);
            } else if (mode == RETRY_MODE) {
                _monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode), RETRY_PERIOD,
                        RETRY_PERIOD, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Takes a sorted snapshot of names first, then re-reads each alias under the lock. A name that
     * has vanished in between is reported as a failed asset. Only aliases that were enabled are
     * recorded, so resume leaves aliases that were already disabled as they are.
     */
    public QuiesceAssetHandlerReport quiesceConnectionAliases() {
        // load the quiesce bundle
        ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.COMMON_MESSAGING_ALIAS, bundle
                .getString("145.825"));

        String[] aliasList = getConnectionAliasList();

        // With no aliases, the report is returned without any failed assets.
        if (aliasList.length == 0) {
            JournalLogger.logDebugPlus(1, 827, 145);
            return report;
        }

        synchronized (_connectionAliasLock) {
            for (String aliasName : aliasList) {
                ConnectionAlias alias;
                try {
                    alias = getConnectionAlias(aliasName);
                } catch (StreamingSubsystemException e) {
                    JournalLogger.logWarning(828, 145, new Object[]{aliasName, e.getMessage()});
                    report.addFailedAsset(new Asset(aliasName, AssetType.COMMON_MESSAGING_ALIAS));
                    continue;
                }

                // disable/stop aliases
                if (alias.isEnabled()) {
                    _quiescedAliases.add(alias.getName());
                    alias.disableAndStopConnection();
                }
                JournalLogger.logDebugPlus(1, 829, 145, new Object[]{aliasName});
            }
        }
        return report;
    }

    /**
     * Enables each alias recorded by quiesce or by processPackage during quiesce mode. An alias
     * that has been enabled again in the meantime is only logged. A missing alias or a failed
     * start is reported as a failed asset.
     */
    public QuiesceAssetHandlerReport resumeConnectionAliases() {
        // load the quiesce bundle
        ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(AssetType.COMMON_MESSAGING_ALIAS, bundle
                .getString("145.826"));

        if (_quiescedAliases.isEmpty()) {
            JournalLogger.logDebugPlus(1, 827, 145);
            return report;
        }

        synchronized (_connectionAliasLock) {
            // resume (that is, enable/start) aliases that were quiesced
            for (String aliasName : _quiescedAliases) {
                try {
                    ConnectionAlias alias = getConnectionAlias(aliasName);

                    if (alias.isEnabled()) {
                        JournalLogger.logDebugPlus(1, 831, 145, new Object[]{aliasName});
                    } else {
                        alias.enableAndStartConnection();
                    }
                } catch (Exception e) {
                    JournalLogger.logWarning(830, 145, new Object[]{aliasName, e.getMessage()});
                    report.addFailedAsset(new Asset(aliasName, AssetType.COMMON_MESSAGING_ALIAS));
                }
            }
            // Cleared even when some aliases failed, so a later resume does not try those names
            // again.
            _quiescedAliases.clear();
        }
        return report;
    }

    /**
     * Inner class that uses the outer instance's aliases and scheduler. Each run either confirms
     * the current mode or calls monitorConnectionAliases to replace its own job with one in the
     * other mode.
     */
    class ConnectionAliasMonitor implements Runnable {

        private final int _mode;

        ConnectionAliasMonitor(int mode) {
            _mode = mode;
        }

        @Override
        public void run() {
            // While the server is not running, each run returns at once but the job stays
            // scheduled.
            if (!Server.isRunning()) {
                return;
            }

            // Switching mode cancels this job with cancel(false), so the current run finishes and
            // only later runs come from the new job.
            if (_mode == MONITOR_MODE) {
                if (!startAndMonitorConnectionAliases()) {
                    monitorConnectionAliases(RETRY_MODE);
                }
            } else {
                if (startConnectionAliases()) {
                    monitorConnectionAliases(MONITOR_MODE);
                }
            }
        }
    }

    /**
     * Does nothing when the package is null, has no alias configuration file, or is being
     * disabled. Otherwise it adds the package's aliases and starts them, then waits for them to
     * leave STARTING so that triggers loaded afterwards find a connection.
     */
    public void processPackage(Package pkg) {
        if (pkg == null) {
            return;
        }

        File config = PkgConfigurationIO.getAliasConfigFile(pkg.getName(), false);
        if ((config == null) || (!config.exists())) {
            return;
        }

        if (!pkg.getState().isEnabled()) { // The package is being disabled, so we don't need to take action.
            return;
        }

        ConnectionAlias[] pkgAliases = PkgConfigurationIO.getAliasesFromPackage(pkg.getName());

        synchronized (_connectionAliasLock) {
            if (pkgAliases != null) { // in case there are none
                for (ConnectionAlias alias : pkgAliases) {
                    try {
                        // A duplicate or otherwise failing alias is logged and skipped, and the
                        // remaining aliases are still added.
                        addToCache(alias);

                        // if the server is in quiesce mode, disable and stop the alias's connection and record it for resume
                        if (QuiesceModeManager.getInstance().isQuiesceMode() && alias.isEnabled()) {
                            _quiescedAliases.add(alias.getName());
                            alias.disableAndStopConnection();
                        }

                    } catch (Exception ex) {
                        JournalLogger.logError(2, 179, new String[]{ex.toString()});
                    }
                }

                // Runs for any non-null array, even an empty one. It retries every alias in the
                // registry and reschedules the monitor job.
                startup();
            }
        }

        // TODO - does Quiesce Mode have implications on checking for the STARTING state?
        //
        // check for STARTING status here to avoid a race condition where we process the loading of triggers
        // in a package (trying to call createTriggerConnection) before the connection aliases have started
        //
        if (pkgAliases != null) {
            // The counter starts at 0 and is incremented before it is checked, so the first loop
            // logs once and the loop gives up after 10 attempts if an alias is still STARTING.
            int waitAttempts = 0;
            // Rechecks the package's alias objects about once a second, so the wait lasts about 10
            // seconds at most.
            while (areAnyAliasesStarting(pkgAliases)) {
                waitAttempts++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so the caller can still see the interruption,
                    // and stops waiting.
                    Thread.currentThread().interrupt();
                    return;
                }
                if (waitAttempts == 1) { // log once only the 1st loop
                    JournalLogger.logDebugPlus(2, 998, 179, "Waiting for the package's connection aliases to start " +
                            "before loading triggers.");
                } else if (waitAttempts == 10) { // if the increment is still going, give up waiting
                    JournalLogger.logDebugPlus(2, 998, 179, "Not all of the package's connection aliases " +
                            "have started yet, but the max wait time has been reached.");
                    return;
                }
            }
        }
    }

    /**
     * Returns true at the first alias in STARTING state. A null or empty array gives false.
     */
    private boolean areAnyAliasesStarting(ConnectionAlias[] aliases) {
        boolean starting = false;

        if (aliases != null) {
            for (ConnectionAlias alias : aliases) {
                if (alias.getStatus().equals(ConnectionAlias.ConnectionStatus.STARTING)) {
                    starting = true;
                    break;
                }
            }
        }

        return starting;
    }

    /**
     * Uses the alias's current package as the original one, so the two-argument form takes the
     * update-in-place branch.
     */
    private void updateAliasInPackage(ConnectionAlias alias) throws StreamingSubsystemException {
        if (alias == null) {
            return;
        }

        String originalPkgName = alias.getPackage();
        if (originalPkgName == null) {
            return;
        }

        updateAliasInPackage(alias, originalPkgName);
    }

    /**
     * Does nothing when the alias has no package or PackageManager does not return that package.
     * If the package name has changed, the alias is removed from the old package's configuration
     * and added to the new one. Otherwise it is updated in place.
     */
    private void updateAliasInPackage(ConnectionAlias alias, String originalPkgName) throws StreamingSubsystemException {
        if (alias == null) {
            return;
        }

        if (alias.getPackage() == null) {
            return;
        }

        Package pkg = PackageManager.getPackage(alias.getPackage());
        if (pkg == null) {
            return;
        }

        if (originalPkgName.equals(alias.getPackage())) {
            PkgConfigurationIO.updateInPackage(alias);
        } else {
            PkgConfigurationIO.removeFromPackage(alias.getName(), originalPkgName);
            PkgConfigurationIO.addToPackage(alias);
        }
    }

    /**
     * Static, and uses the same guards as updateAliasInPackage before removing the alias from its
     * package's configuration.
     */
    private static void removeAliasFromPackage(ConnectionAlias alias) throws StreamingSubsystemException {
        if (alias == null) {
            return;
        }

        if (alias.getPackage() == null) {
            return;
        }

        Package pkg = PackageManager.getPackage(alias.getPackage());
        if (pkg == null) {
            return;
        }

        PkgConfigurationIO.removeFromPackage(alias);
    }

    /**
     * Only unloads the package's aliases from memory. Unlike deleteConnectionAlias, it does not
     * touch the package's alias configuration file.
     */
    public void removePackage(Package pkg) {
        if (pkg == null) {
            return;
        }
        removePackage(pkg.getName());
    }

    private void removePackage(String pkgName) {
        if (pkgName == null || pkgName.length() == 0) {
            return;
        }

        // disconnect from provider
        disconnectFromProviderOnPackageDisable(pkgName);
    }

    /**
     * Disables, stops and shuts down every alias of the named package, and writes the same
     * security entry as a delete (267).
     */
    private void disconnectFromProviderOnPackageDisable(String pkgName) {
        if (pkgName == null || pkgName.length() == 0)
            return;

        synchronized (_connectionAliasLock) {
            //collect all the connection aliases belong to this package
            List<String> connAliasNames = new ArrayList<String>();
            // Names are collected during the loop and removed afterwards, because removing from
            // the HashMap while iterating its entrySet would throw
            // ConcurrentModificationException.
            for (Map.Entry<String, ConnectionAlias> stringConnectionAliasEntry : _connectionAliases.entrySet()) {
                ConnectionAlias alias = stringConnectionAliasEntry.getValue();
                if (pkgName.equals(alias.getPackage())) {
                    if (alias.isEnabled()) {
                        alias.disableAndStopConnection();
                    }

                    connAliasNames.add(alias.getName());
                    alias.shutdown();

                    //security log the removal of the alias
                    if (AuditLogManager.isSecurityLogEnabled()) {
                        AuditLogManager.securityLog(secEventType, "267", SUCCESS, new Object[]{alias.getName()});
                    }
                }
            }

            //remove all the connection aliases from _connectionAliases
            for (String name : connAliasNames) {
                _connectionAliases.remove(name);
            }
        }
    }
}
