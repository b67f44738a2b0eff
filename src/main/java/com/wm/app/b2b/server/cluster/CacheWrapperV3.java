/*
 * Keeps this server's cluster member records in the "ClusterMembers" Ehcache cache and, for TCDB
 * setups, builds a Terracotta clustered coordinator that reports which members are live. create
 * must run before the other methods. It resolves the cache manager, the cache and this member's
 * id, and on a lookup failure it marks ClusterManager not cluster aware, sets its error flag and
 * returns with the fields left null. put stores a member's IData under its key, and getValues
 * reads back only the entries whose keys the coordinator lists as members.
 */
package com.wm.app.b2b.server.cluster;

import com.terracottatech.store.coordination.ClusteredCoordinator;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.SAGCMManager;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.i18n.MessageFormatter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Executors;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.terracotta.connection.ConnectionException;

/**
 * The CacheWrapperV3 class handles caching of data with Terracotta Store.
 *
 */

class CacheWrapperV3 extends CacheWrapper {


    /**
     * Resolved by name in create; stays null if no cache manager is configured under cacheMgrName.
     */
    private CacheManager cm3;
    private Cache<String, Values> v3cache;
    /**
     * Built only when CacheManagerConfig.isTCDB() is true; while it is null, getValues returns an
     * empty collection.
     */
    private ClusteredCoordinator _coordinator;

    protected CacheWrapperV3()
    {
        cacheMgrName =  CacheManagerUtil.generateCacheManagerName("Core");
    }

    /*
     * this method is used during the initial load up cycle to look up
     * the cluster member cache and, for TCDB, build the cluster coordinator
     */
    @Override
    protected void create(CMServerStatus ClusterInfo) throws CMException
    {

        gServerClusterInfo = ClusterInfo;

    	try
    	{
    		cm3  = SAGCMManager.getInstance().getCacheManager(cacheMgrName);
    		// A missing manager sets the same error flag that ClusterManager.clusterError later
    		// reports.
    		if(cm3 == null)
    		{
                ClusterManager.setClusterAware(false);
                ClusterManager.setClusterError(true);
                JournalLogger.log(161, 33, 1,
                                  "ClusterMembers");
                ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
                MessageFormatter formatter = new MessageFormatter(bundle);
                String msg = formatter.format(33, 161,
                                              new Object[] { "ClusterMembers" });
                AuditLogManager.errorLog(new CMException(msg));
    			return;
    		}

    		v3cache = cm3.getCache("ClusterMembers", String.class , Values.class);

            // when clustered, this member is identified by its host address and port
            if(SAGCMManager.getInstance().isClustered(cacheMgrName))
            	clusterUUID = gServerClusterInfo.getHostAddressAndPort();

    		// clusterUUID is only assigned when the manager is clustered, so a non-clustered
    		// manager also takes this failure path.
    		if(v3cache == null || clusterUUID == null)
    		{
                ClusterManager.setClusterAware(false);
                ClusterManager.setClusterError(true);
                JournalLogger.log(161, 33, 1,
                                  "ClusterMembers");
                ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
                MessageFormatter formatter = new MessageFormatter(bundle);
                String msg = formatter.format(33, 161,
                                              new Object[] { "ClusterMembers" });
                AuditLogManager.errorLog(new CMException(msg));
    			return;

    		}

    	}
    	catch(Exception ex)
    	{
    		ClusterManager.setClusterAware(false);
    		ClusterManager.setClusterError(true);
    		JournalLogger.log(161, 33, 1, "ClusterMembers");
    		ResourceBundle bundle = ClusterManager.getBundle("com.wm.resources.B2BServMsgBundle");
            MessageFormatter formatter = new MessageFormatter(bundle);
            String msg = formatter.format(33, 161, new Object[] {"ClusterMembers"});
            AuditLogManager.errorLog( msg, ex);
            JournalLogger.logDebug(104, 33, ex.getMessage());
    		return;
    	}
        Config.getBooleanProperty(false,
                                  "watt.server.cluster.disableTopologyListener");
        if (CacheManagerConfig.isTCDB()) {
            try {
                String clusterName =
                    System.getProperty("watt.server.cluster.name");
                URI tsauri =
                    new URI(System.getProperty("watt.server.cluster.tsaURLs"));

                String tsaurl =
                    SAGCMManager.getInstance().getTCUrl(cacheMgrName);
                //in a case where the connection URL may have the clusterName in the URL, parse it and remove it.

                if (tsaurl != null) {
                    //clustername also in the connection
                    int indx = tsaurl.indexOf("/" + clusterName);
                    if (indx != -1){
                        tsaurl = tsaurl.substring(0, indx);
                        tsauri = new URI(tsaurl);
                    }
                }

                // clusterUUID (host address and port) is this member's identity in the
                // coordinator, which is what getMembers later returns for it.
                _coordinator =
                        ClusteredCoordinator.coordinator(tsauri, clusterName,
                                                         clusterUUID,
                                                         Executors.newSingleThreadExecutor()).build();
            } catch (IllegalArgumentException e) {
                // Unlike the lookup failures above, coordinator failures escape create. A null
                // tsaURLs property reaches this catch from the URI constructor.
                CMStore.logCaughtException(e);
                JournalLogger.logError(187, 17, e.toString());
                throw (e);
            } catch (NullPointerException e) {
                CMStore.logCaughtException(e);
                JournalLogger.logError(187, 17, e.toString());
                throw (e);
            } catch (ConnectionException e) {
                // The checked exceptions are wrapped because create declares only CMException.
                CMStore.logCaughtException(e);
                JournalLogger.logError(187, 17, e.toString());
                throw new RuntimeException(e);
            } catch (URISyntaxException e) {
                CMStore.logCaughtException(e);
                JournalLogger.logError(187, 17, e.toString());
                throw new RuntimeException(e);
            }
        }
    	// Reached only when no early return occurred, so this marks a successful create.
    	JournalLogger.log(160, 33, 6, "ClusterMembers");

    }

	@Override
	protected String getClusterID()
	{
		return clusterUUID;
	}


    @Override
    protected void put(String key, Object value)
    {
        // A failed create leaves v3cache null, and the write is then dropped. value must be IData
        // or the cast throws.
        if (v3cache != null)
        {
            v3cache.put(key, Values.use((IData) value));
        }

    }

	@Override
	protected boolean isClustered()
	{
		// An empty id counts as not clustered, just like a null one.
		return (clusterUUID != null && clusterUUID.length() > 0);

	}

	@Override
	protected Collection<Object> getValues()
	{
		Collection<Object> coll = new ArrayList<>();

		try
		{
			if(v3cache != null)
			{
				// The coordinator's member set, not the cache contents, decides which keys are
				// read. Entries for keys outside that set are never returned.
				Set<String> keys = (_coordinator != null) ? _coordinator.getMembers() : null;
				Values vals;
				if (keys != null)
				{
					for (String key : keys)
					{
						vals = v3cache.get(key);
						// A member with no cache entry is skipped rather than added as null.
						if(vals != null)
							coll.add(vals.getIData());
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors are swallowed, so the caller gets whatever was collected before the failure.
			CMStore.logCaughtException(e);
		}

		return coll;

	}

    /**
     * Returns the TSA URL
     */
    @Override
    public String getTSAURL() {

        // Reads the URL afresh from the manager, so it can still hold the cluster name that create
        // stripped off.
        return SAGCMManager.getInstance().getTCUrl(cacheMgrName);
    }
}
