/*
 * Hands out shared DatasetWrapper objects for one named dataset of a DatasetMgr, reusing a wrapper
 * that reports itself available before creating a new one. Each new wrapper gets the dataset, its
 * configuration entry and the per-wrapper user limit, which defaults to 500. Callers pair
 * checkoutWrapper with returnWrapper, passing any exception they hit; the exception goes to the
 * DatasetMgr, so a fatal one both removes the wrapper and marks the manager for refresh. The next
 * checkout then drops every wrapper and refreshes the manager before serving.
 */
package com.wm.app.b2b.server.cache.config.tcstore;

import com.terracottatech.store.Dataset;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;
import com.terracottatech.store.manager.DatasetManagerConfiguration;
import com.wm.util.JournalLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class DatasetThrottleManager<T extends Comparable<T>> {
    private String dsMgrName;
    private DatasetMgr dsMgr;
    private String dsName;
    private Type<T> dsType;
    private Set<DatasetWrapper<T>> wrappers;
    private int maxUsers;
    private static final int DEFAULT_MAX = 500;
    private static final String CONFIG_MSG = "DatasetThrottle.returnWrapper - wrapper does NOT belong to this throttle; ignore it: %s";
    private static final String CHECKOUT_REFRESH_MSG = "DatasetThrottle.checkoutWrapper - DSMgr (%s) needs a refresh, %d wrappers for dataset %s/%s";
    private static final String CHECKOUT_MSG = "DatasetThrottle.checkoutWrapper gives wrapper %s from dataset: %s/%s, mgr: %s";
    private static final String RETURN_FATAL_MSG = "DatasetThrottle.returnWrapper found fatal exception: %s; close/remove wrapper %s from dataset: %s/%s, mgr: %s";
    private static final String RETURN_MSG = "DatasetThrottle.returnWrapper accepts return of wrapper %s from dataset: %s/%s, mgr: %s";

    public DatasetThrottleManager(DatasetMgr inDsMgr, String inDsName, Type<T> inDsType) {
        this(inDsMgr, inDsName, inDsType, DEFAULT_MAX);
    }

    public DatasetThrottleManager(DatasetMgr inDsMgr, String inDsName, Type<T> inDsType, int inMaxUsers) {
        dsMgr = inDsMgr;
        dsMgrName = dsMgr.getName();
        dsName = inDsName;
        dsType = inDsType;
        HashSet<DatasetWrapper<T>> coreSet = new HashSet<>();
        // A synchronized set because returnWrapper and close change it without holding the
        // throttle's lock.
        wrappers = Collections.synchronizedSet(coreSet);
        maxUsers = inMaxUsers;
    }

    public String getManagerName() {
        return dsMgrName;
    }

    public String getDatasetName() {
        return dsName;
    }

    public synchronized DatasetWrapper<T> checkoutWrapper() throws StoreException {
        if (dsMgr.needsRefresh()) {
            // Wrappers built on the old manager are dropped here, not closed, and the manager is
            // refreshed before any new wrapper is made.
            wrappers.clear();
            logDebugPlus(3, CHECKOUT_REFRESH_MSG, dsMgrName, wrappers.size(), dsName, dsType);
            dsMgr.refresh();
        }
        DatasetWrapper<T> returnWrap = findAvailableDs();
        if (returnWrap == null) {
            Dataset<T> newDs = dsMgr.getDataset(dsName, dsType);
            // The configuration entry is read after any refresh, so it matches the manager that
            // supplied the dataset.
            DatasetManagerConfiguration.DatasetInfo<T> dsInfo = lookupInfo();
            returnWrap = new DatasetWrapper<>(newDs, dsInfo, dsName, maxUsers);
            wrappers.add(returnWrap);
        }
        // Checkouts are serialized, so a wrapper found free still has a slot when addUser runs.
        returnWrap.addUser();
        logDebugPlus(3, CHECKOUT_MSG, returnWrap, dsName, dsType, dsMgrName);
        return returnWrap;
    }

    private DatasetManagerConfiguration.DatasetInfo<T> lookupInfo() {
        DatasetManagerConfiguration dsmc = dsMgr.getManagerConfiguration();
        // Unchecked cast: the map holds entries of any type, and this throttle trusts its own name
        // to pick the entry of type T.
        return (DatasetManagerConfiguration.DatasetInfo<T>) dsmc.getDatasets().get(dsName);
    }

    private DatasetWrapper<T> findAvailableDs() {
        // Takes the first available wrapper in set iteration order, so which of several free
        // wrappers is chosen is not fixed.
        Optional<DatasetWrapper<T>> available = wrappers.stream().filter(DatasetWrapper::isAvailable).findFirst();
        return available.orElse(null);
    }

    public void close() {
        wrappers.clear();
    }

    /**
     * A null exception means normal use; it still goes to assimilateError, which then leaves the
     * manager's flag false.
     */
    public void returnWrapper(DatasetWrapper<?> inWrap, Throwable inExcept) {

        if (wrappers.contains(inWrap)) {
            dsMgr.assimilateError(inExcept);

            // except == null signals normal operation
            if (DatasetMgr.isFatal(inExcept)) {
                logInfo(RETURN_FATAL_MSG, inExcept, inWrap, dsName, dsType, dsMgrName);
                inWrap.close();
                wrappers.remove(inWrap);
            } else {
                logDebugPlus(3, RETURN_MSG, inWrap, dsName, dsType, dsMgrName);
                inWrap.loseUser();
            }
        } else {
            // Covers wrappers dropped during a refresh or created elsewhere; such wrappers get no
            // loseUser call, and a null wrapper is logged as "none".
            logInfo(CONFIG_MSG, (inWrap == null ? "none" : inWrap.getId()));
        }
    }

    /**
     * Counts wrappers, not the users checked out on them.
     */
    public synchronized int activeWrappersCount() {
        return (wrappers == null ? 0 : wrappers.size());
    }

    private void logInfo(String inPattern, Object... inSubstitutes) {
        JournalLogger.logInfo(9999, 16, String.format(inPattern, inSubstitutes));
    }

    private static void logDebugPlus(int inPlusWhat, String inPattern, Object... inSubstututes) {
        JournalLogger.logDebugPlus(inPlusWhat, 9999, 16, String.format(inPattern, inSubstututes));
    }
}
