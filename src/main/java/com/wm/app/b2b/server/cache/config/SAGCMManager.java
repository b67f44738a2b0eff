package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ehcache.CacheManager;
import org.ehcache.clustered.client.config.ClusteringServiceConfiguration;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.Configuration;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.spi.service.ServiceCreationConfiguration;
import org.ehcache.xml.XmlConfiguration;
import org.ehcache.xml.multi.XmlMultiConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * SAGCMManager
 * 
 *  Supports multiple CacheManagers and optionally provides clustering caches to a TC cluster
 */
public class SAGCMManager {

	/**
	 * The identity codes must match the identity attribute of each configuration in a
	 * multi-configuration XML file.
	 */
	public static enum ConfigIdentity {
        STANDALONE("standalone"),
        CLUSTERED("clustered"),
        NONE("none");
        private final String _cfgID;
        ConfigIdentity(String cfgID){
        	this._cfgID = cfgID;
        }
        
        public String getIdentityCode() {
        	return this._cfgID;
        }
    }
	
	private static SAGCMManager _sagcmm = null;
	
	private Map<String, CMInfo> _cmMap = new HashMap<String, CMInfo>();
	
	/**
	 * getInstance()
	 * 
	 * Gets the singleton instance of the manager
	 * 
	 * @return the singleton instance
	 */
	public static SAGCMManager getInstance() {
		// Lazy creation without locking, so two threads calling this at once can each construct an
		// instance. The constructor also overwrites the singleton, so the last one built wins.
		if ( _sagcmm == null) {
			_sagcmm = new SAGCMManager();
		}
		return _sagcmm;
	}
	
	public SAGCMManager() {
		// register as the singleton instance immediately
		_sagcmm = this;
	}
	
	/**
	 * getTCUrl()
	 * 
	 * @param cmName
	 * 
	 * @return String
	 */
	public String getTCUrl(String cmName) {
		CMInfo cmi = _cmMap.get(cmName);
		if ( cmi != null) {
			// This throws NullPointerException when the manager is registered but no cluster URI
			// was resolved; check isClustered first.
			return cmi.getTCURLStr();
		}
		return null;
	}
	
	
	/**
	 * getCacheManager()
	 * 
	 * Returns a CacheManager for the give cachemanger name
	 * 
	 * @param cmName
	 * 
	 * @return CacheManager The found cache manager or null if none found
	 */
	public CacheManager getCacheManager(String cmName) {		
		CMInfo cmi = _cmMap.get(cmName);
		if ( cmi != null) {
			return cmi.getCacheManager();
		}
		return null;
	}
	
	public boolean isClustered(String cmName) {		
		CMInfo cmi = _cmMap.get(cmName);
		if ( cmi != null) {
			return cmi.isClusterEnabled();
		}
		return false;
	}
	
	public void dumpCMNames() {
		
		for(String s : _cmMap.keySet() ) {
			JournalLogger.logInfo(9999,17,"Registered v3 CacheManagers: " + s);
			CacheManager rcm = getCacheManager(s);
			if ( rcm != null) {		
				Configuration rconfig = rcm.getRuntimeConfiguration();	
				Map<String, CacheConfiguration<?, ?>> cconfigs = rconfig.getCacheConfigurations();
				for(String  cn : cconfigs.keySet()) {
					JournalLogger.logDebugPlus(9999,17,"With Cache: " + cn);
				}
			}
		}
	}
	
	/**
	 * registerConfig()
	 * 
	 * Register a cache manager and optionally the name of an existing
	 * Terracotta server to bind to
	 * 
	 * @param fileName
	 * @param tcClusterName
	 */
	public void registerConfig(String fileName, String tcClusterName) {
		// Registering under an existing cache manager name replaces the earlier entry. A malformed
		// URL is logged and nothing is registered.
		synchronized(_cmMap) {
			try {
				CMInfo cmi = new CMInfo(fileName, tcClusterName);				
				_cmMap.put(cmi.getCMName(),cmi);				
			} catch ( Exception e) {
				Server.logError(e);
			}
		}
	}
	
	
	/**
	 * setCacheToCluster()
	 * 
	 * Registers a cachemanager's particular cache to be clustered
	 * 
	 * @param cmName. Name of the CacheManager mapping to a CacheManager
	 * @param cacheName. Name of the Cache belonging to the CacheManager to be clustered
	 * 
	 */
	public void setCacheToCluster(String cmName, String cacheName) {
		// Reads the map without the lock held by registerConfig and initCacheManagers.
		CMInfo cmi = _cmMap.get(cmName);
		if ( cmi != null) {
			cmi.setCacheToCluster(cacheName);
		}
	}
	
	/**
	 * initCacheMangers()
	 * 
	 * Inits/starts all registered Cache Managers and the Ehcache services
	 */
	public void initCacheManagers() {		
		// Each manager is initialized separately, so one failure is logged and does not stop the
		// rest.
		synchronized(_cmMap) {
			for(CMInfo cmi: _cmMap.values()) {
				try {
					JournalLogger.logDebugPlus(9999, 17, "Initializing Cache Manager: " + cmi.getCMName() );
					cmi.init();
				} catch (Exception e) {
					Server.logError(e);
				}
			}
		}
	}
	
	/**
	 * stopCacheManagers()
	 * 
	 * Stops/closes all registered Cache Managers and the Ehcache services
	 */
	public void stopCacheManagers() {		
		synchronized(_cmMap) {
			for(Map.Entry<String, CMInfo> cm : _cmMap.entrySet()) {
				JournalLogger.logDebugPlus(9999, 17, "Stopping Cache Manager: " + cm.getValue().getCMName() );	
				// A manager whose init failed never created its CacheManager, so it is skipped.
				CacheManager cmObj = cm.getValue().getCacheManager();
				if (cmObj != null) {
					cmObj.close();
				}
			}
		}
	}
	
	/**
	 * Takes the last path segment, drops the final extension and turns dashes into dots. For
	 * example ".../ZallaDor-IS-Services.xml" gives "ZallaDor.IS.Services".
	 */
	private String getCacheManagerNameFromURL(URL cmFileURL) {
		String[] pathParts = cmFileURL.getFile().split("/");
		String fileNameWExt = pathParts[pathParts.length - 1];
		int extIndex = fileNameWExt.lastIndexOf(".");
		String fileName = (extIndex == -1)?fileNameWExt:fileNameWExt.substring(0, extIndex);
		String cmName = fileName.replace('-', '.');
		return cmName;
	}
	
	/**
	 * CMInfo
	 * 
	 * A class that manages the attributes of a cache manager. 
	 * 
	 * It creates a full URL to a cache manager config file, generates the name from the filename, and determines
	 * if clustering is enabled. It owns a handle to the managed CacheManager.
	 * 
	 * The CacheManager can be initialized, and specific caches can be registered for clustering
	 *
	 */
	private class CMInfo {
		private String _cmName = null;
		private ConfigIdentity _cfgID;
		private String _clusterName = null;
		private URL _cmFileURL = null;
		private URI _tcServerCMURI = null;
		private CacheManager _cmObj = null;
		
		private ArrayList<String> _clusteredCaches= new ArrayList<String>();
		
		private boolean _isMultiConfigFile = false;
		
		private Configuration _clusteredConfig; 

		private Configuration _standAloneConfig;
		
		/**
		 * Throws MalformedURLException when the name is not a full URL, for example a bare path
		 * with no "file:" scheme.
		 */
		public CMInfo(String cmFileName, String clusterName) throws MalformedURLException {
			_cmFileURL = new URL(cmFileName);
			_cmName =  getCacheManagerNameFromURL(_cmFileURL);		
			_clusterName = clusterName;
				
		}			
		
		public void init() {
			try {		
				JournalLogger.logDebugPlus(9999, 17, "Initializing Cache Manager for config file: "  + _cmFileURL.toString() );	
				
				XmlMultiConfiguration xmc = XmlMultiConfiguration.from(_cmFileURL).build();
				
				// A file with identities is a multi-configuration; otherwise the XML is parsed as
				// a single config that serves as both the clustered and the standalone
				// configuration.
				if (!xmc.identities().isEmpty()) {
					JournalLogger.logDebugPlus(9999, 17, "Using a MULTI xml config for file: " + _cmFileURL.toString() );	
					_isMultiConfigFile = true;	
					
					// Clustered version of config is desired, check if clustered
					if ((_clusterName != null) 
							&& Configurator.isISClustered() 
							&& (ClusterManager.isCurrentlyClustered() ||   
								(ClusterManager.isConfigForCluster() && !Server.isRunning()) || 
								(ClusterManager.isConfigForCluster() && !ClusterManager.isInitialized()))) {					
						// This can rewrite the config file on disk with the cluster connection URL
						// before the configurations are read back out of it.
						xmc = updateClusterConfig(xmc);						
					}
					
					// Either configuration may be null if the file lacks that identity, and
					// newCacheManager then fails into the catch below.
					_clusteredConfig = xmc.configuration(ConfigIdentity.CLUSTERED.getIdentityCode());
					_standAloneConfig = xmc.configuration(ConfigIdentity.STANDALONE.getIdentityCode());
					
				} else {
					// Simple direct use of the XMLConfig file
					JournalLogger.logDebugPlus(9999, 17, "Using a SINGLE xml config for file: " + _cmFileURL.toString() );	
					_isMultiConfigFile = false;	
					XmlConfiguration xmlConfig = new XmlConfiguration(_cmFileURL);
					_clusteredConfig = xmlConfig;
					_standAloneConfig = xmlConfig;
				}
				
				Configuration activeConfig = null;
				
				// This is a looser test than the rewrite condition above, so the clustered config
				// may be chosen even if its URL was not updated.
				if ((_clusterName != null) && Configurator.isISClustered()){
					_cfgID = ConfigIdentity.CLUSTERED;
					activeConfig = _clusteredConfig;
				} else {
					_cfgID = ConfigIdentity.STANDALONE;
					activeConfig = _standAloneConfig;
				}
				
				// The manager must be initialized before getClusterURI reads its runtime
				// configuration.
				_cmObj = CacheManagerBuilder.newCacheManager(activeConfig);
				
				_cmObj.init(); 
				
				if ( _clusterName != null) 
					_tcServerCMURI = getClusterURI();
					
			} catch ( Throwable t ) {
				Server.logError(t);
				JournalLogger.logError(9999, 17, "Error Initializing Multi Config:" + t.toString());
				t.printStackTrace();
			} 
		}
		
		public void setCacheToCluster(String cName) {
			_clusteredCaches.add(cName);
		}
		
		public String getCMName() {
			return _cmName;
		}
		
		public String getClusterName() {
			return _clusterName;
		}
		
		public String getTCURLStr() {
			return _tcServerCMURI.toString();
		}
		
		public CacheManager getCacheManager() {
			return _cmObj;
		}
		
		public boolean isClusterEnabled() {
			return (_tcServerCMURI != null);
		}

		/**
		 * Sets the connection URL of the first tc:connection found to
		 * "<tsaURLs>/<clusterName>/<cmName>", writes the document back over the source file and
		 * reloads it. Returns the input unchanged if the URL already matches or no connection is
		 * found.
		 */
		public XmlMultiConfiguration updateClusterConfig(XmlMultiConfiguration xmc) {
			String tsaURLs = Config.getProperty("", "watt.server.cluster.tsaURLs");
			
			// Clustered namespace for config file
			// "terracotta://mycluster/foo-bar:409"
			
			String URLvalue = tsaURLs + "/" + _clusterName + "/" + _cmName;
			String tsaURLValue = null;
			
			// Config 1
			//<configurations>
			//  <configuration identity="standalone">
			//    <config>
			//      <service>
			//        <offheap-resources>
			//          <resource name="offheap-1" unit="MB" />
			//        </offheap-resources>
			//      </service>
			//    </config>
			//  </configuration>
			//  <configuration identity="clustered">
			//    <config>
			//      <service xmlns:tc="http://www.terracottatech.com/v3/terracotta/ehcache">
			//        <tc:cluster>
			//          <tc:connection url="terracotta://localhost:9510/foo-bar" />
			//          <tc:offheap-resources>
			//            <tc:resource name="offheap-1" unit="MB">256</tc:resource>
			//          </tc:offheap-resources>
			//        </tc:cluster>
			//      </service>
			//    </config>
			//  </configuration>
			//</configurations>
			
			// Config 2 - Extra "cache" level
			//
			//<configurations>
			//  <configuration identity="standalone">
			//    <config>
			//      <cache alias="mgr2Cache2" uses-template="heap-lru-template" />
			//    </config>
			//  </configuration>
			//  <configuration identity="clustered">
			//      <config>
			//        <cache alias="mgr2Cache2" uses-template="clustered-shared-template" />
			//      </config>
			//  </configuration>
			//  <template name="heap-lru-template">
			//    <listeners>
			//      <listener>
			//        <class>net.sf.ehcache.constructs.blocking.SelfPopulatingListener</class>
			//        <event-firing-mode>ASYNCHRONOUS</event-firing-mode>
			//        <event-ordering-mode>UNORDERED</event-ordering-mode>
			//        <events>EVICTED</events>
			//      </listener>
			//    </listeners>
			//    <resources>
			//      <heap unit="entries">1024</heap>
			//      <offheap unit="MB">10</offheap>
			//    </resources>
			//  </template>
			//  <template name="clustered-shared-template">
			//    <listeners>
			//      <listener>
			//        <class>net.sf.ehcache.constructs.blocking.SelfPopulatingListener</class>
			//        <event-firing-mode>ASYNCHRONOUS</event-firing-mode>
			//        <event-ordering-mode>UNORDERED</event-ordering-mode>
			//        <events>EVICTED</events>
			//      </listener>
			//    </listeners>
			//    <resources>
			//      <heap unit="entries">2048</heap>
			//      <offheap unit="MB">10</offheap>
			//      <tc:clustered-dedicated unit="MB">10</tc:clustered-dedicated>
			//    </resources>
			//  </template>
			//</configurations>
			
			JournalLogger.logDebugPlus(9999, 17, "Update Cluster Config:" + _cmName + " ClusterName:" + _clusterName + " tsaURLS:" + tsaURLs );
			
			Document DOMConfig = xmc.asDocument();		
			
			// Walks every configuration element, not only the clustered one; the first one
			// containing a tc:connection is the one updated.
			NodeList multiList = DOMConfig.getElementsByTagNameNS("http://www.ehcache.org/v3/multi","configuration");
			
			if ( null != multiList ) {
				for(int i=0; i < multiList.getLength(); i++ ) {
				
					Element subnode = (Element) multiList.item(i);	
					JournalLogger.logDebugPlus(9999, 17, "DOM config Searching node:" + subnode.getNodeName());
					
					if ( "clustered".equals(subnode.getAttribute("identity"))) {
	
					}
					
					subnode = findSubNode("http://www.ehcache.org/v3", "config", subnode);
					if ( subnode != null) {
	
						subnode = findSubNode("http://www.ehcache.org/v3", "service", subnode);
						if ( subnode != null ) {
							// node = [service: null]
						
							subnode = findSubNode("http://www.terracottatech.com/v3/terracotta/ehcache", "cluster", subnode);
							if ( subnode != null ) {
								// node = [cluster: tc]
								
								subnode = findSubNode("http://www.terracottatech.com/v3/terracotta/ehcache", "connection", subnode);
								if ( subnode != null ) {
									// node = [connection: tc]								
									tsaURLValue = subnode.getAttribute("url");								
									// The attribute is set before the comparison, but when the
									// value is unchanged the modified DOM is simply discarded.
									subnode.setAttribute("url", URLvalue);
									if ( URLvalue.equals(tsaURLValue)) {
										JournalLogger.logDebugPlus(9999, 17, "DOM config was already Clustered");
										return xmc;
									}
									
									try {									
										JournalLogger.logDebugPlus(9999, 17, "DOM config being Clustered and serialized");
										
										// This only writes to the file when the URL uses the file:
										// scheme and its path is writable; otherwise the error is
										// logged and the unmodified configuration is returned.
										File updatedMulti = new File(_cmFileURL.getFile());
	
								        DOMImplementationLS ls = 
								                (DOMImplementationLS)DOMImplementationRegistry.newInstance().getDOMImplementation("LS");
								        LSSerializer serializer = ls.createLSSerializer();
								        
								        serializer.getDomConfig().setParameter("format-pretty-print", true);
								        
								        LSOutput output = ls.createLSOutput();
								        try (OutputStream ostream =  new FileOutputStream(updatedMulti)) {
								            output.setByteStream(ostream);
								        
								            serializer.write(DOMConfig, output);
								        }
								        
										//write out clustered version of cm file - update with URI
										
										// Reload multiconfig using clustered config
										xmc = XmlMultiConfiguration.from(_cmFileURL).build();
										
										JournalLogger.logDebugPlus(9999, 17, "Multi Config reloaded");
									} catch ( Throwable t ) {
										Server.logError(t);
										JournalLogger.logError(9999, 17, "Error Initializing Cluster Multi Config:" + t.toString());
										t.printStackTrace();
									} 
									return xmc;
								}
							}
						}	
					}
				}	
			}
			
			JournalLogger.logError(9999, 17, "DOM config NOT Clustered!!!!!!!!!!!!!");
			
			return xmc;
		}
		
		private ClusteringServiceConfiguration getClusteringServiceConfiguration() {
			ClusteringServiceConfiguration csc = null;
			Configuration cmConf = _cmObj.getRuntimeConfiguration(); 
			Collection<ServiceCreationConfiguration<?, ?>> svcConfs = cmConf.getServiceCreationConfigurations();
			Iterator<ServiceCreationConfiguration<?, ?>> si = svcConfs.iterator();
			try {
				ServiceCreationConfiguration<?,?> scc = null;
				// Stops at the first ClusteringServiceConfiguration found; the result is null for
				// non-clustered managers.
				while(si.hasNext() && (csc == null)) {
					scc = si.next();
					if ((scc != null) && ((Object)scc instanceof ClusteringServiceConfiguration)) {
						csc = (ClusteringServiceConfiguration )(Object)scc;
					}
				}
			} catch ( Throwable t ) {
				Server.logError(t);
				JournalLogger.logError(9999, 17, "Error getting Clustering Config:" + t.toString());
				t.printStackTrace();
			} 
			return csc;	
		}
		
		/**
		 * A null result makes isClusterEnabled false even when a cluster name was given.
		 */
		private URI getClusterURI() {
			URI uri = null;
			ClusteringServiceConfiguration cconfig = getClusteringServiceConfiguration();
			if ( cconfig != null) {
				// The URI of the cluster
				uri = cconfig.getClusterUri();
	 		} 
			return uri;
		}
		
		private Element findSubNode(String nsName, String localName, Element node) {
			
			JournalLogger.logDebugPlus(9999, 17, "DOM config nodeType:" + node.getNodeType());
			if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE) return null;
			
			JournalLogger.logDebugPlus(9999, 17, "DOM config Searching");
			
			if (!node.hasChildNodes()) return null;
			
			// getElementsByTagNameNS searches all descendants, not just direct children, in
			// document order.
			NodeList list = node.getElementsByTagNameNS(nsName, localName);
			
			// Returns the first matching descendant
			for (int i = 0; i < list.getLength(); i++) {
				Element subnode = (Element) list.item(i);
				JournalLogger.logDebugPlus(9999, 17, "DOM config Searching node:" + subnode.getNodeName());
				return subnode;
			}
			
			return null;
		}

	}
}
