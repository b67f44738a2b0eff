package com.wm.app.b2b.server.cache.config.tcstore;

import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of DatasetMgr objects keyed by the name derived from each configuration file. It is
 * held as a process-wide instance.
 */
public class SAGDSMManager {
    private static final int DEFAULT_DS_SHARING_LIMIT = 50;

    private static SAGDSMManager _sagdsmm = null;

    private Map<String, DatasetMgr> _dsmMap;

    private static final String REG_MGRS_MSG = "Registered DatasetManagers for %s";
    private static final String REG_DS_MSG = "Registered Dataset: %s for %s";
    private static final String NO_MGR_MSG = "SAGDSMManager.lookupConfigurationFileName(%s) found no DsMgr";
    private static final String FOUND_MGR_MSG = "SAGDSMManager.lookupConfigurationFileName(%s) found DsMgr: %s";
    private static final String INIT_DS_MGR_MSG = "Initializing Dataset Manager: %s";
    private static final String START_DS_MGR_MSG = "Starting Dataset Manager: %s";
    private static final String NON_START_DS_MGR_MSG = "Unable to start Dataset Manager: %s; not found";
    private static final String STOP_DS_MGR_MSG = "Stopping Dataset Manager: %s";
    private static final String NON_STOP_DS_MGR_MSG = "Unable to stop Dataset Manager: %s; not found";
    private static final String CLOSE_DS_MGR_MSG = "Closing Dataset Manager: %s";

    public static SAGDSMManager getInstance() {
        // Lazy creation is unsynchronized. Any call to the public constructor also replaces the
        // shared instance.
        return _sagdsmm == null ? (_sagdsmm = new SAGDSMManager()) : _sagdsmm;
    }

    public SAGDSMManager() {
        _dsmMap = new HashMap<>();
        _sagdsmm = this;
    }
    
    /**
     * Accessor for DatasetMgr configuration objects
     *
     * @param inDsMgrName name of the desired DatasetMgr configuration object
     * @return desired DatasetMgr, or null if not found
     */
    public DatasetMgr getDatasetMgr(String inDsMgrName) {
        return _dsmMap.get(inDsMgrName);
    }

    /**
     * Is the specified DatasetMgr clustered?
     *
     * @param inDsmName name of the DatasetMgr
     * @return true if the DatasetMgr is cluster enabled
     */
    public boolean isClustered(String inDsmName) {
        // Throws NullPointerException for an unregistered name.
        return _dsmMap.get(inDsmName).isClusterEnabled();
    }

    /**
     * Log the dataset names of the specified DatasetMgr.
     *
     * @param inDsMgrName name of DatasetMgr to be dumped
     */
    public void dumpDatasetNames(String inDsMgrName) {

        logInfo("Registered DatasetManagers: %s", inDsMgrName);

        // Throws NullPointerException for an unregistered name.
        DatasetMgr nextDsm = _dsmMap.get(inDsMgrName);
        Set<String> dsNames = nextDsm.getDatasetNames();
        for (String dsn : dsNames) {
            logInfo("With Dataset: %s", dsn);
        }
    }

    /**
     * Obtain the names of all registered DatasetMgrs
     *
     * @return names of all registered DatasetMgrs
     */
    public String[] listDatasetManagerNames() {
        List<String> returnList = new ArrayList<>();
        // Keys are the same names returned by getName(), so this lists the keys.
        for (String nextName : _dsmMap.keySet()) {
            DatasetMgr nextDsm = _dsmMap.get(nextName);
            returnList.add(nextDsm.getName());
        }
        return returnList.toArray(new String[returnList.size()]);
    }

    public String[] listDatasetNames(String inDsMgrName) {
        Set<String> returnSet = new HashSet<>();
        DatasetMgr dsm = _dsmMap.get(inDsMgrName);
        if (dsm != null) {
            // An unregistered name yields an empty array.
            returnSet = dsm.getDatasetNames();
        }
        return returnSet.toArray(new String[returnSet.size()]);
    }

    /**
     * Log the dataset names of every registered DatasetMgr.
     */
    public void dumpDatasetNames() {

        for (String nextName : _dsmMap.keySet()) {
            logInfo(REG_MGRS_MSG, nextName);

            DatasetMgr nextDsm = _dsmMap.get(nextName);
            Set<String> dsNames = nextDsm.getDatasetNames();
            for (String dsn : dsNames) {
                logInfo(REG_DS_MSG, dsn, nextName);
            }
        }
    }

    /**
     * Register a DatasetMgr for the given configuration file.
     */

    public void registerConfig(String fileName, String clusterName) {
        // The lock guards registration against init, start and stop. The getters read the map
        // without it.
        synchronized (_dsmMap) {
            try {
                DatasetMgr dsMgr = DatasetMgr.fromFile(fileName, clusterName);
                // Two files that map to the same name leave only the later one registered.
                _dsmMap.put(dsMgr.getName(), dsMgr);
            } catch (Exception e) {
                Server.logError(e);
            }
        }
    }

    /**
     * @return the default dataset sharing limit
     */
    public int getDatasetSharingLimit() {
        // Fixed value. It is not read from any configuration.
        return DEFAULT_DS_SHARING_LIMIT;
    }

    /**
     * Initialize hash-map of Dataset Manager with dataset configuration obtained from respective XML files (registered via
     * registerConfig()).
     */
    public void initDatasetManagers() {
        synchronized (_dsmMap) {
            for (DatasetMgr dsMgr : _dsmMap.values()) {
                try {
                    logDebugPlus(3, INIT_DS_MGR_MSG, dsMgr.getName());
                    // init() logs its own parse and store failures. The catch here only stops
                    // other exceptions from skipping the remaining managers.
                    dsMgr.init();
                } catch (Exception e) {
                    Server.logError(e);
                }
            }
        }
    }

    /**
     * refresh specific Dataset Manager.
     *
     * @param inDsMgrName name of the Dataset Manager to refresh
     */
    public void startDatasetManager(String inDsMgrName) {
        synchronized (_dsmMap) {
            DatasetMgr targetMgr = _dsmMap.get(inDsMgrName);
            if (targetMgr != null) {
                logDebugPlus(3, START_DS_MGR_MSG, targetMgr.getName());
                // Only takes effect if the manager is marked as needing a refresh, for example
                // after stopDatasetManager.
                targetMgr.refresh();
            } else {
                logDebugPlus(3, NON_START_DS_MGR_MSG, inDsMgrName);
            }
        }
    }

    /**
     * Stop specific Dataset Manager.
     *
     * @param inDsMgrName name of the Dataset Manager to stop
     */
    public void stopDatasetManager(String inDsMgrName) {
        synchronized (_dsmMap) {
            DatasetMgr targetMgr = _dsmMap.get(inDsMgrName);
            if (targetMgr != null) {
                logDebugPlus(3, STOP_DS_MGR_MSG, targetMgr.getName());
                // Closes the store connection and drops the configuration. A later start re-reads
                // the file.
                targetMgr.close();
            } else {
                logDebugPlus(3, NON_STOP_DS_MGR_MSG, inDsMgrName);
            }
        }
    }

    /**
     * Close and release all DatasetManagers.
     */
    public void stopDatasetManagers() {
        synchronized (_dsmMap) {
            for (Map.Entry<String, DatasetMgr> nextEntry : _dsmMap.entrySet()) {
                logDebugPlus(3, CLOSE_DS_MGR_MSG, nextEntry.getValue().getName());
                nextEntry.getValue().close();
            }
        }
    }

    public String lookupConfigurationFileName(String inDsMgrName) {
        DatasetMgr targetMgr = _dsmMap.get(inDsMgrName);
        String returnName = null;

        if (targetMgr == null) {
            logInfo(NO_MGR_MSG, inDsMgrName);
        } else {
            logInfo(FOUND_MGR_MSG, inDsMgrName, targetMgr);
            returnName = targetMgr.getConfigurationFileName();
        }
        return returnName;
    }

    private static void logInfo(String inPattern, Object... inSubstututes) {
        JournalLogger.logInfo(9999, 16, String.format(inPattern, inSubstututes));
    }

    private static void logDebugPlus(int inPlusWhat, String inPattern, Object... inSubstututes) {
        JournalLogger.logDebugPlus(inPlusWhat, 9999, 16, String.format(inPattern, inSubstututes));
    }
}
