package com.wm.app.b2b.server.cluster;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.ClusterQuiesceHandler;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class is responsible for managing a cluster of IS servers.
 *
 * All state is held in static fields. The createDataStores method creates
 * the CMStore that keeps the cluster member information.
 *
 */
public class ClusterManager
{

    public static final String WATT_SERVER_SCHEDULER_LOGICAL_HOSTNAME = "watt.server.scheduler.logical.hostname";

    public static final int
            CLUSTER_NODE_NAME            = 168,
            EMBEDDED_DB                  = 164,
            SET_SETTINGS                 = 107,
            NOT_SET_SETTINGS             = 128,
            RESTART_SERVER               = 143,
            BAD_INTEGER                  = 149;

    private static final int NOT_ADDED_TO_CLSTR = 104, CLUSTER_ENABLED = 105, CLUSTER_INFO = 106, ADDED_TO_CLUSTER =
        109, LEAVING_CLUSTER = 110, TSAURL_NOT_SET = 159,
EMBEDDED_DB_DISABLED = 167,
                             BAD_LOGICAL_NODE_NAME = 169, QUIESCE_MODE_ENABLED = 185;



    // global values
    private static boolean gCacheError = false;
    private static CMStore gClusterStore;

    private static final String OPE_REMOTE_HANDLE_PREFIX = "wm.is.admin.remote.server.";

    private static Boolean gPendingRestart = Boolean.FALSE;
    private static String gClusterName = "";
    private static boolean gEnabled = false; //is the clustering loaded
    private static String gNodeName; //node name
    private static Boolean gAware = Boolean.FALSE; //node is cluster aware
    private static boolean isClusteringLicensed = false;

    /**
     * Indicates the server should be shutdown in case the cluster failed to
     * start.
     *
     * See {@link #ACTION_ON_STARTUP_ERROR_PROP} for more detail.
     */
    public static final String ACTION_SHUTDOWN = "shutdown";

    /**
     * Indicates the server should be started in standalone mode in case the
     * cluster failed to start.
     *
     * See {@link #ACTION_ON_STARTUP_ERROR_PROP} for more detail.
     */
    public static final String ACTION_START_STAND_ALONE = "standalone";

    /**
     * Indicates the server should be put into quiesce mode in case
     * the cluster failed to start.
     *
     * See {@link #ACTION_ON_STARTUP_ERROR_PROP} for more detail.
     */
    public static final String ACTION_QUIESCE = "quiesce";

    /**
     * Default behavior in case the cluster failed to start.
     *
     * See {@link #ACTION_ON_STARTUP_ERROR_PROP} for more detail.
     */
    public static final String DEFAULT_ACTION_ON_STARTUP_ERROR = ACTION_START_STAND_ALONE;

    /**
     * This config parameter provides configurable behavior of Integration
     * Server in case the cluster failed to start.
     *
     * <p>Possible values:</p>
     *
     * <ul>
     * <li>{@link #ACTION_SHUTDOWN} - Shuts down the IS server.</li>
     * <li>{@link #ACTION_START_STAND_ALONE} - Starts IS in standalone mode.</li>
     * <li>{@link #ACTION_QUIESCE} - Puts IS in Quiesce mode.</li>
     * </ul>
     *
     */
    public static final String ACTION_ON_STARTUP_ERROR_PROP = "watt.server.cluster.action.errorOnStartup";


    /**
     * This is read once at class load, so later config changes need a restart to take effect.
     */
    private static final String actionOnError = Config.getProperty(DEFAULT_ACTION_ON_STARTUP_ERROR, ACTION_ON_STARTUP_ERROR_PROP);

    /**
     * This config indicates whether the quiesce mode support is enabled or not for the cluster nodes.
     * By default quiesce mode is supported for cluster environments.
     */
    private static final boolean quiesceEnabledForCluster = Config.getBooleanProperty(true, "watt.server.cluster.quiesce.enabled");

    private static boolean isInitialized = false;

    /**
     * Returns the cluster name
     *
     * @return The cluster name
     */
    public static String getName()
    {
        return gClusterName;
    }

    /**
     * Returns the configured cluster name
     */
    public static String getPendingName() {
        // When no cluster name is configured, the node name is used, as init does.
        String name = Config.getProperty(gNodeName,
                                         "watt.server.cluster.name");
        return name;
    }
    
    /**
     * Indicates whether the quiesce mode support is enabled for cluster node.
     * By default, quiesce support is enabled in a cluster node.
     * 
     * This method returns true only when quiesce support is enabled and
     * Integration Server is licensed for the 'Clustering' feature.
     *
     */

    public static boolean isQuiesceEnabledForCluster() {
        return quiesceEnabledForCluster && isClusteringLicensed;
    }



    /**
     * Indicates that the server is pending restart
     * @return - restart pending
     */
    public static boolean isPendingRestart() {
        // This locks on the current Boolean value; because the setter replaces that object, a
        // reader and a writer can hold different locks.
        synchronized (gPendingRestart) {
            return gPendingRestart;
        }
    }

    /**
     * Set the Restart Pending flag
     */
    public static void setPendingRestart() {
        synchronized (gPendingRestart) {
            gPendingRestart = Boolean.TRUE;
        }
    }

    /**
     * Indicates that the server is clustered aware.
     *
     * (While the server is in the process of becoming clustered aware, this
     * method will return false. Typically the time frame should be very small
     * though.)
     *
     * @return - true if the node is cluster aware or clustering is loaded,
     *         and clustering is licensed
     */
    public static boolean isClusterAware()
    {
        // Clustering is on only with a license, even when the aware flag or the enabled flag is
        // set.
        synchronized (gAware) {
            return (gAware || gEnabled) && isClusteringLicensed;
        }
    }

    /**
     * Indicates that the server is configured to be clustered aware.
     *
     */
    public static boolean isConfigForCluster() {
        // This reads a JVM system property, not the server config.
        return Boolean.getBoolean("watt.server.cluster.aware");
    }

    /**
     * Sets the cluster state
     */
    public static void setClusterAware(Boolean val) {
        // gAware is reassigned under the lock on its old value, so the next caller locks a
        // different object.
        synchronized (gAware) {
            gAware = val;
        }
    }

      public static boolean isInitialized()
      {
        return isInitialized;
    }
    
    public static void setClusteringLicensed(boolean isLicensed)
    {
        isClusteringLicensed = isLicensed;
    }


    /**
     * Indicates that cluster is limited to the currently connected cache through CacheManager
     */
     public static boolean isCurrentlyClustered() {
        if (gClusterStore==null)
            return false;
        return(gClusterStore.isClustered());
    }

    /**
     * Creates the data stores as necessary to maintain the clustered cache
     * Also makes cluster aware valid
     *
     * @throws Exception
     *             (CMException, IOException, etc.)
     */
    public static void createDataStores() throws Exception
    {
        try {
            // The store is created only after init has set the aware flag, so call order matters.
            if (isClusterAware()) {
                String logicalServerName = getLogicalServerName();
                gClusterStore = CMStore.create(logicalServerName);
                // The store may report an error through the flag without throwing; clustering then
                // stays disabled.
                if (!clusterError()) {
                    JournalLogger.logDebugPlus(4, CLUSTER_INFO, 33,
                                               gClusterStore.toString());
                    JournalLogger.logDebug(ADDED_TO_CLUSTER, 33,
                                           gClusterStore.getServerName());
                    enable();
                }
            }
        }
        // if the cluster store could not be created, log it and disable clustering
        catch (Exception e) {
            JournalLogger.logDebug(NOT_ADDED_TO_CLSTR, 33, e.getMessage());
            disable();
            // The exception is rethrown after disabling, so init's handler also sets the error
            // flag.
            throw e;
        }
    }

    /**
     * registers the cluster handler with quiesce mode Manager
     */
    public static void initQuiesceHandler() {
        if (isQuiesceEnabledForCluster()) {
            QuiesceAssetHandler quiesceHandler =
                new ClusterQuiesceHandler();
            QuiesceModeManager quiesceManager =
                QuiesceModeManager.getInstance();
            quiesceManager.registerHandler(quiesceHandler);
        }
    }

        /*
         * this will initialize the cluster manager
         */
        public static void init() throws Exception
        {
            String hostName =
                Config.getLocalHost().getCanonicalHostName();

            String port = Config.getProperty("5555", "watt.server.port");

            // The node name is rebuilt on every call, even when clustering is already loaded.
            gNodeName = IPAddressUtil.concatHostAndPortString(hostName, port);

            try {
                // nothing to do if clustering is already loaded
                if (gEnabled == true)
                    return;
                // we always say we are not cluster aware until we pass our checks
                setClusterAware(Boolean.FALSE);
                // ensure we are disabled
                disable();

                boolean clusterAware =
                    Boolean.getBoolean("watt.server.cluster.aware");
                if (clusterAware) {
                    IJDBCConnPool pool =
                        JDBCConnectionManager.getConnPool("ISInternal");
                    // Vendor 0 is refused unless the test property allows it; clustering is then
                    // off but init goes on to the later checks.
                    if (pool == null || (pool.getDBVendor() == 0 && !Boolean.getBoolean("test.cluster.withDerby"))) {
                        ResourceBundle bundle =
                            ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
                        String msg =
                            JournalLogger.getString(bundle, 33,                                    ClusterManager.EMBEDDED_DB_DISABLED,
                                                    null);
                        AuditLogManager.errorLog(new CMException(msg));
                        JournalLogger.logError(ClusterManager.EMBEDDED_DB_DISABLED,
                                               33, (Object[])null);
                        clusterAware = false;
                        setClusterError(true);
                    }


                    // set cluster name
                    gClusterName =
                            Config.getProperty(gNodeName, "watt.server.cluster.name");

                }
                QuiesceModeManager quiesceManager =
                    QuiesceModeManager.getInstance();
                // Clustering is skipped when the server starts in quiesce mode and is not yet
                // running.
                if (clusterAware && quiesceEnabledForCluster &&
                    quiesceManager.isQuiesceMode() && !Server.isRunning()) {
                    clusterAware = false;
                    JournalLogger.logCritical(ClusterManager.QUIESCE_MODE_ENABLED,
                                              33);
                }
                // if we are incorrectly configured for a TSA, don't do anything more
                String tsaURLs = System.getProperty("watt.server.cluster.tsaURLs");

                // A null or empty TSA URL list disables clustering and sets the error flag.
                if (clusterAware && (tsaURLs == null || tsaURLs.isEmpty()) ){
                    ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
                    String msg = JournalLogger.getString(bundle,33,ClusterManager.TSAURL_NOT_SET,null);

                    AuditLogManager.errorLog(new CMException(msg));
                    JournalLogger.logError(ClusterManager.TSAURL_NOT_SET, 33, (Object[])null);
                    clusterAware = false;
                    setClusterError(true);
                }
                // set the aware flag last
                setClusterAware(clusterAware);
                // create the cache and populate our datastore
                createDataStores();
                if (isClusterAware()) {
                    // set the UI message
                    JournalLogger.logDebugPlus(4, CLUSTER_ENABLED, 33);
                }
                isInitialized = true;
                // This is written without the lock on gPendingRestart.
                gPendingRestart = Boolean.FALSE; // clear flag
            } catch (Exception ex) {
                // On failure the enabled flag and the error flag are both reset before rethrowing.
                gEnabled = false;
                setClusterError(true);
                throw ex;
            }
        }

        /*
         * shutdown the cluster
         */
        public static void shutdown()
        {
            try{
                // When enabled, the store is closed only if the node is also aware; otherwise any
                // existing store is closed. Close errors are logged and not thrown.
                if (gEnabled) {
                    try {
                        if (isClusterAware()) {
                            // close the cache
                            gClusterStore.close();
                            JournalLogger.logDebug(LEAVING_CLUSTER, 33,
                                                   gClusterStore.getServerName());
                            setClusterAware(false);
                        }
                    } catch (Exception e) {
                        JournalLogger.log(9998, 33, e);
                    }
                } else {
                    try {
                        if (gClusterStore != null)
                            gClusterStore.close();
                    } catch (Exception ex) {
                        JournalLogger.log(9998, 33, ex);
                    }
                }
            }finally{
                gClusterStore = null;
                gEnabled = false;
                setClusterError(false);
                isInitialized = false;
            }
        }

    public static void updateServerStats(Values values) {
        updateServerStats(values, true);
    }

    /**
     Update the server based information into the cluster cache
     */
    public static void updateServerStats(Values values, boolean checkIfServerRunning)
    {

        // By default stats are pushed only when the server is running; pass false to skip that
        // check.
        if (isClusterAware() && gEnabled && (!checkIfServerRunning || Server.isRunning()) )
        {
            try
            {
                gClusterStore.updateServerStats(values);
                JournalLogger.logDebugPlus(4, 117, 33);
            }
            catch(CMException cme)
            {
                JournalLogger.logDebugPlus(3, 9998, 33,cme );
            }
        }
    }

    public static String getTsaURLs()
    {
        String tsaUrls = Config.getProperty("", "watt.server.cluster.tsaURLs");
        // Until a restart is pending, the live store's URLs take precedence over the config.
        if(!gPendingRestart && gClusterStore != null)
            tsaUrls = gClusterStore.getTsaURLs();
        return tsaUrls;
    }

    public static String getCacheName()
    {
        String cacheName = null;
        if(gClusterStore != null)
            cacheName = gClusterStore.getCacheName();
        return cacheName;
    }

    /**
     * Get the names, service host and port for each node within the cluster.
     */
    public static String[] getClusterHostNames()
    {
        if (gClusterStore == null)
        {
            // while cluster is disabled, at least return our own host
            String [] hostAndPort = IPAddressUtil.splitHostAndPortString(gNodeName);
            // Only the host part of the node name is returned, as a single-element array.
            return new String[] {hostAndPort[0]};
        }
        else
        {
            return gClusterStore.getClusterHostNames();
        }
    }

    /**
     Get detailed information for each node within the cluster.
     */
    public static Values getClusterHosts()
    {
        if (gClusterStore == null)
        {
            return null;
        }
        else
        {
            return gClusterStore.getClusterHosts();
        }
    }

    /**
     Get list of removed nodes from a cluster
     */
    public static Values getOldHostList()
    {
        if (gClusterStore == null)
        {
            return null;
        }
        else
        {
            return gClusterStore.getOldHostList();
        }
    }

    /**
     * Restarts clustering and switches the scheduler's cluster mode
     */
    private static void toggleClustering()
    {
        try
        {
            shutdown();
            init();
            // The scheduler is switched even when init fails to enable clustering, and any
            // Throwable is only logged.
            Service.doInvoke("wm.server.schedule", "switchClusterMode",
                             (IData) null);
        }
        catch(Throwable t)
        {
            JournalLogger.log(9998, 33, t);
        }
    }

    /**
     * Returns if the server is cluster aware.
     *
     * @return "true" or "false"
     */
    public static String getClusterEnabled()
    {
        return String.valueOf(isClusterAware());
    }
    
    
    
    /**
     * Indicates whether unicast is enabled; always false.
     * 
     * @return - Status of the check
     */
    public static boolean isUnicastEnabled()
    {
        boolean result = false;
        
        return result;
    }

    /**
     * Indicate whether cache had error creating
     *
     * @return - Status of the check
     */
    public static boolean clusterError()
    {
        return gCacheError;
    }

    protected static void setClusterError(boolean error)
    {
        gCacheError = error;
    }

    /**
     * Returns the cache name for internal use
     * if used as a caching server
     *
     * @return the name, unchanged
     */
    public static String getCacheNameForCluster(String name)
    {
        return name;
    }

    /**
     * Disables the clustered cache
     */
    public static void disable()
    {
        gEnabled = false;
    }

    /**
     * Marks the clustered cache as enabled
     */
    public static void enable()
    {
        gEnabled = true;
    }

    /**
     * Indicates that the cache is enabled
     */
    public static boolean isEnabled()
    {
        return gEnabled;
    }

    public static String createPasswordHandle(String inTail)
    {
        if (inTail == null) {
            return OPE_REMOTE_HANDLE_PREFIX;
        } else {
            return OPE_REMOTE_HANDLE_PREFIX + inTail;
        }
    }

    /**
     * return this node's name
     */
    public static String getNodeName() {
        return gNodeName;
    }

    static User getAdminUser() {

        Group adminGroup = UserManager.getAdminGroup();
        User admin = null;
        if (adminGroup != null) {
            Vector names = adminGroup.membershipNames();
            if (names != null) {
                // firstElement throws on an empty vector; that case is not caught here.
                String name = (String) names.firstElement();
                if (name != null) {
                    admin = UserManager.getUser(name);
                }
            }
        }

        // If no admin member can be resolved, the user named Administrator is used.
        if (admin == null) {
            admin = UserManager.getUser("Administrator");
        }

        return admin;

    }
    
    
    public static String getLogicalServerName() throws UnknownHostException, CMException {
        String logicalServerName = Config.getProperty(WATT_SERVER_SCHEDULER_LOGICAL_HOSTNAME);
        // A missing or empty configured name falls back to the local canonical host name.
        if(Strings.isEmpty(logicalServerName))
            logicalServerName = Config.getLocalHost().getCanonicalHostName();
        try{
            logicalServerName = makeLogicalServerNameValid(logicalServerName);
        }catch (CMException e) {
            logicalServerName  = Config.getLocalHost().getCanonicalHostName();
            JournalLogger.logError(59, 25, e);
            JournalLogger.logError(60, 25, logicalServerName);
        }
        return logicalServerName;
    }

    /**
     * Returns the name trimmed; a null or blank name throws CMException.
     */
    public static String makeLogicalServerNameValid(String name) throws CMException{  
        if(name != null) {
            name = name.trim();
            if(Strings.isEmpty(name)) {
                ResourceBundle bundle = getBundle("com.wm.resources.B2BServMsgBundle");
                String msgString = JournalLogger.getString(bundle,33, BAD_LOGICAL_NODE_NAME, new Object[]{name});
                throw new CMException(msgString);
            }
            return name;
        }else{
            ResourceBundle bundle = getBundle("com.wm.resources.B2BServMsgBundle");
            String msgString = JournalLogger.getString(bundle,33,BAD_LOGICAL_NODE_NAME, new Object[]{name});
            throw new CMException(msgString);
        }
    }

    public static ResourceBundle getBundle(String bundle ){
        com.wm.app.b2b.server.Session session = InvokeState.getCurrentSession();
        Locale locale;
        // The session locale is used when present; otherwise the default locale applies.
        if(session==null) return ResourceBundle.getBundle(bundle);
        locale = session.getLocale();
        if(locale==null) return ResourceBundle.getBundle(bundle);
        return ResourceBundle.getBundle(bundle, locale);
    }
    
    /**
     * 
     * @return true if the logicalNodeName is available in cluster otherwise false
     */
    public static boolean isNodeAvailable(String logicalNodeName){
        
        boolean nodeExists;
        // A missing or empty name never matches in a cluster, while standalone every name counts
        // as available.
        if (isCurrentlyClustered()){
            nodeExists =false;
            if(!Strings.isEmpty(logicalNodeName)) {
                Values clusterMembers = gClusterStore.getClusterHosts();
                // This assumes the store always returns a hosts array; a missing entry would throw
                // NullPointerException.
                Values[] hosts = (Values[])clusterMembers.get("hosts");
                for (int i=0; i<hosts.length; i++ ) {
                    if(logicalNodeName.equalsIgnoreCase(hosts[i].getString("logicalServerName"))){
                        nodeExists=true;
                        break;
                    }
                }
            }
        }else{
            //local database
            nodeExists =true;
        }
        return nodeExists;
    }
    
        /**
     * Returns the configured action on IS cluster startup error.
     *
     * @return  Action on IS cluster startup error. It can be any value in:
     *         <ul>
     *         <li>{@link #ACTION_SHUTDOWN}</li>
     *         <li>{@link #ACTION_START_STAND_ALONE}</li>
     *         <li>{@link #ACTION_QUIESCE}</li>
     *         </ul>
     *         This method returns {@link #DEFAULT_ACTION_ON_STARTUP_ERROR}
     *         value in case of missing config for
     *         {@link #ACTION_ON_STARTUP_ERROR_PROP}.
     */
    public static String getActionOnError() {
        return actionOnError;
    }

    /**
     * Indicates whether or not the configured action on cluster startup error
     * is {@link #ACTION_SHUTDOWN}.
     *
     * @return <code>true</code> if the configured action on cluster startup
     *         error is {@link #ACTION_SHUTDOWN}, <code>false</code> otherwise.
     */
    public static boolean isShutdownOnError() {
        return ACTION_SHUTDOWN.equals(actionOnError);
    }
    
    
    /**
     * Indicates if the configured action on cluster startup error
     * is {@link #ACTION_START_STAND_ALONE}.
     *
     * @return <code>true</code> if the configured action on cluster startup
     *         error is {@link #ACTION_START_STAND_ALONE}, <code>false</code> otherwise.
     */
    public static boolean isStartAsStandAloneOnError(){
        return ACTION_START_STAND_ALONE.equals(actionOnError);
    }
    
     /**
     * Indicates if the configured action on cluster startup error
     * is {@link #ACTION_QUIESCE}.
     *
     * @return <code>true</code> if the configured action on cluster startup
     *         error is {@link #ACTION_QUIESCE}, <code>false</code> otherwise.
     */
    public static boolean isQuiesceOnError(){
        return ACTION_QUIESCE.equals(actionOnError);
    }

}
