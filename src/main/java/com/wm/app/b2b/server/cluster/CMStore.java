/*
 * Keeps this server's entry in the shared "ClusterMembers" cache and reads every member's entry
 * back for reporting. The private constructor, reached once through create, works out the local
 * server name, address and port, wraps them in a CMServerStatus, picks CacheWrapperV3 or
 * CacheWrapperV2 by CacheManagerConfig.isTCDB, creates the cache, writes the first entry and
 * starts a background thread that hands fresh statistics to ClusterManager.updateServerStats about
 * every 60 seconds. Entries are keyed by address and port and carry the cluster node id under
 * CLUSTER_ID_KEY. close removes this server's entry and clears both the singleton and the shared
 * cache wrapper.
 */
package com.wm.app.b2b.server.cluster;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class facilitates the storing, retrieval and removal of cluster
 * membership information.
 * <p>
 * <b>This is an internal class; do not call it directly.</b>
 *
 */

public class CMStore {
    private static final int TRACE = 4;
    private static final int DEBUG = 3;

    /**
     * saveServerStats appends the node id to each entry under this key, and CacheWrapperV2 finds
     * entries by it when a node leaves.
     */
    protected static String CLUSTER_ID_KEY = "ClusterUUID";

    /**
     * Static and shared; it is null before construction and after close, and isClustered reports
     * that state as not clustered.
     */
    private static CacheWrapper _cache;

    private static CMStore gInstance = null;
    private final String CACHE_NAME = "ClusterMembers";
    String gThisServerName, gThisIpAddress;
    String gThisPrimaryPort;
    CMServerStatus gServerClusterInfo;

    /**
     * Constructor hidden. Enforce use of factory method.
     * @param logicalServerName 
     * @throws CMException
     */
    private CMStore(String logicalServerName) throws CMException {
        try {
            InetAddress local = Config.getLocalHost();
            // Falls back to port 5555 when the watt.server.port system property is unset; the
            // server name is the canonical host name joined with this port.
            gThisPrimaryPort = System.getProperty("watt.server.port", "5555");
            gThisServerName = IPAddressUtil.concatHostAndPortString(local.getCanonicalHostName(), gThisPrimaryPort);

            // For a loopback address use the host name instead of the address
            if (local.isLoopbackAddress()) {
              gThisIpAddress = local.getHostName();
            } else {
              gThisIpAddress = local.getHostAddress();
            }
            // With no logical name, the three-argument status constructor makes the logical name
            // default to the host part of the server name.
            if(Strings.isEmpty(logicalServerName))
                gServerClusterInfo = new CMServerStatus(gThisServerName, gThisIpAddress, gThisPrimaryPort);
            else
                gServerClusterInfo = new CMServerStatus(gThisServerName, gThisIpAddress, gThisPrimaryPort, logicalServerName);
            if (CacheManagerConfig.isTCDB()){
                _cache = new CacheWrapperV3();
            }
            else{
                _cache = new CacheWrapperV2();
            }
            // The cache must exist before saveServerStats runs, because that method throws
            // IllegalStateException while _cache is null and otherwise writes through it.
            _cache.create(gServerClusterInfo);
            // Store current server configuration local values
            saveServerStats();
            // Start a thread to update stats
            startClusterMemberThread();
        } catch (Exception e) {
            // A CMException passes through unchanged and any other exception is wrapped, so
            // callers only ever see CMException.
            if (e instanceof CMException)
                throw (CMException)e;
            else
                throw new CMException(e);

        }
    }

    /**
     * Retrieves the singleton instance of this class. An instance will be created
     * if required.
     * @param logicalServerName 
     * @return       The instance of this class.
     */
    public static CMStore create(String logicalServerName) throws CMException {
        // The argument is used only when the instance is first built; later calls return the
        // existing instance whatever name they pass.
        try {
            if (gInstance == null) {
                gInstance = new CMStore(logicalServerName);
            }
            return gInstance;
        } catch (CMException e){
            // Leaves no instance behind after a failed construction, so the next call tries again.
            gInstance = null;
            throw e;
        }
    }

    /**
     * Given a IData instance with valid information for the cluster to store
     * associated with it, this method will update the stored information.
     * @param values   Data to store in the cluster store associated with this cmStore.
     */
    public void updateServerStats(Values values) throws CMException {
        gServerClusterInfo.setStats(values);
        saveServerStats();
    }

    /**
     * Update the stored information for the server
     * that represents this local server.
     */
    private void saveServerStats() throws CMException {
        if(_cache == null)
            throw new IllegalStateException("CMStore has not been initialized.");
        // Built from a fresh Values on each call, so the status object itself never holds the
        // cluster id key.
        IData clusterValues =  gServerClusterInfo.getIData();
        String clusterUUID = _cache.getClusterID();
        //Insert the cluster ID into the IData.
        IDataCursor idc = clusterValues.getCursor();
        // Moving to the end before insertAfter places the cluster id after all status keys; with
        // CacheWrapperV2 the id is null when no cluster node was found.
        idc.last();
        idc.insertAfter(CLUSTER_ID_KEY, clusterUUID);
        idc.destroy();
        JournalLogger.logDebugPlus(TRACE, 170, 33, new Object[] {clusterUUID, gServerClusterInfo.getHostAddressAndPort()});
        // The same address-and-port key is used on every save, and with CacheWrapperV2 each put
        // replaces this server's previous entry.
        _cache.put(gServerClusterInfo.getHostAddressAndPort(), clusterValues);
    }


    private void removeFromCluster() throws CMException{
        JournalLogger.logDebugPlus(TRACE, 171, 33, new Object[] {gServerClusterInfo.getHostAddressAndPort()});
        _cache.remove(gServerClusterInfo.getHostAddressAndPort());
    }

    /**
     * Frees any resources associated with this instance and removes this
     * server from the cluster store.
     *
     */
    public void close() throws CMException {
        try {
            JournalLogger.logDebugPlus(TRACE, 172, 33);
            removeFromCluster();
            // Clearing both lets a later create build a new store; until then isClustered returns
            // false.
            _cache = null;
            gInstance = null;
        } catch (Exception e) {
            throw new CMException(e);
        }
    }

    public boolean isClustered() {
        if (_cache == null) return false;
        return _cache.isClustered();
    }

    public String[] getClusterHostNames(){
        // Each value is an IData written by saveServerStats on some member; a member without a
        // LogicalServerName adds null to the result.
        Collection<Object> nodes = _cache.getValues();
        Iterator<Object> iter = nodes.iterator();
        ArrayList<String> outList = new ArrayList<String>();
        while (iter.hasNext())  {
            IData data = (IData) iter.next();
            String hostName = IDataUtil.getString(data.getCursor(), "LogicalServerName");
            outList.add(hostName);
        }
        return outList.toArray(new String[outList.size()]);
    }

    public Values getOldHostList(){
        Collection<Object> nodes = _cache.getValues();
        Iterator<Object> iter = nodes.iterator();
        ArrayList<Values> outList = new ArrayList<Values>();
        while (iter.hasNext())  {
            IData data = (IData) iter.next();
            String hostName = IDataUtil.getString(data.getCursor(), "HostName");
            String name = IDataUtil.getString(data.getCursor(), "ServerName");
            String strPort = IDataUtil.getString(data.getCursor(), "Port");
            // Example: a Port of "5555" gives 5555, while a missing or empty Port stays 0.
            Integer port = 0;
            if (strPort != null && !"".equalsIgnoreCase(strPort))
                 port = Integer.parseInt(strPort);
            String hostaddress = "";
            try {
                // Resolves the stored HostName by a name lookup; any failure, such as an unknown
                // host, leaves the address empty.
                hostaddress = InetAddress.getByName(hostName).getHostAddress();
                } catch (Exception exc) { hostaddress = ""; }
            // Every entry reports its stored ServerName as hostExternal and 0 as sport.
            Object[][] o = {
                    { "hostExternal",    name   },
                    { "hostAddress", hostaddress   },
                    { "port",          port   },
                    { "sport",  0   }
             };
            outList.add(new Values(o));
        }
        Values []h = new Values[outList.size()];
        Object[] hosts = new Object[outList.size()];
        hosts = outList.toArray();
        for (int i=0; i<=(hosts.length-1);i++){
            h[i] = (Values)hosts[i];
        }
        Object[][] o = {
          {  "hosts",   h }
        };
        return new Values(o);
    }

    public String getTsaURLs() {
        //Default this value from server configuration
        String url = Config.getProperty("","watt.server.cluster.tsaURLs");

        //Default the cluster name from server configuration
        String clusterName = Config.getProperty("", "watt.server.cluster.name");
        // The cache is consulted only when it exists and no restart is pending; otherwise the
        // configured value is returned.
        if (_cache != null && !ClusterManager.isPendingRestart()) {
            // Whatever the wrapper returns, null included, replaces the configured default.
            url = _cache.getTSAURL();

            //if TC DB, remove the cluster name from the URL
            if (url != null && CacheManagerConfig.isTCDB()) {
                //index the cluster name
                int indx = url.indexOf("/" + clusterName);
                // Example: with cluster name "c1", "host:9510/c1" becomes "host:9510"; a URL
                // without "/c1" is returned as is.
                if (indx != -1) {
                    url = url.substring(0, indx);
                }
            }
        }
        return url;
    }

    public String getCacheName() {
        return CACHE_NAME;
    }

    public Values getClusterHosts() {
        Collection<Object> nodes = _cache.getValues();
        Iterator<Object> iter = nodes.iterator();
        ArrayList<Values> outList = new ArrayList<Values>();
        while (iter.hasNext())  {
            Values v = new Values();
            IData data = (IData) iter.next();
            // Rebuilds a status from each stored entry so that host, name and address-and-port
            // come out through the same getters used for this server.
            CMServerStatus node = new CMServerStatus(Values.use(data));

            v.put("host", node.getHostName());
            v.put("server", node.getName());
            v.put("logicalServerName", node.getLogicalServerName());
            v.put("hostAddress", node.getHostAddressAndPort());
            Values stats = node.getStats();
            // Only this fixed set of statistics keys is copied; an entry without Stats reports
            // just its identity fields.
            if (stats != null) {
                v.put("startTime", stats.get("startTime"));
                v.put("uptime", stats.get("uptime"));
                v.put("totalMem", stats.get("totalMem"));
                v.put("freeMem", stats.get("freeMem"));
                v.put("usedMem", stats.get("usedMem"));
                v.put("freeMemPer", stats.get("freeMemPer"));
                v.put("usedMemPer", stats.get("usedMemPer"));
                v.put("svrT", stats.get("svrT"));
                v.put("svrTMax", stats.get("svrTMax"));
                v.put("sysT", stats.get("sysT"));
                v.put("sysTMax", stats.get("sysTMax"));
                v.put("conn", stats.get("conn"));
                v.put("connMax", stats.get("connMax"));
                v.put("reqTotal", stats.get("reqTotal"));
                v.put("reqAvg", stats.get("reqAvg"));
                v.put("newReqPM", stats.get("newReqPM"));
                v.put("endReqPM", stats.get("endReqPM"));
                v.put("errSvc", stats.get("errSvc"));
                v.put("errSys", stats.get("errSys"));
                v.put("svcRate", stats.get("svcRate"));
                v.put("connStatefulSessionsCurrent", stats.get("connStatefulSessionsCurrent"));
                v.put("connStatefulSessionsPeak", stats.get("connStatefulSessionsPeak"));
                v.put("connStatefulSessionsLimit", stats.get("connStatefulSessionsLimit"));
            }
            outList.add(v);
        }
        Values returnVals = new Values();
        returnVals.put("hosts", outList.toArray(new Values[outList.size()]));
        return returnVals;
    }

    public String getServerName() {
        return gThisServerName;
    }

    /**
     *  This method starts the thread that updates stats in the cluster cache for this server
     */
    public void startClusterMemberThread() {
        // Each call starts another thread; the constructor calls this once.
        ClusterMemberStats cs = new ClusterMemberStats();
        Thread csmThread = new Thread(cs, "Cluster Member Stats Updater");
        csmThread.start();
    }

    // Logs the message and the stack trace of a caught exception.
    public static void logCaughtException(Throwable e) {
        JournalLogger.logDebugPlus(DEBUG, 177, 33, e.getMessage());
        StringWriter sw  = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        JournalLogger.logDebugPlus(DEBUG, 178, 33, sw.toString());
    }

    /**
     * Runs until Server.isShuttingDown. counter starts at MAX, so the first pass updates at once;
     * each update resets it to 0 and the loop then sleeps 2 seconds per pass while counting up to
     * 30, giving one update about every 60 seconds plus the update time, and shutdown is seen
     * within one sleep.
     */
    class ClusterMemberStats  implements Runnable {
        final static int MAX = 30;
        int counter = MAX;
        @Override
        public void run() {
            while (!Server.isShuttingDown()){
                if(counter < MAX ) {
                    try {
                        counter++;
                        JournalLogger.logDebugPlus(TRACE, 9999, 33, "Update ClusterMembers sleep:"+ counter);
                        // An interrupt only cuts one sleep short; the count has already advanced,
                        // so the loop carries on.
                        Thread.sleep( 2*1000 );
                    } catch(InterruptedException ex) {
                        JournalLogger.logDebugPlus(DEBUG, 9999, 33, "Update ClusterMembers Interrupted");
                    }
                    continue;
                }

                try {
                    counter=0;
                    JournalLogger.logDebugPlus(TRACE, 9999, 33, "Update ClusterMembers start update");
                    // Every Throwable is caught so that a failed update never ends the thread; the
                    // next attempt comes after another full wait.
                    ClusterManager.updateServerStats(Statistics.getStatValues(), true);
                    JournalLogger.logDebugPlus(TRACE, 9999, 33, "Update ClusterMembers finish update");
                } catch(Throwable t) {
                    JournalLogger.logDebugPlus(TRACE, 9999, 33, t.getMessage());
                }
            }
        }
    }

}
