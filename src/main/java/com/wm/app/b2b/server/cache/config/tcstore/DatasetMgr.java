/*
 * Wraps a Terracotta Store DatasetManager built from an XML configuration file named by a URL, and
 * tracks the dataset names that configuration declares. Create it with fromFile, then call init to
 * parse the file and open the manager. Lookups go through getDataset, which only asks the manager
 * for names found in the configuration. A needsRefresh flag ties the lifecycle together: a fatal
 * error reported through assimilateError, or a failed init, or close, raises it, and refresh then
 * builds a replacement manager and clears it.
 */
package com.wm.app.b2b.server.cache.config.tcstore;

import com.terracottatech.store.Dataset;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.StoreOperationAbandonedException;
import com.terracottatech.store.StoreReconnectFailedException;
import com.terracottatech.store.StoreReconnectInterruptedException;
import com.terracottatech.store.Type;
import com.terracottatech.store.configuration.DatasetConfiguration;
import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.indexing.IndexSettings;
import com.terracottatech.store.manager.ConfigurationMode;
import com.terracottatech.store.manager.DatasetManager;
import com.terracottatech.store.manager.DatasetManagerConfiguration;
import com.terracottatech.store.manager.XmlConfiguration;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.util.JournalLogger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DatasetMgr {
    private String dsMgrName;
    private DatasetManager dsMgr;
    private DatasetManagerConfiguration dsmc;
    private Set<String> dsNames;
    private boolean isClustered;
    private String clusterName;
    private String fileName;
    private boolean needsRefresh;

    private static final String DSM_INIT_MSG = "DatasetMgr.init uses dataset mgr: %s, from: %s, clustered? %s";
    private static final String NO_TYPE_MSG = "DatasetMgr.string2Type cannot convert '%s' to Terracotta Store Type";
    private static final String DSM_REFRESH_MSG = "DatasetMgr.refresh reloaded configuration for %s";

    /**
     * Only records the file and cluster name and derives the manager name; nothing is parsed or
     * opened until init runs.
     */
    public static DatasetMgr fromFile(String inFileName, String inClusterName) {
        return new DatasetMgr(inFileName, inClusterName);
    }

    private DatasetMgr(String inFileName, String inClusterName) {
        fileName = inFileName;
        clusterName = inClusterName;
        dsMgrName = extractDatasetManagerNameFrom(fileName);
        dsMgr = null;
        dsNames = new HashSet<>();
        isClustered = (inClusterName == null || inClusterName.length() == 0) ? true : false;
    }

    /**
     * Turns a file URI such as "file:/cfg/my-dsm.xml" into "my.dsm" by taking the last path
     * element "my-dsm.xml", dropping ".xml" and replacing each '-' with '.'.
     */
    private String extractDatasetManagerNameFrom(String inFileUrl) {
        String returnName = inFileUrl;
        try {
            // Paths.get needs an absolute URI whose scheme has a file system provider, so a
            // relative or unknown-scheme string lands in the catch.
            URI fileUri = new URI(inFileUrl);
            Path dsmFilePath = Paths.get(fileUri);
            String nameWExt = dsmFilePath.getFileName().toString();

            // drop the filename extension
            int extIndex = nameWExt.lastIndexOf(".");
            // A name without a dot keeps its whole text; with several dots only the last suffix is
            // removed, so "a.b.xml" becomes "a.b".
            String fileName = extIndex == -1 ? nameWExt : nameWExt.substring(0, extIndex);

            // restore the embedded DatasetManager name
            returnName = fileName.replace('-', '.');
        } catch (Exception e) {
            // On any failure the input string itself is returned unchanged as the manager name.
            String msg = CacheManagerUtil.formatMessage(7, 16, inFileUrl, e);
            logError(msg, e);
            e.printStackTrace(System.err);
        }
        return returnName;
    }

    /**
     * Loads the DatasetManagerConfiguration from the configured file and creates the DatasetManager.
     */
    public void init() {
        try {
            // The file name must be a full URL here, so a plain path fails with
            // MalformedURLException and leaves the manager unopened.
            URL fileUrl = new URL(fileName);
            dsmc = XmlConfiguration.parseDatasetManagerConfig(fileUrl);
            dsMgr = DatasetManager.using(dsmc, ConfigurationMode.AUTO);
            dsNames = extractDatasetNames(dsmc);
            DatasetManagerConfiguration.Type dsmType = dsmc.getType();
            // The value set by the constructor is replaced by the type the configuration itself
            // reports.
            isClustered = dsmType == DatasetManagerConfiguration.Type.CLUSTERED ? true : false;
            // Passing false only clears the flag; it never closes the manager just created.
            setNeedsRefresh(false);
        } catch (MalformedURLException | StoreException e) {
            String msg = CacheManagerUtil.formatMessage(8, 16, fileName, e);
            logError(msg, e);
            // Set directly rather than through setNeedsRefresh, so refresh retries later; dsMgr
            // stays null after a first failed init.
            needsRefresh = true;
        }
        logDebugPlus(3, DSM_INIT_MSG, dsMgrName, fileName, isClustered);
    }

    /**
     * Dataset names are the keys of the configuration's dataset map, so only datasets declared in
     * the XML are ever served.
     */
    private static Set<String> extractDatasetNames(DatasetManagerConfiguration inCfg) {
        Map<String, DatasetManagerConfiguration.DatasetInfo<?>> dsMap = inCfg.getDatasets();
        return dsMap.keySet();
    }

    String getName() {
        return dsMgrName;
    }

    DatasetManagerConfiguration getManagerConfiguration() {
        return dsmc;
    }

    public Set<String> getDatasetNames() {
        return Collections.unmodifiableSet(dsNames);
    }

    public boolean isClusterEnabled() {
        return isClustered;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getConfigurationFileName() {
        return fileName;
    }

    /**
     * Resolves the type name through string2Type, then does the same configured-name check as the
     * Type overload.
     */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> Dataset<T> getDataset(String inDsName, String inTypeName) throws StoreException {
        Type<T> dsType = string2Type(inTypeName);
        return getDataset(inDsName, dsType);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Comparable<T>> Type<T> string2Type(String inTypeStr) {
        Type<T> returnType = null;

        // The name is upper-cased first, so "string" and "STRING" resolve to the same enum
        // constant; the ordinal then selects the matching store Type.
        Type.Enum e = Type.Enum.valueOf(inTypeStr.toUpperCase());
        if (e != null) {
            int eOrd = e.ordinal();
            returnType = (Type<T>) Type.fromOrdinal(eOrd);
        } else {
            logInfo(NO_TYPE_MSG, inTypeStr);
        }

        return returnType;
    }

    public <T extends Comparable<T>> Dataset<T> getDataset(String inDsName, Type<T> inType) throws StoreException {
        Dataset<T> returnDataset = null;

        // Names not declared in the configuration give null without contacting the manager.
        if (dsNames.contains(inDsName)) {
            returnDataset = dsMgr.getDataset(inDsName, inType);
        }

        return returnDataset;
    }

    public <T extends Comparable<T>> Dataset<T> getDataset(String inDsName, Class<T> inType) throws StoreException {
        // Maps a JDK class to the matching store Type before the normal lookup.
        Type<T> tcType = Type.forJdkType(inType);
        return getDataset(inDsName, tcType);
    }

    /**
     * Clearing dsmc forces the next refresh to re-parse the file instead of reusing the old
     * configuration.
     */
    public void close() {
        if (dsMgr != null) {
            dsMgr.close();
        }
        dsmc = null;
        needsRefresh = true;
    }

    /**
     * Gives the same answer as isFatal; the manager argument is not consulted.
     */
    public static boolean checkConnection(DatasetMgr inMgr, Throwable inExcept) {
        return isFatal(inExcept);
    }

    /**
     * Only a failed reconnect counts as fatal; every other throwable, and null, gives false.
     */
    public static boolean isFatal(Throwable inExcept) {
        return inExcept instanceof StoreReconnectFailedException;
    }

    /**
     * True for an abandoned operation or an interrupted reconnect; these do not make isFatal true,
     * so they never trigger a refresh.
     */
    public static boolean isUncertain(Throwable inExcept) {
        return inExcept instanceof StoreOperationAbandonedException || inExcept instanceof StoreReconnectInterruptedException;
    }

    /**
     * A fatal error raises the flag and closes the manager; null or any non-fatal throwable sets
     * the flag to false.
     */
    public boolean assimilateError(Throwable inExcept) {
        boolean rc = isFatal(inExcept);
        setNeedsRefresh(rc);
        return rc;
    }

    public DatasetManager getDSM() {
        return dsMgr;
    }

    /**
     * Create a new DatasetManager, reloading the DatasetManagerConfiguration from its captured filename if it was released.
     *
     * @return true if a new DatasetManager was obtained
     */
    public boolean refresh() {
        // Returns false when no refresh was pending as well as when creating the manager failed;
        // in the failure case the flag stays set, so the next call retries.
        boolean rc = false;
        if (needsRefresh) {
            DatasetManager newMgr = null;
            try {
                // dsmc is only null after close, so after a fatal error the configuration already
                // in memory is reused.
                if (dsmc == null) {
                    URL fileUrl = new URL(fileName);
                    dsmc = XmlConfiguration.parseDatasetManagerConfig(fileUrl);
                }
                newMgr = DatasetManager.using(dsmc, ConfigurationMode.AUTO);
                logDebugPlus(3, DSM_REFRESH_MSG, dsMgrName);
            } catch (Exception e) {
                String msg = CacheManagerUtil.formatMessage(9, 16, dsmc, e);
                logError(msg, e);
                rc = false;
            }
            // The manager, dataset names and flag change together only on success, so a failed
            // attempt leaves earlier state untouched.
            if (newMgr != null) {
                dsMgr = newMgr;
                dsNames = extractDatasetNames(dsmc);
                rc = true;
                setNeedsRefresh(false);
            }
        }
        return rc;
    }

    /**
     * Raising the flag closes and drops the current manager at once, so no later call reaches a
     * manager that has been marked broken.
     */
    private void setNeedsRefresh(boolean inFlag) {
        needsRefresh = inFlag;
        if (needsRefresh && dsMgr != null) {
            dsMgr.close();
            dsMgr = null;
        }
    }

    public boolean needsRefresh() {
        return needsRefresh;
    }

    /**
     * Write detailed options of the given DatasetManagerConfiguration to the server log
     *
     * @param inConfig DatasetManagerConfiguration to dump
     */
    public static void dumpDsDetails(final DatasetManagerConfiguration inConfig) {
        // Logs one line for the configuration, then the dataset count, then each dataset's type
        // and indexed cells through dumpDetails.
        logInfo("DatasetMgr - config details for %s:", inConfig.toString());
        Map<String, DatasetManagerConfiguration.DatasetInfo<?>> dsMap = inConfig.getDatasets();
        logInfo("...%d datasets:", dsMap.size());
        if (dsMap.size() > 0) {
            dsMap.forEach((key, value) -> {
                logInfo("...ds: %s", key);
                dumpDetails(value);
            });
        }
    }

    /**
     * Write detailed options of the given DatasetInfo to the server log
     *
     * @param inInfo DatasetInfo to dump; the DatasetConfiguration includes a Map of indexed cells
     */
    public static void dumpDetails(DatasetManagerConfiguration.DatasetInfo<?> inInfo) {

        logInfo("......type: %s", inInfo.getType());

        DatasetConfiguration dsCfg = inInfo.getDatasetConfiguration();
        // Only the keys of the index map are logged, as cell name and cell type; the index
        // settings are not written.
        Map<CellDefinition<?>, IndexSettings> ndxMap = dsCfg.getIndexes();
        logInfo("......%d indexed cells:", ndxMap.size());
        if (ndxMap.size() > 0) {
            ndxMap.forEach((key, value) -> {
                logInfo(".........cell; name: %s, type: %s", key.name(), key.type());
            });
        }
    }

    /**
     * Formats with String.format before handing the text to the journal logger at info level.
     */
    private static void logInfo(String inPattern, Object... inSubstitutes) {
        JournalLogger.logInfo(9999, 16, String.format(inPattern, inSubstitutes));
    }

    private static void logError(String inMsg, Throwable inExcept) {
        JournalLogger.logError(9998, 16, inMsg, inExcept);
    }

    /**
     * inPlusWhat is the debug detail level; every caller here passes 3.
     */
    private static void logDebugPlus(int inPlusWhat, String inPattern, Object... inSubstututes) {
        JournalLogger.logDebugPlus(inPlusWhat, 9999, 16, String.format(inPattern, inSubstututes));
    }
}
