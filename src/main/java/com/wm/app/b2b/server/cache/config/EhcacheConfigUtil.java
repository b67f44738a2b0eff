/*
 * Reads and edits Ehcache cache manager and cache configurations for service callers, exchanging
 * values through IData pipeline documents. CacheManagerConfig supplies both the stored
 * Configuration objects and any created CacheManager. Edits are written back with
 * saveCacheManagerConfig and, when a manager is alive, are also copied onto the running cache's
 * configuration. Incoming documents flow through setCacheConfiguration, which hands off to the
 * persistence, Terracotta, nonstop and timeout helpers. getCacheConfigIData and its helpers turn a
 * configuration back into a document that uses mostly the same keys. Errors are either thrown as
 * IllegalArgumentException or reported under the "message" key, with the text built by the shared
 * formatter.
 */
package com.wm.app.b2b.server.cache.config;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.Config;
import com.wm.util.ValidationException;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.NonstopConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration.Strategy;
import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.config.TerracottaClientConfiguration;
import net.sf.ehcache.config.TerracottaConfiguration;
import net.sf.ehcache.config.TimeoutBehaviorConfiguration;
import net.sf.ehcache.config.generator.model.NodeAttribute;
import net.sf.ehcache.config.generator.model.NodeElement;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;

/*
 * 
 * WebMethods Cache Management utilities to manipulate Cache Manager and Cache configurations.
 *
 */
public class EhcacheConfigUtil {
	
	/**
	 * Shared bundle and formatter; every error text in this class comes from formatter.format with
	 * one of the numeric identifiers below as its second argument.
	 */
	private static ResourceBundle bundle           = ResourceBundle.getBundle("com.wm.resources.CacheMsgBundle");
	private static MessageFormatter formatter      = new EhcacheMessageFormatter(bundle);
	/**
	 * Message identifiers passed to formatter.format; each constant's name matches the condition
	 * it is used to report in the code below.
	 */
	private static int NO_SUCH_CM                 = 4;
	private static int NO_SUCH_CACHE              = 5;
	private static int CM_EXISTS                  = 14;
	private static int CACHE_EXISTS               = 18;
	private static int INVALID_COMBO              = 24;
	private static int NOT_DISTRIB                = 48;
	private static int CM_NOT_STARTED             = 49;
	private static int CACHE_CLUSTERED            = 58;
	private static int CM_ALIVE_URLS              = 59;
	private static int MAX_MEM_TOOBIG             = 76;
	private static int CM_FILE_EXISTS             = 71;
	private static int MAX_OFFHEAP_CM_RUNNING     = 77;
	private static int SHUTDOWN_REQD              = 79;
	
	/**
	 * Returns a list of the public and System cache manager names and their locations.
	 * @param idata
	 */
	public static void getCacheManagers( IData idata ) {
		// When no configurations exist the output is left untouched, so neither list key is
		// written.
		Collection<Configuration> cfgs = CacheManagerConfig.getCacheManagerConfigurations();
		if( cfgs.size() > 0 ) {
			ArrayList<IData> pubCMs = new ArrayList<IData>();
			ArrayList<IData> sysCMs = new ArrayList<IData>();
			for( Configuration cfg : cfgs ) {
				String cmName          = cfg.getName();	
				DiskStoreConfiguration storeCfg = cfg.getDiskStoreConfiguration();
				String storePath       = (storeCfg == null) ? null : storeCfg.getPath();			
				// storePath is null here when the configuration has no disk store; it is still
				// passed through the conversion.
				storePath = CacheManagerConfig.convertActualPathToCanonicalPath(cmName, storePath);
				String status          = getCacheManagerStatus(cmName);
				// Managers are split into two lists by isSystemCacheManager, and each entry
				// carries the same three keys.
				if( CacheManagerConfig.isSystemCacheManager(cmName) ) {				
					sysCMs.add(IDataFactory.create(new Object [][] {{"cacheManagerName", cmName}, {"diskStorePath", storePath}, {"status", status}}));
				} else {
					pubCMs.add(IDataFactory.create(new Object [][] {{"cacheManagerName", cmName}, {"diskStorePath", storePath}, {"status", status}}));
				}
			}
			IDataMap idm = new IDataMap(idata);
			// Each list is sorted by cacheManagerName before output, so the order does not depend
			// on the collection's iteration order.
			IData[] sortedPubCMs = IDataUtil.sortIDataArrayByKey(pubCMs.toArray(new IData [pubCMs.size()]), "cacheManagerName", 0, false);
			idm.put("publicCacheManagers", sortedPubCMs);
			IData[] sortedSysCMs = IDataUtil.sortIDataArrayByKey(sysCMs.toArray(new IData [sysCMs.size()]), "cacheManagerName", 0, false);
			idm.put("systemCacheManagers", sortedSysCMs);
		}
	}

	/**
	 * Sums the off-heap byte limits of the caches that overflow to off-heap and reports the total
	 * in whole mebibytes, truncated by integer division. For example, caches of 512 MiB and 256
	 * MiB give 805306368 bytes, which yields "768". A total under 1 MiB, or no off-heap caches at
	 * all, yields the empty string rather than "0".
	 */
	private static String getTotalBigMemory(Configuration cfg) {
		String totalBigMemory = "";
		Map<String, CacheConfiguration> ccfgMap = cfg.getCacheConfigurations();
		Collection<CacheConfiguration> ccfgs = ccfgMap.values();
		long offHeapsSize = 0;
		for( CacheConfiguration ccfg : ccfgs ) {
			offHeapsSize += ccfg.isOverflowToOffHeap() ? ccfg.getMaxBytesLocalOffHeap() : 0;
		}
		long size = offHeapsSize/(1024*1024);
		if(size != 0)
			totalBigMemory = String.valueOf(size);
		return totalBigMemory;
	}
	
	/**
	 * Reports whether at least one cache in the configuration overflows to off-heap, stopping at
	 * the first match; an empty cache map gives false.
	 */
	protected static boolean hasBigMemory(Configuration cfg) {
		boolean hasBigMemory = false;
		Map<String, CacheConfiguration> ccfgMap = cfg.getCacheConfigurations();
		Collection<CacheConfiguration> ccfgs = ccfgMap.values();
		for( CacheConfiguration ccfg : ccfgs ) {
			if(ccfg.isOverflowToOffHeap() ) {
				hasBigMemory = true;
				break;
			}
		}
		return hasBigMemory;			
	}
	
	/**
	 * Returns the disk store location and TSA URLs for the specified cacheManager.
	 * @param cmName The cache manager name for which to fetch the configuration.
	 * @param idata  The output document. It will have diskStorePath and tsaURL as keys.
	 */
	public static void getCacheManagerConfigData( String cmName, IDataMap idata ) {
		// A null name is a caller error and throws. An unknown name is only reported under
		// message, and no other key is written.
		if( cmName == null ) {
			throw new IllegalArgumentException("cmName is required");
		}
		Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
		if( cfg == null ) {
			String msg = formatter.format(17, NO_SUCH_CM, new Object []{cmName});
			idata.put("message", msg);
		} else {
			TerracottaClientConfiguration tcc = cfg.getTerracottaConfiguration();
			// Without a Terracotta client configuration, rejoin defaults to false and tsaURL is
			// written as null.
			boolean rejoin                    = (tcc == null) ? false : tcc.isRejoin();
			String urls                       = (tcc == null) ? null : tcc.getUrl();
			DiskStoreConfiguration storeCfg = cfg.getDiskStoreConfiguration();
			String storePath       = (storeCfg == null) ? null : storeCfg.getPath();			
			storePath = CacheManagerConfig.convertActualPathToCanonicalPath(cmName, storePath);			
			idata.put("diskStorePath", storePath);
			idata.put("rejoin", Boolean.toString(rejoin));
			idata.put("tsaURL", urls);
			idata.put("isInternal", Boolean.toString(CacheManagerConfig.isSystemCacheManager(cmName)));
			// totalBigMemory is an empty string when no cache uses off-heap storage.
			idata.put("totalBigMemory", getTotalBigMemory(cfg));
		}
	}
	
	/**
	 * Adds a cache manager config XML file.
	 * @param idata
	 * @throws IOException 
	 */
	public static void addCacheManagerConfig( IDataMap idata ) throws IOException {
		if( idata == null ) {
			throw new IllegalArgumentException("idata is required");
		}
		String cmName = idata.getAsNonEmptyString("cacheManagerName");
		// A known manager name and a leftover configuration file for that name both stop creation
		// before anything is saved.
		if( CacheManagerConfig.cacheManagerExists(cmName) ) {
			String msg = formatter.format(17, CM_EXISTS, new Object []{cmName});
			throw new IllegalArgumentException(msg);
		}
		if( CacheManagerConfig.cacheManagerFileExists(cmName) ) {
			String msg = formatter.format(17, CM_FILE_EXISTS, new Object []{cmName, CacheManagerConfig.getCacheManagerConfigFile(cmName)});
			throw new IllegalArgumentException(msg);
		}
		Configuration cfg = new Configuration();
		cfg.setName(cmName);
		// The Terracotta client section is added only when a non-empty tsaURL is supplied. rejoin
		// is read only in that case, and a missing rejoin value parses as false.
		String url = idata.getAsNonEmptyString("tsaURL");
		if( url != null ) {
			// Duplicates and surrounding spaces are removed first, so the URLs that are checked
			// are the same ones that are saved. verifyTSAUrls throws IOException when none of them
			// is reachable.
			url = removeSpaces(url);
			verifyTSAUrls(url);
			TerracottaClientConfiguration tcc = new TerracottaClientConfiguration();
			String rejoin = idata.getAsString("rejoin");
			tcc.setRejoin(Boolean.parseBoolean(rejoin));
			tcc.setUrl(url);
			cfg.addTerracottaConfig(tcc);
		}
		// Every new manager gets a relative disk store path of the form ./cacheStore/<directory
		// name>, built by getDiskStorePath.
		DiskStoreConfiguration dsc = new DiskStoreConfiguration();
		dsc.setPath(getDiskStorePath(cmName));
		cfg.addDiskStore(dsc);
		CacheManagerConfig.saveCacheManagerConfig(cfg);
	}
	
	/**
	 * Accepts a comma-separated URL list if at least one entry can be opened. HTTP entries must
	 * return a response code, and file entries must open an input stream. It throws only when
	 * every entry fails, naming the exception class of the last failure and the last failing entry
	 * as it was written. A null list, or one with no tokens, passes without any check.
	 */
	private static void verifyTSAUrls(String tsaUrls) throws IOException {
		if( tsaUrls != null ) {
			StringTokenizer tokens = new StringTokenizer(tsaUrls, ",");
			boolean atLeastOne = false;
			Throwable lastException = null;
			String badUrl = null;
			while( tokens.hasMoreElements() ) {
				String tsaUrl = tokens.nextToken();
				// Bare host:port entries become http or https URLs and absolute paths become file
				// URLs before connecting; see makeURL.
				String url = makeURL(tsaUrl);
				if( url != null ) {
					URLConnection conn = null;
					try {
						URL u = new URL(url);
						conn = u.openConnection();
						if( conn != null ) {
							// Any URL that does not start with file is treated as HTTP. Calling
							// getResponseCode forces the request, so an unreachable server throws
							// here.
							if( !url.startsWith("file") ) {
								((HttpURLConnection)conn).getResponseCode();
							} else {
								conn.getInputStream();
							}
						}
						// One success is enough: later entries are still tried, and their failures
						// are recorded but no longer lead to an exception.
						atLeastOne = true;
	
					} catch (Throwable e) {
						// Catching Throwable also covers a ClassCastException from the
						// HttpURLConnection cast, so an entry with another scheme counts as one
						// failed entry.
						lastException = e;
						// save off the url that failed.  If _any_ in the list of urls succeeds, then the list is ok.
						badUrl = tsaUrl;
					} finally {
						// HTTP connections are disconnected whether or not the check succeeded;
						// file connections are left as they are.
						if( conn != null && conn instanceof HttpURLConnection ) {
							((HttpURLConnection)conn).disconnect();
						}
					}
				}
			}
			if( !atLeastOne ) {
				if( lastException != null && badUrl != null ) {
					throw new IOException(lastException.getClass().getName() + ":" + badUrl);
				}
			}
		}
	}
	
	private static String makeURL(String tsaUrl) {
		if( tsaUrl.startsWith("http") || tsaUrl.startsWith("/") || tsaUrl.startsWith("file") ) {
			if( tsaUrl.startsWith("/") ) {
				return "file://" + tsaUrl;
			} else {
				return tsaUrl;
			}
		} else {
			// drop anything up to '@' and use https in that case
			int index = tsaUrl.indexOf("@");
			if( index > 0 ) {
				return "https://" + tsaUrl.substring(index+1);
			} else {
				return "http://" + tsaUrl;
			}
		}
		
	}
	
	/**
	 * Trims each comma-separated entry and drops repeats while keeping first-seen order, then
	 * joins the entries with commas and cuts the trailing comma. For example, " a:1, b:2 ,a:1"
	 * becomes "a:1,b:2". Null or empty input is returned unchanged.
	 */
	public static String removeSpaces(String tsaUrls) {
		if( (tsaUrls != null) && !tsaUrls.isEmpty() ) {
			Set<String> urlSet = new LinkedHashSet<String>();
			StringTokenizer tokens = new StringTokenizer(tsaUrls, ",");
			StringBuffer buf = new StringBuffer();
			while( tokens.hasMoreTokens() ) {
				String url = tokens.nextToken().trim();
				boolean added = urlSet.add(url);
				if( added ) {
					buf.append(url).append(",");
				}
			}
			String urls = buf.toString();
			urls = urls.substring(0,urls.length()-1);
			return urls;					
		}
		return tsaUrls;
	}
	
	/**
	 * Updates the contents of an existing cache manager configuration.
	 * @param idata
	 * @throws IOException 
	 */
	public static void updateCacheManagerConfig( IDataMap idata ) throws IOException {
		String cmName = idata.getAsNonEmptyString("cacheManagerName");
		Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
		if( cfg == null ) {
			String msg = formatter.format(17, NO_SUCH_CM, new Object []{cmName});
			throw new IllegalArgumentException(msg);
		}
		
		// A missing rejoin value parses as false, so leaving it out of the input turns rejoin off.
		boolean newRejoin = Boolean.parseBoolean(idata.getAsString("rejoin"));
		String newTsaUrl  = idata.getAsNonEmptyString("tsaURL");
		
		boolean oldRejoin = false;		
		String oldTsaUrl  = null;
				
		// A fresh client configuration is created when none exists, but it is attached to cfg
		// further down only if a URL is present.
		TerracottaClientConfiguration tcc = cfg.getTerracottaConfiguration();
		if(tcc == null){			
			tcc = new TerracottaClientConfiguration();
		} else {
			oldRejoin = tcc.isRejoin();
			oldTsaUrl = tcc.getUrl();
		}
		// Handle URL changes in particular
		if( ( newTsaUrl != null && !newTsaUrl.equals(oldTsaUrl)  ) || (newTsaUrl == null && oldTsaUrl != null)   ) {
			// URL has changed -- must not be running
			if( CacheManagerConfig.cacheManagerAlive(cmName) ) {
				// Any URL change, including removal, is refused while the manager is alive. A
				// rejoin change on its own is still allowed.
				String msg = formatter.format(17, CM_ALIVE_URLS, new Object [0]);
				throw new IllegalArgumentException(msg);
			}
			// If the URL is being removed, verify that no caches are marked clustered
			if( newTsaUrl == null || newTsaUrl.trim().length() == 0 ) {
				// Removing the URL is refused while any cache in the configuration is still
				// Terracotta-clustered.
				verifyNoClusteredCaches(cfg);
			}
			// On removal newTsaUrl is null, which removeSpaces returns unchanged and verifyTSAUrls
			// accepts, so the client configuration's URL becomes null.
			newTsaUrl = removeSpaces(newTsaUrl);
			verifyTSAUrls(newTsaUrl);
			tcc.setUrl(newTsaUrl);
		}
		
		// Rejoin is written only when it changes. For a newly created client configuration, the
		// comparison is against false.
		if(newRejoin != oldRejoin ){
			tcc.setRejoin(newRejoin);	
		}
		// The client section is attached when a URL is first added, and null is passed in its
		// place when the URL is removed. In all other cases the existing section was changed in
		// place above.
		if( (cfg.getTerracottaConfiguration() == null) && (newTsaUrl != null) ){
			// Newly added TC config
			cfg.addTerracottaConfig(tcc);						
		} else if ((cfg.getTerracottaConfiguration() != null) && (newTsaUrl == null) ){
			cfg.addTerracottaConfig(null);									
		}		
		
		CacheManagerConfig.saveCacheManagerConfig(cfg);
	}
	
	/**
	 * Throws on the first clustered cache found; an empty cache map passes.
	 */
	private static void verifyNoClusteredCaches(Configuration cfg) {
		Map<String, CacheConfiguration> ccfgMap = cfg.getCacheConfigurations();
		Collection<CacheConfiguration> ccfgs = ccfgMap.values();
		for( CacheConfiguration ccfg : ccfgs ) {
			if( ccfg.isTerracottaClustered() ) {
				String msg = formatter.format(17, CACHE_CLUSTERED, new Object []{});
				throw new IllegalArgumentException(msg);
			}
		}
	}
	

	/**
	 * Returns the list of caches for the specified cacheManager.
	 * @param cmName
	 * @param idata  Contains a list of caches for the specified cacheManager. If the cacheManager
	 *               has no caches, the list is empty.
	 */
	public static void getCaches( String cmName, IData idata ) {
		// Unlike the lookups that report through message, this method throws for an unknown
		// manager.
		if( cmName == null ) {
			throw new IllegalArgumentException("cmName is required");
		}
		ArrayList<IData> caches = new ArrayList<IData>();
		Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
		if( cfg != null ) {
			boolean internal = CacheManagerConfig.isSystemCacheManager(cmName);
			// Whether the manager has been created decides how enabled is computed. An uncreated
			// manager reports every cache as "false".
			boolean cmCreated = CacheManagerConfig.cacheManagerCreated(cmName);
			Map<String, CacheConfiguration> ccfgMap = cfg.getCacheConfigurations();
			Collection<CacheConfiguration> ccfgs = ccfgMap.values();
			for( CacheConfiguration ccfg : ccfgs ) {
				String cName = ccfg.getName();
				String enabled = getCacheEnabled(cmCreated, cmName, cName);
				// maxMemoryOffHeap is empty for caches that do not overflow to off-heap.
				String maxMemoryOffHeap = ccfg.isOverflowToOffHeap() ? ccfg.getMaxBytesLocalOffHeapAsString() : "";
				IData cData = IDataFactory.create(new Object [][] {{"cacheName", cName}, {"enabled", enabled}, {"isInternal", Boolean.toString(internal)}, {"maxMemoryOffHeap",maxMemoryOffHeap}});
				caches.add(cData);
			}
			IData[] sortedCaches = IDataUtil.sortIDataArrayByKey(caches.toArray(new IData[caches.size()]), "cacheName", 0, false);
			// When the manager has no caches, an empty array is still written under caches.
			ValuesEmulator.put(idata, "caches", sortedCaches);
		} else {
			String msg = formatter.format(17, NO_SUCH_CM, new Object []{cmName});
			throw new IllegalArgumentException(msg);
		}
	}
	
	/**
	 * A null manager name throws. An unknown manager is reported under message and makes the
	 * method return true without throwing.
	 */
	private static boolean cacheInputsBad(String cmName, IDataMap idata) {
		boolean bad = false;
		if( cmName == null ) {
			throw new IllegalArgumentException("cmName is required");
		}
		Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
		if( cfg == null ) {
			String msg = formatter.format(17, NO_SUCH_CM, new Object []{cmName});
			idata.put("message", msg);
			bad = true;
		}
		return bad;
	}
	
	/**
	 * The manager check runs first, so a null cName still throws even after the manager has been
	 * reported unknown. A cache clustered with "true" may not also overflow to disk or be disk
	 * persistent; that combination is reported as invalid. Both checks can set message, and the
	 * later one overwrites the earlier.
	 */
	private static boolean cacheInputsBad(String cmName, String cName, IDataMap idata) {
		boolean bad = cacheInputsBad(cmName, idata);
		if( cName == null ) {
			throw new IllegalArgumentException("cName is required");
		}
			
		// clustered is read as a string from the nested terracottaConfiguration document, so only
		// the exact text "true" counts.
		String clustered = (String) idata.getNested(new Object [] {"terracottaConfiguration", "clustered"});
		if("true".equals(clustered) && (idata.getAsBoolean("overflowToDisk") || idata.getAsBoolean("diskPersistent"))) {
			String msg = formatter.format(17, INVALID_COMBO, new Object []{});
			idata.put("message", msg);
			bad = true;			
		}
		
		return bad;
	}
	
	/**
	 * Adds a cache built from ccfg to the manager only when the manager has been created.
	 * Otherwise the call does nothing, and nothing is saved in either case.
	 */
	public static void createCache(String cmName,CacheConfiguration ccfg){
		if(CacheManagerConfig.cacheManagerCreated(cmName)){
			CacheManager cm = CacheManagerConfig.getCacheManager(cmName);
			Cache cache = new Cache(ccfg);
			cm.addCache(cache);
		}
	}
	
	/**
	 * Adds a new cache configuration to a cache manager configuration.
	 * @param cmName
	 * @param cName
	 * @param idata
	 * @return true if the cache configuration was added, false otherwise
	 * @throws IOException 
	 * @throws ValidationException 
	 */
	public static boolean addCacheConfig( String cmName, String cName, IDataMap idata ) throws IOException, ValidationException {
		if( cacheInputsBad(cmName, cName,  idata) ) {
			return false;
		}
		Configuration cfg     = null;
		CacheConfiguration ccfg = null;
		// Duplicates are checked against the running manager when one exists, otherwise against
		// the stored configuration. Either way, a duplicate name is reported under message and the
		// method returns false.
		CacheManager cm       = CacheManagerConfig.getCacheManager(cmName); 
		if( cm != null ) {
			if( cm.getCache(cName) != null ) {
				String msg = formatter.format(17, CACHE_EXISTS, new Object []{cName});
				idata.put("message", msg);
				return false;
			}
			cfg = cm.getConfiguration();
		} else {
			cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
			ccfg = getCacheConfiguration(cfg, cName);
			if( ccfg != null ) {
				String msg = formatter.format(17, CACHE_EXISTS, new Object []{cName});
				idata.put("message", msg);
				return false;
			}
		}
		// At this point, we have a cache manager name and an individual cache name.
		ccfg = new CacheConfiguration();
		
		boolean isSearchable = SearchableCache.isSearchable(idata);
		
		// adding is true, so every setting is applied even when the manager is alive. The returned
		// extractor is null unless the cache is searchable.
		DynamicAttributesExtractor attributeExtractor = setCacheConfiguration(ccfg, cName, cmName, idata, true, isSearchable);
		if( cm != null ) {
			// For a running manager, the cache is added live and the extractor is registered on
			// the cache itself. The manager's configuration, which now includes the cache, is what
			// gets saved.
			Cache cache = new Cache(ccfg);
			cm.addCache(cache);
			if (isSearchable && attributeExtractor != null) {
				cache.registerDynamicAttributesExtractor(attributeExtractor);
			}
			// Save the running cache manager's configuration, which now includes the new cache.
			cfg = cm.getConfiguration();
		} else {
			// Without a running manager, the extractor is stored on the cache configuration
			// instead, and the cache is added to the stored configuration.
			if (isSearchable && attributeExtractor != null) {
				ccfg.setDynamicAttributesExtractor(attributeExtractor);
			}			
			cfg.addCache(ccfg);
		}
		CacheManagerConfig.saveCacheManagerConfig(cfg);
		
		return true;
	}
	
	/**
	 * Registers the extractor on the live cache only when the cache is searchable, an extractor
	 * exists and the manager is available; otherwise it does nothing. The named cache must exist
	 * in that manager, because getCache's result is used directly.
	 */
	private static void configureAttributeExtractor(String cmName, String cName, DynamicAttributesExtractor attributeExtractor,
			boolean isSearchable) {

		if (isSearchable && null != attributeExtractor) {
			CacheManager cacheManager = CacheManagerConfig.getCacheManager(cmName);
			if (cacheManager != null) {
				Cache cache = cacheManager.getCache(cName);
				cache.registerDynamicAttributesExtractor(attributeExtractor);
			}
		}
	}
	
	/**
	 * Builds the Searchable settings from idata through SearchableCache and returns that object's
	 * dynamic attribute extractor. For a non-searchable cache it passes null to addSearchable and
	 * returns null.
	 */
	private static DynamicAttributesExtractor makeCacheSearchable(IDataMap idata, CacheConfiguration ccfg,
			boolean isSearchable) throws ValidationException {
		DynamicAttributesExtractor attributeExtractor = null;
		if (isSearchable) {
			SearchableCache searchableCache = new SearchableCache(idata);
			Searchable searchable = searchableCache.getSearchable();
			ccfg.addSearchable(searchable);
			attributeExtractor = searchableCache.initializeDynamicAttributeExtractor();
		}
		if (isSearchable == false) {
			ccfg.addSearchable(null);
		}
		return attributeExtractor;
	}
	
	/**
	 * Deletes a configuration entry for the given cache name.
	 * @param cmName
	 * @param cName
	 * @param idata
	 * @return true if the cache configuration was deleted, false otherwise
	 * @throws IOException 
	 */
	public static boolean deleteCacheConfig( String cmName, String cName, IDataMap idata ) throws IOException {
		if( cacheInputsBad(cmName, cName, idata) ) {
			return false;
		}
		// The live cache is removed first when the manager is running. Then the entry is removed
		// from the stored configuration by name, and the file is saved with the extra false
		// argument. Nothing here checks that the cache existed before true is returned.
		CacheManager cm = CacheManagerConfig.getCacheManager(cmName); 
		if( cm != null ) {
			cm.removeCache(cName);
		}
		Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
		cfg.getCacheConfigurations();
		
		Map<String, CacheConfiguration> ccfgMap = cfg.getCacheConfigurations();
		// The removal edits the map returned by getCacheConfigurations, so the save below sees the
		// cache gone only because this map is the configuration's own.
		ccfgMap.remove(cName);
		CacheManagerConfig.saveCacheManagerConfig(cfg, false);
		
		return true;
		
	}
	
	/**
	 * Changes only the two copy flags, and returns whether either one differed from the stored
	 * value. It saves, and updates the live cache, only when something changed. The live copy is
	 * touched only when the manager status is alive and the cache exists there. The cache must
	 * exist in the stored configuration, because ccfg is used without a null check.
	 */
	public static boolean updateCacheConfigForCopyOnReadWrite(String cmName, String cName, boolean copyOnRead, boolean copyOnWrite) throws IOException {
		Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
		CacheConfiguration ccfg = getCacheConfiguration( cfg, cName);
		
		boolean modified = false;
		
		if(ccfg.isCopyOnRead() != copyOnRead ){
			ccfg.setCopyOnRead(copyOnRead);
			modified = true;
		}
		
		if(ccfg.isCopyOnWrite() != copyOnWrite ){
			ccfg.setCopyOnWrite(copyOnWrite);
			modified = true;
		}
		
		if(modified){
			CacheManagerConfig.saveCacheManagerConfig(cfg);
			if( getCacheManagerStatus(cmName).equals(Status.STATUS_ALIVE.toString()) ) {
				CacheManager cm = CacheManagerConfig.getCacheManager(cmName);
				if( cm != null ) {
					Cache cache = cm.getCache(cName);
					if( cache != null ) {
						CacheConfiguration activeCCfg = cache.getCacheConfiguration();
						activeCCfg.setCopyOnRead(copyOnRead);
						activeCCfg.setCopyOnWrite(copyOnWrite);
					}
				}
			}
		}
		return modified;
	}
	/**
	 * Saves the contents of the idata to the configuration entry for the given cache name.
	 * @param cmName 
	 * @param cName
	 * @param idata
	 * @return true if the cache configuration was updated, false otherwise
	 * @throws ValidationException 
	 * @throws IOException 
	 */
	public static boolean updateCacheConfig( String cmName, String cName, IDataMap idata ) throws IOException, ValidationException {
		if( cacheInputsBad(cmName, cName, idata) ) {
			return false;
		}
		
		Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
		CacheConfiguration ccfg = getCacheConfiguration( cfg, cName);
		
		if( ccfg == null ) {
			String msg = formatter.format(17, NO_SUCH_CACHE, new Object []{cName, cmName});
			idata.put("message", msg);
			return false;
		}
		else {
			DynamicAttributesExtractor attributeExtractor = null;			
			boolean isSearchable = SearchableCache.isSearchable(idata);
			
			// Search settings are applied here, and again inside setCacheConfiguration when
			// changes are allowed. The extractor from this first call is the one registered on the
			// live cache.
			attributeExtractor = makeCacheSearchable(idata, ccfg, isSearchable);
			// adding is false, so when the manager is alive only the heap limit, eternal flag,
			// expiry times and entry limits reach the stored configuration.
			setCacheConfiguration(ccfg, cName, cmName, idata, false, isSearchable);
			configureAttributeExtractor(cmName, cName, attributeExtractor, isSearchable);
			CacheManagerConfig.saveCacheManagerConfig(cfg);
			// After saving, the same values are written onto the running cache's configuration.
			// With the manager alive, only the always-changeable settings reach it.
			if( getCacheManagerStatus(cmName).equals(Status.STATUS_ALIVE.toString()) ) {
				CacheManager cm = CacheManagerConfig.getCacheManager(cmName);
				if( cm != null ) {
					Cache cache = cm.getCache(cName);
					if( cache != null ) {
						CacheConfiguration activeCCfg = cache.getCacheConfiguration();
						setCacheConfiguration(activeCCfg, cName, cmName, idata, false, isSearchable);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Inserts the values found in idata into the active CacheConfiguration for this cache.
	 */
	private static DynamicAttributesExtractor setCacheConfiguration(CacheConfiguration ccfg, final String cName, String cmName, IDataMap idata, boolean adding, boolean isSearchable) throws ValidationException {
		// Writes idata values into ccfg in two tiers. Name, flags, persistence, Terracotta,
		// off-heap, eviction, disk tuning, loader timeout and search settings are applied only
		// when adding or when the manager is not alive. Heap entries, eternal, time-to-live,
		// time-to-idle and the cache-wide or local-disk entry limit are applied every time.
		// Returns the search extractor from the first tier, or null when that tier is skipped.
		boolean changeAllowed = adding || !CacheManagerConfig.cacheManagerAlive(cmName);
		TerracottaConfiguration tccfg = ccfg.getTerracottaConfiguration();		
		DynamicAttributesExtractor attributeExtractor = null;

		if (changeAllowed) {
			ccfg.setName(cName);
			ccfg.setLogging(idata.getAsBoolean("logging"));
			ccfg.setClearOnFlush(idata.getAsBoolean("clearOnFlush"));
			ccfg.setCopyOnRead(idata.getAsBoolean("copyOnRead"));
			ccfg.setCopyOnWrite(idata.getAsBoolean("copyOnWrite"));
			// The order of terracotta and persistence settings depends on whether the cache is already clustered.
			if( (tccfg != null) && tccfg.isClustered() ) {
				// The persistence strategy that addPersistenceConfig picks depends only on idata,
				// not on the Terracotta section set here. The branch therefore changes only the
				// order in which ccfg receives the two sections.
				addTerracottaConfig(ccfg, idata);
				addPersistenceConfig(ccfg, idata);
			} else {
				addPersistenceConfig(ccfg, idata);
				addTerracottaConfig(ccfg, idata);
			}
			boolean isOverflowToOffHeap = idata.getAsBoolean("overflowToOffHeap");
			ccfg.setOverflowToOffHeap(isOverflowToOffHeap);
			// The off-heap size string is read only when overflow is on; otherwise the previous
			// size is left as it was.
			if( isOverflowToOffHeap ) {
				String mmoh = idata.getAsNonEmptyString("maxMemoryOffHeap");
				ccfg.setMaxBytesLocalOffHeap(mmoh);
			}
			// Defaults when a key is absent: LRU eviction, a 120 second disk expiry interval, a 30
			// MB spool buffer, 1 disk stripe and a 30000 ms loader timeout.
			String msep = idata.getAsNonEmptyString("memoryStoreEvictionPolicy", "LRU");
			ccfg.setMemoryStoreEvictionPolicy(msep);
			long detis = idata.getAsLong("diskExpiryThreadIntervalSeconds", 120L);
			ccfg.setDiskExpiryThreadIntervalSeconds(detis);
			int dsbs = idata.getAsInteger("diskSpoolBufferSizeMB", Integer.valueOf(30));
			ccfg.setDiskSpoolBufferSizeMB(dsbs);
			int das  = idata.getAsInteger("diskAccessStripes", Integer.valueOf(1));
			ccfg.setDiskAccessStripes(das);
			long cltm = idata.getAsLong("cacheLoaderTimeoutMillis", 30000L);
			ccfg.setCacheLoaderTimeoutMillis(cltm);
			attributeExtractor = makeCacheSearchable(idata, ccfg, isSearchable);
		} 
		// These are set even while the cache manager is running. maxElementsInMemory must fit in an int.
		long meim = idata.getAsLong("maxElementsInMemory", Long.valueOf(0));
		// Values above Integer.MAX_VALUE (2147483647) throw instead of wrapping in the int cast
		// below; an absent value gives 0.
		if( meim > Integer.MAX_VALUE ) {
			String msg = formatter.format(17, MAX_MEM_TOOBIG, new Object []{});
			throw new IllegalArgumentException(msg);
		}
		ccfg.setMaxEntriesLocalHeap((int)meim);
		
		// The order follows the current eternal flag. An eternal cache first takes the requested
		// eternal value and then its times. A non-eternal cache gets its times first and then the
		// eternal value.
		if( ccfg.isEternal() ) {
			ccfg.setEternal(idata.getAsBoolean("eternal"));
			setTimeToLiveAndTimeToIdle(ccfg, idata);
		} else {
			setTimeToLiveAndTimeToIdle(ccfg, idata);			
			ccfg.setEternal(idata.getAsBoolean("eternal"));
		}
		// maxEntriesInCache is only set when it is not negative.
		tccfg = ccfg.getTerracottaConfiguration();
		if( (tccfg != null) && tccfg.isClustered() ) {
			// For clustered caches, the fallback comes from the
			// watt.server.cache.maxEntriesInCache server property, and is -1 when that property is
			// unset.
			long meic = idata.getAsLong("maxEntriesInCache",Long.valueOf(Config.getProperty(String.valueOf(-1L), "watt.server.cache.maxEntriesInCache")));
			if( meic >= 0L ) {
				ccfg.setMaxEntriesInCache(meic);
			}
		} else {
			// Non-clustered caches get a local disk entry limit instead, which defaults to 0.
			int meld = idata.getAsInteger("maxEntriesLocalDisk", 0);
			ccfg.setMaxEntriesLocalDisk(meld);
		}
		
		return attributeExtractor;
	}
	
	/**
	 * Reads the manager's XML file again so the returned cache configuration reflects the saved
	 * file rather than the live one. A missing file throws. A parse failure falls back to the
	 * loaded configuration, and if that is missing too, it throws. Returns null when the cache is
	 * not in whichever configuration was chosen.
	 */
	private static CacheConfiguration getLocalCacheConfiguration(String cmName, String cName) {
		File file = CacheManagerConfig.getCacheManagerConfigFile(cmName);
		if( file == null ) {
			String msg = formatter.format(17, NO_SUCH_CM, new Object []{cmName});
			throw new IllegalArgumentException(msg);
		}
		Configuration cfg = null;
		try {
			cfg = ConfigurationFactory.parseConfiguration(file);
		} catch(Exception e) {
			// Fall back to the loaded configuration below.
		}
		if( cfg == null ) {
			cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
			if( cfg == null ) {
				String msg = formatter.format(17, NO_SUCH_CM, new Object []{cmName});
				throw new IllegalArgumentException(msg);
			}
		}
		CacheConfiguration cacheConfiguration = getCacheConfiguration(cfg, cName);
		return cacheConfiguration;
	}
	
	/**
	 * Sync the runtime copy of the cache configuration data and store data to the XML file for TSA for the given cache.
	 *  
	 * @param cmName (in) Public CacheManagerName
	 * @param cName  (in) The name of the cache.
	 * @param idata  (out) A place to return any messages.
	 * @return       boolean true if the sync was done, false otherwise.
	 * @throws IOException 
	 */
	public static boolean syncCacheConfigToTSA(String cmName, String cName, IDataMap idata) throws IOException {
		if( cmName == null || cName == null || idata == null ) {
			throw new IllegalArgumentException("cmName, cName and idata are required");
		}
		// cmName must name a configured manager, because getCacheConfiguration reads from cfg
		// directly.
		Configuration cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
		CacheConfiguration ccfg = getCacheConfiguration( cfg, cName);
		
		if( ccfg == null ) {
			String msg = formatter.format(17, NO_SUCH_CACHE, new Object []{cName, cmName});
			idata.put("message", msg);
			return false;
		}
		// Three conditions each stop with a message and false: an unknown cache, a cache that is
		// not clustered, and a manager that is not alive.
		if( !ccfg.isTerracottaClustered() ) {
			String msg = formatter.format(17, NOT_DISTRIB, new Object []{cName});
			idata.put("message", msg);
			return false;
		}
		// The cache is distributed, so see if the cache manager is running.
		if( !getCacheManagerStatus(cmName).equals(Status.STATUS_ALIVE.toString()) ) {
			String msg = formatter.format(17, CM_NOT_STARTED, new Object []{cmName});
			idata.put("message", msg);
			return false;
		}
		// The cache manager is running.
		CacheManager cm = CacheManagerConfig.getCacheManager(cmName);
		Cache cache = cm.getCache(cName);
		// The live cache's configuration temporarily replaces the stored entry, so the save writes
		// the runtime values to the file.
		ccfg = cache.getCacheConfiguration();
		Map<String, CacheConfiguration> ccfgMap = cfg.getCacheConfigurations();
		ccfgMap.put(cName, ccfg);
		CacheManagerConfig.saveCacheManagerConfig(cfg);
		// Put the locally stored cache configuration back into the in-memory configuration.
		CacheConfiguration localCacheConfiguration = getLocalCacheConfiguration(cmName, cName);
		ccfgMap.put(cName, localCacheConfiguration);
		return true;
	}
	
	private static void setTimeToLiveAndTimeToIdle(CacheConfiguration ccfg, IDataMap idata) {
		// Absent keys set both times to 0.
		long ttl = idata.getAsLong("timeToLiveSeconds", 0);
		ccfg.setTimeToLiveSeconds(ttl);

		long tti = idata.getAsLong("timeToIdleSeconds", 0);
		ccfg.setTimeToIdleSeconds(tti);
	}
	
	/**
	 * Chooses the persistence strategy from idata in priority order. diskPersistent gives
	 * LOCALRESTARTABLE. Otherwise, a current LOCALRESTARTABLE strategy refuses the change with an
	 * exception. Otherwise, overflowToDisk gives LOCALTEMPSWAP, clustered "true" gives
	 * DISTRIBUTED, and anything else gives NONE. For example, an existing LOCALTEMPSWAP cache with
	 * both disk flags false and clustered "true" becomes DISTRIBUTED.
	 */
	private static void addPersistenceConfig(CacheConfiguration ccfg, IDataMap idata) {
		Strategy previousStrategy = null;
		PersistenceConfiguration pcfg = ccfg.getPersistenceConfiguration();
		if( pcfg == null ) {
			pcfg = new PersistenceConfiguration();
		}
		else
		{
			previousStrategy = pcfg.getStrategy();
		}
		if( idata.getAsBoolean("diskPersistent") ) {
			pcfg.strategy(Strategy.LOCALRESTARTABLE);
		} 
		else if (previousStrategy != null && previousStrategy.equals(Strategy.LOCALRESTARTABLE))
		{
			// Turning off disk persistence is refused.
			String msg = formatter.format(17, SHUTDOWN_REQD, new Object []{});
			throw new IllegalArgumentException(msg);			
		}
		else {
			if (idata.getAsBoolean("overflowToDisk") ) {
				pcfg.strategy(Strategy.LOCALTEMPSWAP);
			}
			else {
			if ("true".equals(idata.getNested(new Object [] {"terracottaConfiguration", "clustered"})))
				pcfg.strategy(Strategy.DISTRIBUTED);
			else
				pcfg.strategy(Strategy.NONE);
			}
		}
		// An existing persistence object is changed in place and added again; a new one is created
		// only when none existed.
		ccfg.addPersistence(pcfg);
	}
	
	/**
	 * Leaves the Terracotta section untouched when idata has no terracottaConfiguration document.
	 * Otherwise the section is replaced by the result of setTerracottaConfiguration, which is null
	 * when no section existed and clustered is false.
	 */
	private static void addTerracottaConfig(CacheConfiguration ccfg, IDataMap idata) {
		TerracottaConfiguration tcfg = ccfg.getTerracottaConfiguration();
		IData tcfgData = idata.getAsIData("terracottaConfiguration");
		if( tcfgData != null ) {
		     tcfg = setTerracottaConfiguration(tcfg,new IDataMap(tcfgData));
		     ccfg.addTerracotta(tcfg);
		}
		
	}
	/**
	 * Returns null rather than creating a section when none exists and clustered is false. An
	 * existing section is kept and only its clustered flag is set to false. consistency and
	 * synchronousWrites are overwritten whenever a section is returned, and the nonstop settings
	 * are rebuilt from the nested nonStopConfiguration document.
	 */
	private static TerracottaConfiguration setTerracottaConfiguration(TerracottaConfiguration tcfg, IDataMap idata){
		boolean clustered = idata.getAsBoolean("clustered");
		if(tcfg == null ) {
			if( !clustered ) {
				return null;
			}
			tcfg = new TerracottaConfiguration();
		} 

		tcfg.setClustered(clustered);
		String consistency = idata.getAsNonEmptyString("consistency");
		tcfg.setConsistency(consistency);
		boolean syncWrites = idata.getAsBoolean("synchronousWrites");
		tcfg.setSynchronousWrites(syncWrites);
		
		NonstopConfiguration nscfg = tcfg.getNonstopConfiguration();
		IData nscfgData = idata.getAsIData("nonStopConfiguration");
		
		nscfg = setNonstopConfiguration(nscfg,new IDataMap(nscfgData));
		tcfg.addNonstop(nscfg);
		return tcfg;
	}
	
	/**
	 * Creates the nonstop section if it is absent and replaces its timeout behaviour. It then sets
	 * enabled, immediateTimeout and timeoutMillis from idata, with timeoutMillis defaulting to
	 * 30000 when absent.
	 */
	private static NonstopConfiguration setNonstopConfiguration(NonstopConfiguration nscfg, IDataMap idata){
		
		if( nscfg == null ) {
			nscfg = new NonstopConfiguration();
        }
        
        TimeoutBehaviorConfiguration tobcfg = nscfg.getTimeoutBehavior();
        tobcfg = setTimeoutBehaviorConfiguration(tobcfg,idata);
        nscfg.timeoutBehavior(tobcfg);

		// enabled is written only when it differs from the current value; either way, it ends up
		// equal to the input.
		boolean new_enabled = idata.getAsBoolean("enabled");
		boolean old_enabled = nscfg.isEnabled();
		if( new_enabled != old_enabled ) {
			nscfg.setEnabled(new_enabled);
		}
		// immediateTimeout can always be changed.
		boolean immediateTO = idata.getAsBoolean("immediateTimeout");
		nscfg.setImmediateTimeout(immediateTO);
		// as can timeoutMillis
		long toMillis = idata.getAsLong("timeoutMillis", 30000L);
		nscfg.setTimeoutMillis(toMillis);
		
		return nscfg;
		
	}
	
	/**
	 * Reuses or creates the timeout behaviour and writes its type, properties and separator.
	 * Properties default to the empty string and the separator to a comma.
	 */
	private static TimeoutBehaviorConfiguration setTimeoutBehaviorConfiguration(TimeoutBehaviorConfiguration tobcfg,IDataMap idata){
        	if(tobcfg == null)
        		tobcfg =  new TimeoutBehaviorConfiguration();
    		
        	String tobType = idata.getAsNonEmptyString("timeoutBehaviorType");
			tobcfg.setType(tobType);
			String tobProps = idata.getAsNonEmptyString("timeoutBehaviorProperties","");
			tobcfg.setProperties(tobProps);
			String tobpSep = idata.getAsNonEmptyString("timeoutBehaviorPropertySeparator",",");
			tobcfg.setPropertySeparator(tobpSep);
        	return tobcfg;	
	}
	
	/**
	 * Returns "true" only for a created manager whose cache exists and is not disabled. A cache
	 * missing from the running manager, or an uncreated manager, gives "false". A created manager
	 * that cannot be fetched throws.
	 */
	private static String getCacheEnabled( boolean cmCreated, String cmName, String cName ) {
		String enabled;
		if( cmCreated ) {
			CacheManager cm = CacheManagerConfig.getCacheManager(cmName);
			if( cm == null ) {
				String msg = formatter.format(17, NO_SUCH_CM, new Object []{cmName});
				throw new IllegalArgumentException(msg);
			}
			Cache cache = cm.getCache(cName);
			if( cache == null ) {
				enabled = "false";
			} else {
				enabled = cache.isDisabled()  ? "false" : "true";
			} 
		} else {
			enabled = "false";
		}
		return enabled;
	}
	/**
	 * Returns the data found in the config entry for the given cache name.
	 * @param cmName
	 * @param cName
	 * @param idata  The input and output lookup result document which is added to the pipeline.
	 */
	public static void getCacheConfigData( String cmName, String cName, IData idata) {
		if( cmName == null ) {
		    throw new IllegalArgumentException("cmName is required");
		}
		if( cName == null ) {
			throw new IllegalArgumentException("cName is required");
		}
		IDataMap out = new IDataMap(idata);
		Configuration cfg                 = null;
		CacheConfiguration localCcfg      = null;
		boolean usingDistribCfg           = false;
		
		cfg = CacheManagerConfig.getCacheManagerConfiguration(cmName);
		if( cfg != null ) {
			localCcfg = getCacheConfiguration( cfg, cName);
			if( localCcfg != null ) {
				// Cache config found.
				if( localCcfg.isTerracottaClustered() ) {
					usingDistribCfg = true;
				}
				// The output always comes from the stored configuration, not from the live cache.
				getCacheConfigIData(localCcfg, out);
				out.put("isInternal", Boolean.toString(CacheManagerConfig.isSystemCacheManager(cmName)));
				// The stored configuration is compared with the running one only for clustered
				// caches whose manager is alive, and the cache must exist in that manager.
				// Differences go under configMismatch; nothing is added when the two match.
				if( usingDistribCfg && getCacheManagerStatus(cmName).equals(Status.STATUS_ALIVE.toString()) ) {
					CacheManager cm = CacheManagerConfig.getCacheManager(cmName);
					Cache cache = cm.getCache(cName);
					CacheConfiguration l2Ccfg = cache.getCacheConfiguration();
					// Now deep differ it against the l2Ccfg and returned any differences.
					CacheConfigDiffer differ = new CacheConfigDiffer();
					if( differ.configsAreDifferent(localCcfg, l2Ccfg, true) ) {
						out.put("configMismatch",differ.getDifferences());
					} 
				}
			} else {
				// An unknown cache is reported under message, while an unknown manager throws
				// below.
				String msg = formatter.format(17, NO_SUCH_CACHE, new Object []{cName, cmName});
				out.put("message", msg);
			}
		} else {
			String msg = formatter.format(17, NO_SUCH_CM, new Object []{cmName});
			throw new IllegalArgumentException(msg);
		}
	}
	
	/**
	 * Builds the relative path "./cacheStore/<dir>", where <dir> is the manager name converted by
	 * cacheManagerNameToDirectoryName.
	 */
	public static String getDiskStorePath(String cmName) {
		String rootStore = "cacheStore";
		String cmStore = CacheManagerConfig.cacheManagerNameToDirectoryName(cmName);		
		StringBuffer cmStoreDir = new StringBuffer();		
		cmStoreDir.append('.').append('/').append(rootStore).append('/').append(cmStore);		
		return cmStoreDir.toString();
	}
	
	/**
	 * Searches the configuration's caches one by one for an exact name match, comparing each
	 * stored name rather than the map key. Returns the first match or null; cfg must not be null.
	 */
	public static CacheConfiguration getCacheConfiguration( Configuration cfg, String cName ) {
		CacheConfiguration cacheCfg = null;
		Map<String, CacheConfiguration> ccfgMap = cfg.getCacheConfigurations();
		Collection<CacheConfiguration> ccfgs = ccfgMap.values();
		for( CacheConfiguration ccfg : ccfgs ) {
			if( ccfg.getName().equals(cName) ) {
				cacheCfg = ccfg;
				break;
			}
		}
		return cacheCfg;
	}

	protected static void getCacheConfigIData(CacheConfiguration ccfg, IDataMap idata) {
		PersistenceConfiguration pcfg = ccfg.getPersistenceConfiguration();
		// A missing persistence section is treated as NONE, so overflowToDisk and diskPersistent
		// both come out as "false".
		Strategy pStrat = (pcfg == null) ? Strategy.NONE : pcfg.getStrategy(); 
		
		idata.put("timeToIdleSeconds", Long.toString(ccfg.getTimeToIdleSeconds()));
		idata.put("timeToLiveSeconds", Long.toString(ccfg.getTimeToLiveSeconds()));
		// Most keys here are the same ones setCacheConfiguration reads; maxElementsInMemory
		// carries the local heap entry limit.
		idata.put("maxElementsInMemory", Long.toString(ccfg.getMaxEntriesLocalHeap()));
		idata.put("maxEntriesLocalDisk", Long.toString(ccfg.getMaxEntriesLocalDisk()));
		idata.put("logging", Boolean.toString(ccfg.getLogging()));
		idata.put("clearOnFlush", Boolean.toString(ccfg.isClearOnFlush()));
		idata.put("copyOnRead", Boolean.toString(ccfg.isCopyOnRead()));
		idata.put("copyOnWrite", Boolean.toString(ccfg.isCopyOnWrite()));
		idata.put("overflowToDisk", Boolean.toString(pStrat.equals(Strategy.LOCALTEMPSWAP)));
		idata.put("overflowToOffHeap", Boolean.toString(ccfg.isOverflowToOffHeap()));
		idata.put("maxMemoryOffHeap", ccfg.getMaxBytesLocalOffHeapAsString());
		idata.put("memoryStoreEvictionPolicy", ccfg.getMemoryStoreEvictionPolicy().toString());
		idata.put("diskExpiryThreadIntervalSeconds", Long.toString(ccfg.getDiskExpiryThreadIntervalSeconds()));
		idata.put("diskPersistent", Boolean.toString(pStrat.equals(Strategy.LOCALRESTARTABLE)));
		idata.put("diskSpoolBufferSizeMB", Integer.toString(ccfg.getDiskSpoolBufferSizeMB()));
		idata.put("eternal", Boolean.toString(ccfg.isEternal()));
		idata.put("diskAccessStripes", Integer.toString(ccfg.getDiskAccessStripes()));
		idata.put("cacheLoaderTimeoutMillis", Long.toString(ccfg.getCacheLoaderTimeoutMillis()));
		idata.put("maxEntriesInCache", Long.toString(ccfg.getMaxEntriesInCache()));
		// terracottaConfiguration is null when the cache has no Terracotta section.
		idata.put("terracottaConfiguration", getTerracottaConfigIData(ccfg));
		addSearchAttributes(idata, ccfg);
	}
	
	/**
	 * Writes search settings only when the cache is searchable and has a Searchable section;
	 * otherwise no search keys are added. The key and value attributes are removed from a copy of
	 * the name set. Each remaining attribute becomes an entry in attribute_textList, numbered from
	 * 1 in HashSet iteration order, so the numbering is not sorted by name. An entry is typed
	 * "class" when its attribute has a class name and "expression" otherwise.
	 */
	private static void addSearchAttributes(IDataMap idata, CacheConfiguration ccfg){
		Searchable searchable = ccfg.getSearchable();
		
		if(ccfg.isSearchable() && null != searchable){
			idata.put("dynamicFieldExtractor", null != ccfg.getDynamicExtractor() ? ccfg.getDynamicExtractor().getClass().getName() : null);
			
			idata.put("searchable", Boolean.valueOf(ccfg.isSearchable()));
			idata.put("searchableKey", Boolean.valueOf(searchable.keys()));
			idata.put("searchableValue", Boolean.valueOf(searchable.values()));
			idata.put("dynamicIndexing", Boolean.valueOf(searchable.isDynamicIndexingAllowed()));
			
			Map<String, SearchAttribute> searchAttributes = searchable.getSearchAttributes();
			Set<String> attributes = new HashSet<String>(searchAttributes.keySet());
			attributes.remove("key");
			attributes.remove("value");
			
			IData[] idataArray = new IData[attributes.size()];
			int i=0;
			Iterator<String> iterator = attributes.iterator();
			while (iterator.hasNext()) {
				String attributename = iterator.next();
				if(!"value".equals(attributename) && !"key".equals(attributename)) {
					SearchAttribute searchAttribute = searchAttributes.get(attributename);
					// properties is taken from the generated config element's node attributes and
					// stays null when none of them is named properties.
					NodeElement element = searchAttribute.asConfigElement(null);
					List<NodeAttribute> inlineAttribs = element.getAttributes();
					String properties = null;
					for (NodeAttribute nodeAttribute : inlineAttribs) {
						String name = nodeAttribute.getName();
						if ("properties".equals(name)) {
							properties = nodeAttribute.getValue();
						}
					}
					
					String className = searchAttribute.getClassName();
					idataArray[i] = new SearchableAttribute(attributename, className != null ? "class":"expression",
							className != null ? className : searchAttribute.getExpression(),
							properties, i + 1).getIData();
					i++;
				}
			}
			idata.put("attribute_textList", idataArray);
		}
	}
	
	/**
	 * Returns null when the cache has no Terracotta section; the nested nonStopConfiguration is
	 * null when there is no nonstop section.
	 */
	private static IData getTerracottaConfigIData(CacheConfiguration cfg) {
		TerracottaConfiguration tccfg = cfg.getTerracottaConfiguration();
		IDataMap tcCfgData = null;
		if( tccfg != null ) {
			tcCfgData = new IDataMap();
			tcCfgData.put("clustered", Boolean.toString(tccfg.isClustered()));
			tcCfgData.put("consistency", tccfg.getConsistency().toString());
			tcCfgData.put("synchronousWrites", Boolean.toString(tccfg.isSynchronousWrites()));
			tcCfgData.put("nonStopConfiguration", getNonstopConfigIData(tccfg));
		}
		return  (tcCfgData == null) ? null : tcCfgData.getIData();
	}
	
	private static IData getNonstopConfigIData(TerracottaConfiguration tccfg) {
		NonstopConfiguration nscfg = tccfg.getNonstopConfiguration();
		IDataMap nsCfgData = null;
		if( nscfg != null ) {
			nsCfgData = new IDataMap();
			nsCfgData.put("timeoutBehaviorType",nscfg.getTimeoutBehavior().getType());
			nsCfgData.put("timeoutBehaviorProperties", nscfg.getTimeoutBehavior().getProperties());
			nsCfgData.put("timeoutBehaviorPropertySeparator",nscfg.getTimeoutBehavior().getPropertySeparator());
			nsCfgData.put("enabled", Boolean.toString(nscfg.isEnabled()));
			nsCfgData.put("immediateTimeout", Boolean.toString(nscfg.isImmediateTimeout()));
			nsCfgData.put("timeoutMillis", Long.toString(nscfg.getTimeoutMillis()));
		}
		return  (nsCfgData == null) ? null : nsCfgData.getIData();
	}
	
    /**
     * Returns the string of STATUS_UNINITIALISED for a manager that has not been created, and the
     * live status otherwise. Callers compare the result with Status.STATUS_ALIVE.toString() to
     * decide whether the manager is running.
     */
    private static String getCacheManagerStatus( String cmName ) {
    	String status =  Status.STATUS_UNINITIALISED.toString();
    	if( CacheManagerConfig.cacheManagerCreated(cmName) ) {
    		status = CacheManagerConfig.getCacheManager(cmName).getStatus().toString();
    	}
    	return status;
    }
}
