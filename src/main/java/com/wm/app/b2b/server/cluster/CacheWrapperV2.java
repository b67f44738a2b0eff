/*
 * Backs the cluster member store with an Ehcache cache named "ClusterMembers", taken from a cache
 * manager looked up by name. create finds the manager, the cache and the cluster UUID; if any one
 * is missing or the lookup throws, it marks ClusterManager as not cluster-aware and in error, logs
 * the problem and returns with ehcache left null. After that, put and remove do nothing, getValues
 * returns an empty list and getClusterMemberKey returns null. On success it can register a
 * TopologyListener whose nodeLeft handler scans the cache for the entry carrying the departed
 * node's id and removes it, so members that left drop out of the list.
 */
package com.wm.app.b2b.server.cluster;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterTopologyListener;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.TerracottaClientConfiguration;

class CacheWrapperV2 extends CacheWrapper {

    private Ehcache ehcache;
    private CacheManager cm;

    @Override
    protected void create(CMServerStatus ClusterInfo) throws CMException {
        // Stored before any lookup, so it is set even when create returns early.
        gServerClusterInfo = ClusterInfo;
        try {
            cm = CacheManagerUtil.getCacheManager(cacheMgrName);
            if (cm == null) {
                //there is no cache manager so there will be no cache to use.
                ClusterManager.setClusterAware(false);
                ClusterManager.setClusterError(true);
                // Each failure branch logs the same message twice: once to the journal and once,
                // formatted from the resource bundle, to the audit error log.
                JournalLogger.log(ERR_NOCLUSTERCACHE, 33, 1, CACHE_NAME);

                ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
                MessageFormatter formatter = new MessageFormatter(bundle);
                String msg = formatter.format(33,
                    ERR_NOCLUSTERCACHE, new Object[]{CACHE_NAME});

                AuditLogManager.errorLog(new CMException(msg));
                return;
            }
            ehcache = cm.getEhcache(CACHE_NAME);

            //obtain cluster information from cm
            clusterUUID = cm.getClusterUUID();
            // A missing cache or a missing cluster UUID disables clustering in the same way as a
            // missing manager.
            if (ehcache == null || clusterUUID == null) {
                //the cache or the cluster information is missing so there will be no cache to use.
                ClusterManager.setClusterAware(false);
                ClusterManager.setClusterError(true);
                JournalLogger.log(ERR_NOCLUSTERCACHE, 33, 1, CACHE_NAME);

                ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
                MessageFormatter formatter = new MessageFormatter(bundle);
                String msg = formatter.format(33,
                        ERR_NOCLUSTERCACHE, new Object[]{CACHE_NAME});

                AuditLogManager.errorLog(new CMException(msg));
                return;
            }
        } catch (Exception ex) {
            //there was an exception creating the cache so there will be no cache to use.
            ClusterManager.setClusterAware(false);
            ClusterManager.setClusterError(true);
            JournalLogger.log(ERR_NOCLUSTERCACHE, 33, 1, CACHE_NAME);

            ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
            MessageFormatter formatter = new MessageFormatter(bundle);
            String msg = formatter.format(33,
                    ERR_NOCLUSTERCACHE, new Object[]{CACHE_NAME});
            //Log the internationalized message together with the exception
            AuditLogManager.errorLog(msg, ex);
            // The raw exception message also goes to the debug log.
            JournalLogger.logDebug(NOT_ADDED_TO_CLSTR, 33, ex.getMessage());
            return;
        }

        // Set the toplogy listener unless it is disabled
        boolean disableTopology = Config.getBooleanProperty(false, "watt.server.cluster.disableTopologyListener");
        // The listener is added unless watt.server.cluster.disableTopologyListener is true;
        // without it, the entries of members that leave are not removed here.
        if (!disableTopology) {
            // No listener is added when the manager has no Terracotta cluster.
            CacheCluster cluster = cm.getCluster(ClusterScheme.TERRACOTTA);
            if (cluster != null) {
                cluster.addTopologyListener(new TopologyListener());
                ClusterNode cn = cluster.getCurrentNode();
                if (cn != null)
                    JournalLogger.logDebugPlus(TRACE, 173, 33, new Object[] {cn.getHostname(), cn.getId()});
            }
        }

        // Reached only on success, because every failure branch returns first.
        JournalLogger.log(NEW_CLUSTERCACHE, 33, 6, CACHE_NAME);
    }

    protected CacheManager getCacheManager() { return cm; }

    @Override
    protected String getTSAURL() {
        // Default value from server configuration
        String url = Config.getProperty("","watt.server.cluster.tsaURLs");

        if (cm != null) {
            String cmName = cm.getName();
            Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
            if (cfg != null) {
                TerracottaClientConfiguration tcCfg = cfg.getTerracottaConfiguration();
                if (tcCfg != null) {
                    // The Terracotta client URL from this manager's configuration replaces the
                    // configured default when both the configuration and its Terracotta section
                    // exist.
                    url = tcCfg.getUrl();
                }
            }
        }
        return url;
    }


    @Override
    protected String getClusterID() {
        String uuid = null;
        // The id is this node's id in the Terracotta cluster, which CMStore stores in the entry
        // and nodeLeft later matches; it is null when there is no manager or no cluster.
        if (cm != null) {
            CacheCluster cluster = cm.getCluster(ClusterScheme.TERRACOTTA);
            if (cluster != null) {
                ClusterNode cn = cluster.getCurrentNode();
                uuid = cn.getId();
            }
        }
        return uuid;
    }

    @Override
    protected void put(String key, Object value){
        // Without a cache the write is dropped silently; an existing key is replaced.
        if (ehcache != null) {
            Element elmnt = new Element(key, value);
            ehcache.put(elmnt);
        }
    }

    @Override
    protected void remove(String key) {

        if (ehcache != null) {
            ehcache.remove(key);
        }
    }

    /**
     * Given an UUID, this cycles through the keys of the cache and retrieves the server configuration
     * and compares the UUID to determine if the given and retrieved match.  If so, the key is returned,
     * and if not, the iteration continues the next key.  If the end is reached with no match found,
     * null is returned.
     *
     * @param clusterId the cluster node id to look for
     * @return the cache key of the matching member, or null
     */
    protected String getClusterMemberKey(String clusterId) {
        // Reads every entry in turn, so the cost grows with the number of members; the first match
        // is returned.
        JournalLogger.logDebugPlus(TRACE, 175, 33, clusterId);
        String foundKey = null;
        try {
            if (ehcache != null) {
                List<String> keys = ehcache.getKeys();
                for (String key: keys) {
                    Element elmnt = ehcache.get(key);
                    if (elmnt != null) {
                        IData values = (IData) elmnt.getValue();
                        IDataCursor idc = values.getCursor();
                        // Entries without a cluster id are skipped.
                        if(idc.first(CMStore.CLUSTER_ID_KEY)) {
                            String elementUID = (String) idc.getValue();
                            JournalLogger.logDebugPlus(TRACE, 176, 33, new Object[]{clusterId, elementUID});
                            if (elementUID != null && elementUID.equals(clusterId)) {
                                foundKey = key;
                                JournalLogger.logDebugPlus(TRACE, 174, 33, new Object[]{elementUID});
                                return foundKey;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while scanning, such as a value that is not an IData, is logged and null
            // is returned.
            CMStore.logCaughtException(e);
        }
        return foundKey;
    }

    protected Collection<Object> getValues() {
        Collection<Object> coll = new ArrayList<Object>();
        try {
            if (ehcache != null) {
                List<String> keys = ehcache.getKeys();
                for (String key: keys) {
                    // A key removed between getKeys and get gives null and is skipped.
                    Element elmnt = ehcache.get(key);
                    if (elmnt != null) {
                        coll.add(elmnt.getValue());
                    }
                }
            }
        } catch (Exception e) {
            CMStore.logCaughtException(e);
        }
        // When reading fails partway, the values collected so far are still returned.
        return coll;
    }

    /**
     * Receives Terracotta cluster events; only nodeLeft changes the cache, and the other handlers
     * just log.
     */
    class TopologyListener implements ClusterTopologyListener {
        /**
         * Logged as CRITICAL
         */
        public void clusterOffline(ClusterNode node) {
            JournalLogger.logCritical(151, 33);
            if (node != null)
                JournalLogger.logDebugPlus(TRACE, 179, 33, new Object[] {"ClusterOffline", node.getHostname(), node.getId()});
        }

        public void clusterOnline(ClusterNode node) {
            JournalLogger.logCritical(152, 33);
            if (node != null)
                JournalLogger.logDebugPlus(TRACE, 179, 33, new Object[] {"ClusterOnline", node.getHostname(), node.getId()});
        }

        public void clusterRejoined(ClusterNode oldNode, ClusterNode newNode) {
            if (oldNode != null && newNode != null)
                JournalLogger.logDebugPlus(TRACE, 180, 33, new Object[] {oldNode.getHostname(), oldNode.getId(), newNode.getHostname(), newNode.getId()});
        }

        public void nodeJoined(ClusterNode node) {
            if (node != null) {
                JournalLogger.logDebugPlus(DEBUG, CLSTRMEMBER_JOINED, 33, new Object[] {node.getHostname() + ":" + node.getId()});
            }
        }

        public void nodeLeft(ClusterNode node) {
            if (node != null) {
                // Remove the node entry from the cache
                if (CacheWrapperV2.this != null) {
                    // The departed node's id is matched against the cluster id stored in each
                    // entry; when nothing matches, nothing is removed.
                    String key = CacheWrapperV2.this.getClusterMemberKey(node.getId());
                    if (key != null) {
                       try {
                            CacheWrapperV2.this.remove(key);
                            JournalLogger.logDebugPlus(DEBUG, CLSTRMEMBER_LEFT, 33, new Object[] {node.getHostname() + ":" + node.getId()});
                            } catch(Exception e){
                            CMStore.logCaughtException(e);
                       }
                    }
                }
            }
        }
    }
}
