package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.tcstore.SAGDSMManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.util.Config;
import com.wm.util.Files;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.NonstopConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.config.TerracottaConfiguration;
import net.sf.ehcache.config.generator.ConfigurationUtil;

public class CacheManagerConfig extends CacheManagerConfigBase {

  //Resource bundle variable
  protected static ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.CacheMsgBundle");

  private static int CM_PARSING_ERR        = 1;
  private static int BAD_CM_FOR_LIC        = 15;
  private static int CM_ILLEGAL_CHARS      = 20;
  private static int CM_START_END          = 21;
  private static int CM_RESERVED_WORD      = 22;
  private static int ERR_UPDATING_CFG      = 23;
  private static int NULL_CM_NAME          = 26;
  private static int DUP_CM_NAME           = 27;
  private static int CM_LIC_VIOLATION      = 39;
  private static int CFG_MISMATCH          = 53;
  private static int FIX_CFG_MISMATCH      = 54;
  private static int CFG_FILE_DEL          = 57;
  private static int NO_BIG_MEM_LIC        = 63;
  private static int READING_CM_CFG        = 65;
  private static int IS_A_SYSTEM_CM        = 66;
  private static int READ_CM_CFG           = 67;
  private static int NO_CM_WITH_SAFE_BOOT  = 68;
  private static int INITIALIZING_CM       = 69;
  private static int CM_INITIALIZED        = 70;
  private static int SHUTTING_DOWN_MSG     = 74;
  private static int SHUTDOWN_MSG          = 75;
  private static int INVALID_CONFIG        = 78;
  private static int CACHE_STORE_DELETE    = 83;
  private static int EXCEPTION             = 9998;

  //Parallel processing settings for reading configurations
  public static final int DEFAULT_CACHE_MANAGER_PARALLEL_THREADS = 5;

  //Property for Cache Manager parallel threads
  public static final String KEY_CACHE_MANAGER_PARALLEL_THREADS = "watt.server.cachemanager.parallelThreads";
  public static final String KEY_CACHE_MANAGER_CONNECT_TIMEOUT = "watt.server.cachemanager.connectTimeout";

  // TC Client Logs location configured by the watt property "watt.server.cachemanager.logsDirectory"
  public static final String KEY_CACHE_MANAGER_LOGS_DIRECTORY = "watt.server.cachemanager.logsDirectory";

  public static final String KEY_CACHE_MAX_ENTRIES_IN_CACHE = "watt.server.cache.maxEntriesInCache";
  public static final long DEFAULT_MAX_ENTRIES_IN_CACHE = -1;

  public static final char FORWARD_SLASH = '/';
  public static final String CORE_CACHE_MANAGER_FILENAME = "ZallaDor-IS-Core.xml";
  public static final String SERVICE_CACHE_MANAGER_FILENAME = "ZallaDor-IS-Services.xml";
  private static boolean isInitialized = false;

  //SCM Manager
  private static SAGCMManager scmm = null;

  //SDS Manager
  private static SAGDSMManager sdsmm = null;

  private static ConcurrentHashMap<String, String> namesToFilenames;

  /**
   * Initializes any cache managers defined in configuration.
   * 
   * @return whether the configurations were read successfully
   */
  public static boolean init() {
    isInitialized = false;
    // An existing client log directory setting is kept; only when none is set does the
    // logs-directory property, or "logs/tc-client-logs", apply. The timeout property, by contrast,
    // is always overwritten, defaulting to 60000 ms.
    if (Strings.isEmpty(
        System.getProperty("com.zallador.tc.client.logs.directory"))){
      System.setProperty("com.zallador.tc.client.logs.directory",
          System.getProperty(KEY_CACHE_MANAGER_LOGS_DIRECTORY, "logs/tc-client-logs"));
    }
    System.setProperty("com.tc.tc.config.total.timeout",
        System.getProperty(KEY_CACHE_MANAGER_CONNECT_TIMEOUT, "60000")); // 60 secs.

    //Inform the cluster manager that the Cache Type Ehcache is used.
    System.setProperty("watt.server.cluster.cacheType", "ehcache");

    // The name-to-file map is replaced on every init, so files registered by an earlier init are
    // forgotten.
    namesToFilenames = new ConcurrentHashMap<String, String>();

    //Check if SsC is TCDB based
    //Register all cache managers specific for V3.
    if(isTCDB()){
      initTcdbEhcacheSupport();
      initTcdbStoreSupport();
    }

    File[] files = getConfigFiles();
    // If the caching directory cannot be listed, listFiles returns null and init counts as
    // successful with no managers.
    if (files != null)
      isInitialized = readConfigurations(files);
    else
      isInitialized = true;
    return isInitialized;
  }

  /**
   * Method to initialize and start Ehcache V3 cache managers.
   */
  private static void initTcdbEhcacheSupport() {
    JournalLogger.logDebugPlus(9999, 17, "Initializing Ehcache for TCDB");
    //Read the cluster name
    String clusterName = Config.getProperty(null, "watt.server.cluster.name");
    // The value read here is discarded; only the cluster name is passed on.
    Config.getProperty(null, "watt.server.cluster.tsaURLs");
    try{
      scmm = SAGCMManager.getInstance();
      
      //Register all cache managers with the V3 implementation.
      File[] v3files = getConfigFiles(getConfigurationTCDBEhcacheDir());
      if (v3files != null){
        for (File file : v3files){
          String fileName = file.toURI().toURL().toString();
          JournalLogger.logDebugPlus(9999, 17, "Reading TCDB Cache Config: " + fileName);
          scmm.registerConfig(fileName, clusterName);
        }

        //Initialize Cache Managers - non blocking call
        scmm.initCacheManagers();
        scmm.dumpCMNames();
      }

    }catch(Throwable e){
      Server.logError(e);
    }
  }

  /**
   * Method to initialize and start SDS managers.
   */
  private static void initTcdbStoreSupport() {
    JournalLogger.logDebugPlus(9999, 17, "Initializing Store for TCDB");
    //Read the cluster name
    String clusterName = Config.getProperty(null, "watt.server.cluster.name");
    try{
      sdsmm = SAGDSMManager.getInstance();

      //Register all store configurations with the dataset manager.
      File[] storeFiles = getConfigFiles(getConfigurationTCDBStoreDir());
      if (storeFiles != null){
        for (File file : storeFiles){
          String fileName = file.toURI().toURL().toString();
          JournalLogger.logDebugPlus(9999, 17, "Reading TCDB Store Config: " + fileName);
          sdsmm.registerConfig(fileName, clusterName);
        }

        //Initialize Dataset Managers
        sdsmm.initDatasetManagers();
        sdsmm.dumpDatasetNames();
      }

    }catch(Throwable e){
      Server.logError(e);
    }
  }

  /**
   * Returns a boolean value indicating whether this class's init() method
   * completed successfully.
   * 
   * @return
   */
  public static boolean isInitialized() {
    return isInitialized;
  }

  private static boolean readConfigurations(File[] files) {
    //gets parallel settings
    int numOfThreads = Integer.getInteger(KEY_CACHE_MANAGER_PARALLEL_THREADS, DEFAULT_CACHE_MANAGER_PARALLEL_THREADS);
    if (numOfThreads < 1) {
      numOfThreads = DEFAULT_CACHE_MANAGER_PARALLEL_THREADS;
    } else if (numOfThreads > 10) {
      numOfThreads = 10;
    }
    final ExecutorService executor = Executors.newFixedThreadPool(numOfThreads);
    ArrayList<Callable<Boolean>> readers = new ArrayList<Callable<Boolean>>(files.length);
    for (File file :files) {
      if (file.isFile() && file.canRead())
        readers.add(new CacheManagerReader(file));
    }
    List<Future<Boolean>> results = null;
    try {
      // invokeAll blocks until every reader has finished, so each Future below is already done and
      // get() does not wait.
      results = executor.invokeAll(readers);
    } catch (InterruptedException e) {
      //restore the interrupt flag
      Thread.currentThread().interrupt();
    } catch (Exception ex) {
      //should not reach here but if it does return false
      return false;
    }

    // The first reader reporting false makes the whole read fail, and the method returns before
    // the executor is shut down.
    for (Future<Boolean> result : results) {
      try {
        if (!result.get()) {
          return false;
        }
      } catch (Exception ex) {
        //should not reach here but if it does return false
        return false;
      }
    }

    //shutdown
    executor.shutdown();
    // Termination is polled in 60 second steps, and an interrupt during the wait is ignored so the
    // loop keeps waiting.
    while (!executor.isTerminated()) {
      try {
        executor.awaitTermination(60, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
      }
    }

    //successfully completed processing of all files
    return true;
  }

  /**
   * Reads a cache manager configuration file from a file and creates a cache manager using the configuration.
   * @param file a configuration file
   * @param checkForDuplicate a flag to check and throw an exception for cache managers with same name parsed
   */
  //Overloading the method to include a parameter that specifies if the Ehcache CacheManager
  //should be created after parsing the configuration or not.
  public static void readConfiguration(File file, boolean checkForDuplicate, boolean createCacheMgr) throws CacheException {
    Configuration cfg = null;
    // A migrated file is parsed and immediately written back, so the file on disk holds the
    // regenerated text. The cfg == null check below then skips a second parse.
    if (CacheManagerMigrator.migrateCacheManager(file)) {
      //The file was migrated. Read the migrated copy.
      JournalLogger.logDebugPlus(READING_CM_CFG, 17, file.getAbsolutePath());
      cfg = ConfigurationFactory.parseConfiguration(file);
      try {
        writeCacheManagerConfig(cfg, file);
      } catch (IOException e) {
        throw new CacheException("Error encountered saving migrated configuration.");
      }
      JournalLogger.logDebugPlus(READ_CM_CFG, 17, new Object[] {cfg.getName(), file.getAbsolutePath()});
    }

    if (cfg == null) {
      // cfg field has not been set yet.
      JournalLogger.logDebugPlus(READING_CM_CFG, 17, file.getAbsolutePath());
      cfg = ConfigurationFactory.parseConfiguration(file);
      JournalLogger.logDebugPlus(READ_CM_CFG, 17, new Object[] {cfg.getName(), file.getAbsolutePath()});
    }

    String cmName = cfg.getName();
    if (cmName == null) {
      // the name was not set
      MessageFormatter formatter = new EhcacheMessageFormatter(bundle);
      String msg = formatter.format(17, NULL_CM_NAME, new Object[] { file.getAbsolutePath() });
      throw new CacheException(msg);
    }

    //check if the name is a known system name in which case clusterize/declusterize based on cluster settings
    //if this is called outside of processing a configuration file, the cluster config should always be processed
    if (isSystemCacheManager(cmName) && toggleCacheManager(cmName)) {
      JournalLogger.logDebugPlus(IS_A_SYSTEM_CM, 17, cmName);
      try {
        // Clustering is applied when already clustered, or when the cluster configuration is set
        // and the server is still starting or the cluster manager is not yet initialized. This
        // lets a system cache manager join the cluster on its first start.
        if (ClusterManager.isCurrentlyClustered() || (ClusterManager.isConfigForCluster() && !Server.isRunning()) || (ClusterManager.isConfigForCluster() && !ClusterManager.isInitialized())) {
          //The configuration is set for a cluster.
          toggleClusterConfigurationFile(file, true, ClusterManager.getTsaURLs());
          //Re parse the clustered configuration from disk
          cfg = ConfigurationFactory.parseConfiguration(file);
          cmName = cfg.getName();
        } else if((!ClusterManager.isConfigForCluster() && !ClusterManager.isPendingRestart()) || !ClusterManager.isCurrentlyClustered()) {
          toggleClusterConfigurationFile(file, false, null);
          //Update the configuration file to declusterize the configuration.

          //Re parse the associated file from disk
          cfg = ConfigurationFactory.parseConfiguration(file);
          cmName = cfg.getName();
        }
      } catch (ServiceException ex) {
        throw new CacheException(ex.getLocalizedMessage());
      }
    }
    
    // From here on every map key and lookup uses the unclustered name, so the same manager is
    // found whether or not the file currently carries a cluster suffix.
    cmName = declusterizeName(cmName);
    
    // check for duplicate names
    if (checkForDuplicate && cacheManagerExists(cmName)) {
      String otherFile = getSimpleFileName(namesToFilenames.get(cmName));
      // This compares simple file names only, so the same file name in another directory counts as
      // the same file.
      if (!file.getName().equals(otherFile)) {
        // the names are different so there is a duplicate
        MessageFormatter formatter = new EhcacheMessageFormatter(bundle);
        String msg = formatter.format(17, DUP_CM_NAME, new Object[] { cmName, otherFile, file.getName() });
        throw new CacheException(msg);
      }
    }
    
    //Transform path attributes of the cfg from canonical to actual (OS specific) path
    convertCanonicalPathToActualPathAndUpdateConfig(cmName, cfg);

    // persist the name of the file for lookups later
    namesToFilenames.put(cmName, file.getAbsolutePath());

    //Create Ehcache Cache Manager from the parsed configuration only if param is true
    if(createCacheMgr) {
      // create the cache manager
      if (!Server.isSafeBoot()) {
        
        // When the license check fails, the name stays mapped to its file but no manager is
        // created. Such a manager can be started again later once the license allows it.
        if (validateLicense(cmName, cfg, true)) {
          JournalLogger.logDebugPlus(INITIALIZING_CM, 17, cmName);
          CacheManager cm = CacheManager.newInstance(cfg);
          JournalLogger.logDebugPlus(CM_INITIALIZED, 17, cmName);
          // check for any config mismatches between the local config file and the distributed one
          checkforConfigMismatches(cfg, cm);
        }
      } else {
        JournalLogger.logDebugPlus(NO_CM_WITH_SAFE_BOOT, 17, cmName);
      }
    }
  }
  
  /**
   * Converts the canonical path set on DiskStoreConfiguration object to actual path(OS specific).
   * 
   *  1. If getPath() is getting diskstore for default cachemanager then replace the canonical path 
   *     to actual path on disk
   *  2. Else do nothing
   *  
   * @param cmName valid cacheManager name.
   * @param cfg Configuration object
   */
  private static void convertCanonicalPathToActualPathAndUpdateConfig(String cmName, Configuration cfg) {
    DiskStoreConfiguration diskStoreConfiguration = cfg.getDiskStoreConfiguration();
    if(diskStoreConfiguration != null) {
      String actualPath = convertCanonicalPathToActualPath(cmName, diskStoreConfiguration.getPath());
      diskStoreConfiguration.setPath(actualPath);
    }
  }
  
  private static String convertCanonicalPathToActualPath(String cmName, String canonicalPath) {
    String actualPath = canonicalPath;
    // Only the default disk store path for this manager is converted; any other path is left as
    // written. The check compares against the forward-slash form.
    if(canonicalPath != null && EhcacheConfigUtil.getDiskStorePath(cmName).equals(canonicalPath)) {
      //canonicalPath set for default Cachemanager, converting to actual path
      actualPath = actualPath.replace(FORWARD_SLASH, File.separatorChar);
    }
    return actualPath;
  }
  
  /**
   * Converts the actual (OS specific) disk store path of the configuration to its canonical form.
   * @param cmName valid cacheManager name.
   * @param cfg Configuration object
   */
  private static void convertActualPathToCanonicalPathAndUpdateConfig(String cmName, Configuration cfg) {
    DiskStoreConfiguration diskStoreConfiguration = cfg.getDiskStoreConfiguration();
    if(diskStoreConfiguration != null) {
      String canonicalPath = convertActualPathToCanonicalPath(cmName, diskStoreConfiguration.getPath());
      diskStoreConfiguration.setPath(canonicalPath);
    }
  }
  
  /**
   * Converts the actual (OS specific) disk store path of the default cache manager to its canonical form.
   * @param cmName valid cacheManager name.
   * @param actualPath the path to convert
   * @return the canonical path, or the given path if it is not the default disk store path
   */
  public static String convertActualPathToCanonicalPath(String cmName, String actualPath) {
    String canonicalPath = actualPath;
    // This is the reverse of the conversion above. A path equal to the default path with
    // separators localized is turned back into the canonical forward-slash form.
    if(actualPath != null && actualPath.equals(EhcacheConfigUtil.getDiskStorePath(cmName).replace(FORWARD_SLASH, File.separatorChar))) {
      //actualPath set for default Cachemanager, converting to canonical path
      canonicalPath = EhcacheConfigUtil.getDiskStorePath(cmName);
    }
    return canonicalPath;
  }

  public static void readConfiguration(File file) throws CacheException {
    readConfiguration(file, true, true);
  }

  /**
   * Compares the local cache configurations with the ones of the distributed caches.
   * This is only to check for mismatched settings so the configs won't be saved.
   * @param localCfg the cm config from the config file on disk
   * @param cm the cache manager created from the configuration
   */
  private static void checkforConfigMismatches(Configuration localCfg, CacheManager cm) {
    Map<String, CacheConfiguration> map = localCfg.getCacheConfigurations();
    Collection<CacheConfiguration> ccfgs = map.values();
    String cName;
    boolean mismatchFound = false;
    CacheConfigDiffer differ = new CacheConfigDiffer();
    for(CacheConfiguration localCcfg : ccfgs) {
      cName = localCcfg.getName();
      Cache cache = cm.getCache(cName);
      if (cache != null && cache.isTerracottaClustered()) {
        //only dig into possible discrepancies if the cache is distributed
        CacheConfiguration distribCcfg = cache.getCacheConfiguration();
        if(differ.configsAreDifferent(localCcfg, distribCcfg)) {
          mismatchFound = true;
          // write a warning
          JournalLogger.logWarning(CFG_MISMATCH, 17, cName, cm.getName());
        }
      }
    }
    if (mismatchFound)
      JournalLogger.logWarning(FIX_CFG_MISMATCH, 17);
  }

  /**
   * Shuts down a running cache manager and re-creates it from its configuration file on disk.
   * @param cacheMgrName the name of the cache manager to reload.
   * @throws CacheException if the configuration file cannot be read.
   * 
   */
  public static void reloadConfiguration(String cacheMgrName) throws CacheException {
    CacheManager cacheManager = getCacheManager(cacheMgrName);
    //is cachemanager exists in this jvm ? (is it initialised) .
    //if yes then reload the configuration.
    if(cacheManager != null && cacheManager.getStatus().equals(Status.STATUS_ALIVE)) {

      // The running manager is shut down before its file is parsed again. Duplicate checking is
      // off because the name is already registered for this same file.
      cacheManager.shutdown();

      //have to reparse the configuration using the resource on disk.
      String fileNm = namesToFilenames.get(declusterizeName(cacheMgrName));

      readConfiguration(new File(fileNm), false, true);
    }
  }

  public static void removeCacheManager(String cacheMgrName) {
    //delete the file from disk
    String cmName = declusterizeName(cacheMgrName);
    // After removal the map entry is gone, so the manager can no longer be found by name. When no
    // entry existed, the file name is rebuilt from the naming convention.
    String fileName = namesToFilenames.get(cmName);
    // could be the case that the name in the configuration file is different than the object's name for
    // some reason. fall back to the file name to delete the file
    if (fileName == null)
      fileName = cacheManagerNameToFileName(cacheMgrName);
    else
      namesToFilenames.remove(cmName);
    //delete the file
    File cfgFile = new File(fileName);
    if (cfgFile.exists())
      cfgFile.delete();

    // if the cache manager is initialized then destroy it
    if(cacheManagerCreated(cmName)) {
      CacheManager cm = getCacheManager(cmName);
      if(cm != null)
        cm.shutdown();
    }
    // finally delete the actual cache store directory if one is used
    File store = new File(Server.getResources().getCacheStoreDir(), cmName);
    boolean deleteStore = Files.rmrf(store);
    // A warning is logged only when the store directory is still present after the delete attempt;
    // a missing directory produces no warning.
    if (store.exists() && !deleteStore) {
      JournalLogger.logWarning(CACHE_STORE_DELETE, 17, new Object[] {cmName, store.getAbsoluteFile(), cmName});
    }
  }

  public static void shutdownCacheManager(String cacheMgrName) throws CacheException {
    if(cacheManagerCreated(cacheMgrName)) {
      CacheManager cm = getCacheManager(cacheMgrName);
      // This has no null check: the manager is looked up by its unclustered name first, so it may
      // differ from the one cacheManagerCreated found under its clustered name.
      if (cm.getStatus().equals(Status.STATUS_ALIVE)) {
        cm.shutdown();
      }
    }
  }

  /**
   * Writes a cache manager configuration to file using naming convention.  The name of
   * the cache manager is pulled from the configuration.  If a cache manager with the
   * same name exists then it will be overwritten.  If not, a new file will be created
   * using Server's cache filename convention and the new name.
   * @param cacheMgrConfig the configuration for the cache manager
   * @param checkForLicense a flag to check if the license required for TSA will be checked
   * @throws IOException
   */
  public static void saveCacheManagerConfig(Configuration cacheMgrConfig, boolean checkForLicense) throws IOException {
    // The cluster suffix is removed before the name is validated, so validation and the saved file
    // name both use the base name.
    String cmName = declusterizeName(cacheMgrConfig.getName());

    //validate the name
    validateName(cmName);
    // On a license failure, the stored configuration is reparsed without creating a manager and
    // then the save is refused. The file on disk is left untouched.
    if (checkForLicense && !validateLicense(cmName, cacheMgrConfig, false)) {
      //an invalid configuration for this license and it more than likely came from the admin UI.
      //re parse the file setting it to what is was on disk and throw an exception
      String fileName = namesToFilenames.get(cmName);
      if (fileName != null)
        readConfiguration(new File(fileName), false, false);
      MessageFormatter formatter = new EhcacheMessageFormatter(bundle);
      String msg = formatter.format(17, CM_LIC_VIOLATION, new Object[] { cmName });
      throw new UnsupportedOperationException(msg);
    } else {
      if(!cacheMgrConfig.getDynamicConfig()) //regardless of whether we are clustered or not the cache configuration should be dynamic so that things work correctly
          cacheMgrConfig.setDynamicConfig(true);
      if(cacheMgrConfig.getUpdateCheck()) // no auto update check needed from server side.
          cacheMgrConfig.setUpdateCheck(false);
      
      //Transform path attributes of the cfg from actual path(OS specific) to canonical path
      convertActualPathToCanonicalPathAndUpdateConfig(cmName, cacheMgrConfig);
    }
    File file = null;
    String fileName = namesToFilenames.get(cmName);
    // An existing manager keeps its previously recorded file path; only a new name gets a file in
    // the caching directory built from the naming convention.
    if (fileName == null) {
      file = new File(getConfigurationDir(), cacheManagerNameToFileName(cmName));
    } else {
      file = new File(fileName);
    }
    writeCacheManagerConfig(cacheMgrConfig, file);
    namesToFilenames.put(cmName, file.getAbsolutePath());
    
    //Roll back path attributes of the cfg(as it is shared) from canonical to actual path(OS specific)
    convertCanonicalPathToActualPathAndUpdateConfig(cmName, cacheMgrConfig);
  }
  
  public static void saveCacheManagerConfig(Configuration cacheMgrConfig) throws IOException {
    //validate the license before saving
    saveCacheManagerConfig(cacheMgrConfig, true);
  }

  public static void writeCacheManagerConfig(Configuration cacheMgrConfig, File outFile) throws IOException {
    String text = ConfigurationUtil.generateCacheManagerConfigurationText(cacheMgrConfig);
    // If write throws, the writer is never closed.
    FileOutputStream fsStream = new FileOutputStream(outFile);
    OutputStreamWriter writer = new OutputStreamWriter(fsStream, "UTF-8");
    writer.write(text);
    writer.close();
  }

  /**
   * Gets a cache manager by it's name.  
   * 
   */
  public static CacheManager getCacheManager(String cacheMgrName) {
    CacheManager cacheMgr = null;
    // Both forms are computed because the running manager may be registered under the clustered or
    // the unclustered name; the declusterized name is tried first.
    String clusterizedName = clusterizeName(cacheMgrName, false);
    String declusterizedName = declusterizeName(cacheMgrName);
    cacheMgr = CacheManager.getCacheManager(declusterizedName);
    if(cacheMgr == null)
      cacheMgr = CacheManager.getCacheManager(clusterizedName);
    return cacheMgr;
  }

  /**
   * Starts a cache manager that is managed by the Cache Manager Manager frontend.
   * If the cache manager is existing and not stopped, this call has no effect, if the cache manager does not exist
   * (i.e. never started by the Cache Manager Manager front end) it will be started.
   */
  public static boolean startCacheManager(String cacheMgrName) {
    boolean started = false;
    // The lookup uses the name exactly as given, while the file lookup below uses the unclustered
    // name. A manager known only by its other name form is therefore treated as not running.
    CacheManager cm = CacheManager.getCacheManager(cacheMgrName);
    //is cm running ?
    if (cm == null || !cm.getStatus().equals(Status.STATUS_ALIVE)) //if not running start it
    {
      String fileNm = namesToFilenames.get(declusterizeName(cacheMgrName));
      if(fileNm != null) {
        // This runs the full read with duplicate checking and creation, so license and safe-boot
        // rules apply as at startup.
        readConfiguration(new File(fileNm));
        started = true;
      }
    }

    return started;
  }

  public static Configuration getCacheManagerConfiguration(String cacheMgrName) {
    Configuration cfg = null;
    String cmName = declusterizeName(cacheMgrName);

    String fileNm = namesToFilenames.get(cmName);
    if(fileNm != null) {
      File file = new File(fileNm);
      if (file.exists()) {
        cfg = ConfigurationFactory.parseConfiguration(file);
      }
    }
    return cfg;
  }

  public static Collection<Configuration> getCacheManagerConfigurations() {
    //scan for .xml files in the configuration directory. For the ones found, create a Configuration object and
    //add to the list to return.
    File[] files = getConfigFiles();
    // Unlike init, this assumes the directory can be listed; a null listing would throw here.
    // Files that fail to parse are logged and skipped.
    ArrayList<Configuration> cfgs = new ArrayList<Configuration>(files.length);
    for (File file : files) {
      if (file.exists()) {
        try {
          cfgs.add(ConfigurationFactory.parseConfiguration(file));
        } catch (CacheException e) {
          JournalLogger.logError(CM_PARSING_ERR, 16, e.getLocalizedMessage());
          AuditLogManager.errorLog(e);
        }
      }
    }
    return cfgs;
  }

  //this would have cm names changed to filesystem appropriate values so it can be used for saved config names
  //or for reports of which configs exists
  public static String cacheManagerNameToFileName(String cacheMgrName) {
    String cmgrName = declusterizeName(cacheMgrName);
    // Dots become hyphens and spaces become underscores, so "ZallaDor.IS.Core" maps to
    // "ZallaDor-IS-Core.xml" after any cluster suffix is removed.
    String fileNm = cmgrName.replace('.', '-');
    fileNm = fileNm.replace(' ' , '_');
    return fileNm + ".xml";
  }

  public static String cacheManagerNameToDirectoryName(String cacheMgrName) {
    String cmgrName = declusterizeName(cacheMgrName);
    // Only dots are replaced here; spaces stay, unlike in the file name.
    String dirNm = cmgrName.replace('.', '-');
    return dirNm;
  }


  /**
   * Enables clustering for all the caches in a system cache manager 
   * @param tsaURLs A comma separated list of string in the form server_address:port 
   * @throws ServiceException
   */
  public static void enableClustering(String tsaURLs, boolean rejoin) throws ServiceException {
    toggleClusterConfigurations(true, tsaURLs, rejoin);
  }

  /**
   * Disables clustering for all the caches in a system cache manager 
   * @throws ServiceException
   */
  public static void disableClustering() throws ServiceException {
    toggleClusterConfigurations(false, null, false);
  }

  /**
   * This method will enable or disable clustering for all system cache managers.
   * *** Note ***:
   * Only system generated caches are modified. User created caches are ignored.
   * @param clustered true to enable clustering, false to disable it
   * @throws ServiceException
   */
  private static void toggleClusterConfigurations(boolean clustered, String tsaURLs, boolean rejoin) throws ServiceException {
    File[] files = null;
    files = getConfigFiles();

    if (files != null) {
      for (File file : files) {
        if (file.isFile() && file.canRead()) {
          toggleClusterConfigurationFile(file, clustered, tsaURLs);
        }
      }
    }
  }


  private static void toggleClusterConfigurationFile(File file, boolean clustered, String tsaURLs) throws ServiceException {
    // We are interested in files only. Also, don't attempt to read anything that is unreadable
    if (file != null && file.isFile() && file.canRead() && isSystemCacheManager(file.getName()) && toggleCacheManager(file.getName())) {
      try {
        // On TCDB-based setups the file is left unchanged, with no error.
        if(!isTCDB()) {
          Configuration cfg = ConfigurationFactory.parseConfiguration(file);
          boolean tsaDefined = tsaURLs != null && !tsaURLs.isEmpty();
          if (isSystemCacheManager(cfg.getName()) && toggleCacheManager(cfg.getName())) {
            String cmName = null;
            // A manager is clustered only when both the flag is set and URLs are given. Enabling
            // without URLs behaves exactly like disabling.
            if (clustered && tsaDefined) {
              cmName = clusterizeName(cfg.getName(), true);
            } else {
              cmName = declusterizeName(cfg.getName());
            }
            cfg.setName(cmName);
            if (clustered && tsaDefined) {
              //Add clustering configuration to cache manager config
              TerracottaClientConfiguration tcc = cfg.getTerracottaConfiguration();
              if (tcc == null) {
                tcc = new TerracottaClientConfiguration();
                cfg.addTerracottaConfig(tcc);
              }
              tcc.setUrl(EhcacheConfigUtil.removeSpaces(tsaURLs));
              // Rejoin is always forced on here, which in toggleClusterCacheConfigs turns on
              // nonstop behavior for every clustered cache.
              tcc.setRejoin(true);
            } else {
              cfg.addTerracottaConfig(null);
            }
            toggleClusterCacheConfigs(cfg, clustered && tsaDefined);
            // The save checks the license, so a system manager that cannot use the TSA fails here.
            // The exception is wrapped as a ServiceException naming the file.
            saveCacheManagerConfig(cfg);
          }
        }
      } catch (Exception ex) {
        JournalLogger.logError(ERR_UPDATING_CFG, 17, file.getName(), ex.getLocalizedMessage());
        // Logging happens before the rethrow, so a single bad file stops the whole loop in
        // toggleClusterConfigurations.
        AuditLogManager.errorLog(ex);
        throw new ServiceException(bundle.getClass(), "17." + ERR_UPDATING_CFG, null, new String[]{file.getName(), ex.getLocalizedMessage()});
      }
    }
  }

  private static void toggleClusterCacheConfigs(Configuration cfg, boolean clustered) {
    Map<String, CacheConfiguration> map = cfg.getCacheConfigurations();
    Collection<CacheConfiguration> ccfgs = map.values();

    for (CacheConfiguration ccfg : ccfgs) {
      TerracottaConfiguration tcc = ccfg.getTerracottaConfiguration();
      // Caches without a Terracotta element are never clustered or unclustered by a toggle.
      if (tcc == null) {
        continue;
      }
      if (clustered) {
        PersistenceConfiguration pcfg = ccfg.getPersistenceConfiguration();
        if(pcfg == null)
          pcfg = new PersistenceConfiguration();
        pcfg.strategy(PersistenceConfiguration.Strategy.DISTRIBUTED);
        ccfg.persistence(pcfg);
        // overflowtooffheap can't be true for distributed mode
        ccfg.setOverflowToOffHeap(false);
        tcc.setClustered(true);
        // This reads the manager-level Terracotta config, which the caller has just set for the
        // clustered case, so it is not null here.
        if (cfg.getTerracottaConfiguration().isRejoin()) {
          NonstopConfiguration nsc = tcc.getNonstopConfiguration();
          if (nsc == null) {
            nsc = new NonstopConfiguration();
          }
          nsc.enabled(true);
          tcc.addNonstop(nsc);
        }

        //Only overwrite if the maxEntriesInCache value in the cache config is set to 0.
        if (ccfg.getMaxEntriesInCache() == 0) {
          //Read the MaxEntriesInCache value set in the watt property and if it is a
          //non-negative long value set that value in the cache config.
          long meic = Long.valueOf(Config.getProperty(String.valueOf(DEFAULT_MAX_ENTRIES_IN_CACHE), KEY_CACHE_MAX_ENTRIES_IN_CACHE));
          if (meic >= 0) {
            ccfg.setMaxEntriesInCache(meic);
          }
        }

        ccfg.addTerracotta(tcc); //update persistence strategy and terracotta config
      } else {
        //unclustered
        if (tcc.isClustered()) {
          tcc.setClustered(false);
        }
        //reset the persistence strategy to NONE unless it is a local one
        PersistenceConfiguration pcfg = ccfg.getPersistenceConfiguration();
        if(pcfg == null) {
          pcfg = new PersistenceConfiguration();
          pcfg.strategy(PersistenceConfiguration.Strategy.NONE);
        } else {
          //check if it was configured for LOCALRESTARTABLE or LOCALTEMPSWAP
          PersistenceConfiguration.Strategy strategy = pcfg.getStrategy();
          // Local persistence strategies survive declustering; every other strategy, including
          // DISTRIBUTED, is reset to NONE.
          if(!strategy.name().equals(PersistenceConfiguration.Strategy.LOCALTEMPSWAP.name()) &&
              !strategy.name().equals(PersistenceConfiguration.Strategy.LOCALRESTARTABLE.name())) {
            pcfg.strategy(PersistenceConfiguration.Strategy.NONE);
          }
        }
        ccfg.persistence(pcfg); //update persistence strategy
      }
    }

  }

  /**
   * This method will check whether an unclustered cache manager with the given name already exists.
   * @param cacheMgrName the name of the cache manager to look up
   * @return TRUE if the cache manager exists, else FALSE
   */
  public static boolean cacheManagerExists(String cacheMgrName) {
    boolean exists = false;
    cacheMgrName = declusterizeName(cacheMgrName);
    //search the list of managed cache managers and compare names
    Set<String> cacheMgrs = namesToFilenames.keySet();
    for(String cm : cacheMgrs) {
      // The match ignores case, so names differing only in case count as the same manager.
      if (cm.equalsIgnoreCase(cacheMgrName)) {
        //found a cache manager with a matching name
        exists = true;
        break;
      }
    }
    return exists;
  }

  /**
   * Returns the configuration file for a cache manager having the specified name.  The file might not exist.
   */
  protected static File getCacheManagerConfigFile(String cacheManagerName) {
    File file = new File(getConfigurationDir(), cacheManagerNameToFileName(cacheManagerName));
    return file;
  }

  /**
   * Determines if a cache manager file with the specified name exists.
   */
  protected static boolean cacheManagerFileExists(String cacheManagerName) {
    File file = getCacheManagerConfigFile(cacheManagerName);
    return file.exists();
  }

  /**
   * Determines whether the specified cache manager has been created. This check does not perform any I/O.
   */
  public static boolean cacheManagerCreated(String name) {
    if(name == null) {
      return false;
    }
    String clusterizedName = clusterizeName(name, false);
    return CacheManager.getCacheManager(clusterizedName) != null;
  }

  /**
   * Determines whether the specified cache manager is alive. This check does not perform any I/O.
   */
  public static boolean cacheManagerAlive(String name) {
    if(name == null) {
      return false;
    }
    String clusterizedName = clusterizeName(name, false);
    boolean alive = false;
    CacheManager cm = CacheManager.getCacheManager(clusterizedName);
    if (cm != null && cm.getStatus().equals(Status.STATUS_ALIVE)) {
      alive = true;
    }
    return alive;
  }

  /**
   * Generate a cache manager name
   * @param majorName the required major part of the name
   * @param minorName the optional minor part of the name
   * @return
   */
  public static String generateCacheManagerName(String majorName, String minorName) {
    if(majorName == null) {
      throw new IllegalArgumentException("majorName is required");
    }

    StringBuffer sb = new StringBuffer();
    sb.append("ZallaDor.");
    sb.append(majorName);
    if(minorName != null) {
      sb.append('.').append(minorName);
    }

    // The cluster name is added only for toggled names while cluster-aware and not TCDB-based. For
    // example, "ZallaDor.IS.Core" in cluster "c1" becomes "ZallaDor.IS.Core.c1".
    if(toggleCacheManager(sb.toString()) && ClusterManager.isClusterAware() && !isTCDB()) {
      sb.append('.').append(ClusterManager.getName());
    }

    return sb.toString();
  }

  //only get files that end with ".xml".
  public static File[] getConfigFiles() {
    return getConfigFiles(getConfigurationDir());
  }
  
  public static File[] getConfigFiles(boolean inTcdbFlag) {
    return inTcdbFlag ? getConfigFiles(getConfigurationTCDBEhcacheDir()) : getConfigFiles(getConfigurationDir());
  }

  private static File[] getConfigFiles(File inConfigDir) {
    return inConfigDir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        if (!name.toLowerCase().endsWith(".xml"))
          return false;
        return true;
      }
    }
    );
  }
  
  /*********************** HELPER METHODS ************************/
  private static String clusterizeName(String cacheMgrName, boolean config) {
    // Both system-name checks reduce to isSystemCacheManager && toggleCacheManager, so only
    // toggled system names get a cluster suffix. A three-part name such as "ZallaDor.IS.Core"
    // with cluster "c1" becomes "ZallaDor.IS.Core.c1"; a four-part name has its old suffix
    // replaced by the current cluster name.
    if(cacheMgrName != null && isSystemCacheManager(cacheMgrName) && (!isSystemCacheManager(cacheMgrName) || toggleCacheManager(cacheMgrName))) {
      // config=true uses the pending cluster name, so a configuration written now already carries
      // the name the cluster will have once the pending change takes effect.
      String clusterNm = config ? ClusterManager.getPendingName() : ClusterManager.getName();
      String delimiter = "\\.";
      String[] parts = cacheMgrName.split(delimiter);
      // When the cluster name is empty, a three-part name is returned as it is.
      if(clusterNm != null && clusterNm.trim().length() > 0 && parts.length == 3) {
        return new StringBuffer(cacheMgrName).append(".").append(clusterNm).toString();
      } else if(parts.length == 4) {
        cacheMgrName = declusterizeName(cacheMgrName);
        // When the cluster name is null here, this appends the text "null".
        return new StringBuffer(cacheMgrName).append(".").append(clusterNm).toString();        
      }
    } 
    return cacheMgrName;
  }

  private static String declusterizeName(String cmName) {

    // Only toggled system names are ever shortened, and only when they have exactly four
    // dot-separated parts. "ZallaDor.IS.Core.c1" becomes "ZallaDor.IS.Core"; any other name is
    // returned unchanged, and null passes straight through.
    if(cmName != null && isSystemCacheManager(cmName) && (!isSystemCacheManager(cmName) || toggleCacheManager(cmName))) {
      String delimiter = "\\.";
      String[] parts = cmName.split(delimiter);

      if(parts.length != 4)
        return cmName;

      StringBuffer name = new StringBuffer(parts[0]);

      for(int i = 1 ; i < 3; i++) {
        name = name.append(".").append(parts[i]);
      }

      return name.toString();
    } 

    return cmName;

  }


  private static void validateName(String name) throws IllegalArgumentException {
    if (name == null) {
      String msg = "Cache Manager name is null.";
      throw new IllegalArgumentException(msg);
    }
    if(CacheManagerUtil.nameContainsSpecialChars(name)) {
      MessageFormatter formatter = new EhcacheMessageFormatter(bundle);
      String msg = formatter.format(17, CM_ILLEGAL_CHARS, new Object[0]);
      throw new IllegalArgumentException(msg);
    }
    if(CacheManagerUtil.nameStartOrEndWithInvalidChar(name)) {
      MessageFormatter formatter = new EhcacheMessageFormatter(bundle);
      String msg = formatter.format(17, CM_START_END, new Object[0]);
      throw new IllegalArgumentException(msg);
    }
    if(CacheManagerUtil.nameContainsOSDeviceName(name)) {
      MessageFormatter formatter = new EhcacheMessageFormatter(bundle);
      String msg = formatter.format(17, CM_RESERVED_WORD, new Object[0]);
      throw new IllegalArgumentException(msg);
    }
  }

  //return the configuration directory
  private static File getConfigurationTCDBEhcacheDir() {
    return Server.getResources().getTCDBCacheDir();
  }
  
  private static File getConfigurationTCDBStoreDir() {
    return Server.getResources().getTCDBStoreDir();
  }
  
  private static File getConfigurationDir() {
    return Server.getResources().getCachingDir();
  }

  private static String getSimpleFileName(String fileNm) {
    int idx = fileNm.lastIndexOf(File.separatorChar);
    // The length check is always true for a found index, so "/a/b.xml" gives "b.xml", and a path
    // with no separator is returned whole. A null argument throws.
    if(idx > -1 && (fileNm.length() > idx))
      return fileNm.substring(idx + 1);
    else
      return fileNm;
  }

  //utility method for determining if the license is valid for TSA and big memory settings
  public static boolean validateLicense(String cacheMgrName, Configuration config, boolean isLoading) {
    boolean isValid = true;
    MessageFormatter formatter = new EhcacheMessageFormatter(bundle);
    String msg = null;

    // A user manager that fails the TSA license check is only logged and reported as invalid. A
    // system manager that cannot use the TSA causes an exception instead.
    if(!isSystemCacheManager(cacheMgrName)) {
      //validate community TSA licensing (TSA FOR IS)
      if (isTSAConfigured(config) && !KeyInfo.getISComponentInfo().isDistributedCacheLicensed()) {
        isValid = false;
        // The error code depends on whether the check happens while loading or while saving, so
        // the log shows which of the two failed.
        int errorCode = isLoading ? BAD_CM_FOR_LIC : CM_LIC_VIOLATION;
        JournalLogger.logError(errorCode, 17, cacheMgrName);
        msg = formatter.format(17, errorCode, new Object[] { cacheMgrName });
        AuditLogManager.errorLog(null, msg);
      }
    } else {
      if (isTSAConfigured(config) && (cacheManagerCannotUseTSA(cacheMgrName))) {
        isValid = false;

        msg = formatter.format(17, INVALID_CONFIG, new Object[] { cacheMgrName });
        throw new UnsupportedOperationException(msg);
      }
    }

    //validate big memory setting
    if (!EhcacheLicenseUtil.isBigMemoryLicensed() && EhcacheConfigUtil.hasBigMemory(config)) {
      isValid = false;

      JournalLogger.logError(NO_BIG_MEM_LIC, 17, cacheMgrName);
      msg = formatter.format(17, NO_BIG_MEM_LIC, new Object[] { cacheMgrName });
      AuditLogManager.errorLog(null, msg);
    }
    return isValid;
  }

  public static boolean isTSAConfigured(String cacheMgrName) {
    Configuration config = getCacheManagerConfiguration(cacheMgrName);
    if(config != null){
      return isTSAConfigured(config);
    }
    return false;
  }
  
  public static boolean isTSAConfigured(Configuration config) {
    return ((config.getTerracottaConfiguration() != null) &&
        (config.getTerracottaConfiguration().getUrl() != null));
  }

  public static boolean isSystemCacheManager(String cacheMgrName) {
    // The check is case-sensitive and throws on a null name.
    if (cacheMgrName.startsWith("ZallaDor")) //System cache managers names always start with "ZallaDor"
      return true;
    return false;
  }

  private static boolean toggleCacheManager(String cacheMgrName) {
    //the services and IData cache managers are never toggled
    if("ZallaDor.IS.Services".equals(cacheMgrName) || "ZallaDor.IS.IData".equals(cacheMgrName)) {
      return false;
    } else
      return true;
  }

  private static boolean cacheManagerCannotUseTSA(String cacheMgrName) {
    if("ZallaDor.IS.Services".equals(cacheMgrName) || "ZallaDor.IS.IData".equals(cacheMgrName)) {
      return true;
    } else
      return false;
  }

  public static boolean isCacheClustered(Ehcache cache) {
    CacheConfiguration cacheConfig = cache.getCacheConfiguration();
    if (cacheConfig != null) {
      TerracottaConfiguration tcc = cacheConfig.getTerracottaConfiguration();
      if (tcc != null) {
        return tcc.isClustered();
      }
    }
    return false;
  }

  public static void shutdown() {

    List<CacheManager> cms = CacheManager.ALL_CACHE_MANAGERS;

    // With no managers registered, no shutdown messages are logged.
    if (cms.size() == 0) {
      return;
    }
    JournalLogger.logDebugPlus(SHUTTING_DOWN_MSG, 17);
    int numOfThreads = Integer.getInteger(KEY_CACHE_MANAGER_PARALLEL_THREADS,
        DEFAULT_CACHE_MANAGER_PARALLEL_THREADS);
    if (numOfThreads < 1) {
      numOfThreads = DEFAULT_CACHE_MANAGER_PARALLEL_THREADS;
    } else if (numOfThreads > 10) {
      numOfThreads = 10;
    }
    ExecutorService executorService = Executors.newFixedThreadPool(numOfThreads);

    for (CacheManager cm : cms) {
      // Only alive managers that are registered in the name map are stopped here. Others are left
      // to their owners.
      if (cm != null && cm.getStatus().equals(Status.STATUS_ALIVE)  && cacheManagerExists(cm.getName())) {
        //shutdown cache manager if alive only
        Runnable worker = new CacheManagerShutdown(cm);
        executorService.execute(worker);
      }
    }
    executorService.shutdown();
    // Termination is polled in 10 second steps and interrupts are ignored, so shutdown waits for
    // every worker to finish.
    while (!executorService.isTerminated()) {
      try {
        executorService.awaitTermination(10, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
      }
    }
    
    //Stop all V3 cache managers
    if(scmm != null){
      JournalLogger.logDebugPlus(9999, 17, "Shutdown V3 Cache Managers");
      scmm.stopCacheManagers();
    }
    JournalLogger.logDebugPlus(SHUTDOWN_MSG, 17);
  }

  private static void printAllCacheManagers() {
    List<CacheManager> cms = CacheManager.ALL_CACHE_MANAGERS;

    for (CacheManager cm : cms) {
      System.out.println("CacheManager : " + cm.getName());

    }

  }

}
