package com.wm.app.b2b.server.cache.config;

import com.wm.dom.DOMUtil;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileOutputStream;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.config.TerracottaConfiguration;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rewrites an ehcache XML file in place so older configurations match the current schema and IS
 * defaults.
 */
public class CacheManagerMigrator {

    /**
     * Journal message ids; 17 passed alongside is the facility code used for all cache messages.
     */
    private static int MIGRATED_CM = 80;
    private static int APPLIED_OAUTH_CHANGES = 81;
    private static int APPLIED_LOCKED_ACCOUNTS_CHANGES = 82;
    private static int ADDED_CACHE = 6;

    private static final String OAUTH_DEFAULT_MAXENTRIES = "20000";
    
	   /**
  * Perform any needed migration on runtime cache manager.
  * 
  * @param file
  *
  * @throws CacheException
  */
 public static boolean migrateCacheManager(File file) throws CacheException {
     
     // Returns true only when the file was rewritten; false means no step changed anything.
     boolean result = true;
     try {
         // Read in the ehcache configuration file as a DOM document.
         Document doc = DOMUtil.getDocumentFromFile(file);

         // Get the <ehcache> root element.
         Element root = doc.getDocumentElement();

         // If we are performing updates this is the NodeList of <cache> elements we will process.
         NodeList caches = root.getElementsByTagName("cache");

         // IS Core specific steps are keyed on the exact file name, so a renamed core file skips
         // them.
         boolean isISCoreCacheManager = "ZallaDor-IS-Core.xml".equals(file.getName());
         
         // Both migrations always run; each checks its own already-migrated marker so reruns are
         // no-ops. They run before the LockedAccounts cache is added, as its persistence element
         // would mark the file as migrated to 2.7.
         boolean migratedTo27x = migrateToEhcache27x(doc);
         boolean migratedTo28x = migrateToEhcache28x(doc);

         boolean appliedLockedAccoutsChanges = false;
         if(isISCoreCacheManager)
         { 	 
             // Add the LockedAccounts cache if it doesn't exist.
             appliedLockedAccoutsChanges = applyLockedAccountChanges(doc, caches);
         }
         
         if(appliedLockedAccoutsChanges){
        	 // getElementsByTagName is live in most DOM implementations, but the list is
        	 // re-fetched so the added LockedAccounts cache is definitely included in later OAuth
        	 // steps.
        	 caches = root.getElementsByTagName("cache");
         }

         boolean appliedOAuthCacheChanges = false;
         boolean addedOAuthPKCECache = false;

         if(isISCoreCacheManager)
         { 
        	 // Update cache settings for OAuth caches.
        	 appliedOAuthCacheChanges = applyOAuthCacheChanges(doc,caches);
        	 // Add the OAuthPKCE cache if it doesn't exist.
        	 addedOAuthPKCECache = addOAuthPKCECache(doc, caches);
         } 
         // Set the value of the 'changed' flag in the result.
         
         
         if(!migratedTo27x && !migratedTo28x && !appliedOAuthCacheChanges && !addedOAuthPKCECache && !appliedLockedAccoutsChanges)
         {
        	 result = false;
         }
         else
         {
             // Write out the upgraded ehcache configuration document. 
             byte[] bytes = DOMUtil.docToBytes(doc);
             // The stream is not closed if write fails; the exception is wrapped below as a
             // CacheException.
             FileOutputStream fsStream = new FileOutputStream(file);
             fsStream.write(bytes);
             fsStream.flush();
             fsStream.close();
             result = true;
         }
         
         // Logging happens after the write, so messages are only logged for a successfully saved
         // file.
         if(migratedTo27x || migratedTo28x){
             JournalLogger.logInfo(MIGRATED_CM, 17, new Object[]{file.getName()});
         }
         
         if(appliedOAuthCacheChanges){
             JournalLogger.logInfo(APPLIED_OAUTH_CHANGES, 17, new Object[]{file.getName()});
         }
         
         if(addedOAuthPKCECache){
        	 JournalLogger.logInfo(ADDED_CACHE, 17, new Object[]{"OAuthPKCE"});
         }
         
         if(appliedLockedAccoutsChanges){
             JournalLogger.logInfo(APPLIED_LOCKED_ACCOUNTS_CHANGES, 17, new Object[]{file.getName()});
         }
     }
     catch(Exception e) {
         // Existing CacheExceptions are rethrown unchanged to avoid double wrapping.
         if(e instanceof CacheException)
             throw (CacheException) e;
         throw new CacheException(e);
     }
     
     return result;
 }

 /**
  * If the LockedAccounts cache does not exist add it to the ehcache configuration document.
  * 
  * @param doc ehcache configuration document
  * @param caches list of caches currently configured for this cache manager
  */
 private static boolean applyLockedAccountChanges(Document doc, NodeList caches) {

     // Returns true whenever the cache was added, false if a cache named LockedAccounts already
     // exists.
     boolean result = true;

     int count = caches.getLength();
     Element cache;
     Attr name;
     for(int i = 0; i < count; i = i + 1)
     {
         cache = (Element) caches.item(i);
         name = cache.getAttributeNode("name");
         if (name!=null && "LockedAccounts".equals(name.getValue()))
             return false;
     }

     addLockedAccountsCache(doc);

     return result;
 }

 /**
  * Add the LockedAccounts cache to the cache manager configuration document.
  * 
  * @param doc
  */
 private static void addLockedAccountsCache(Document doc) {

    // Eternal with zero TTI/TTL, so entries never expire; limited to 5000 entries on heap and
    // disk.
    Element cacheElement =
                 DOMUtil.appendNewChild(doc.getDocumentElement(), "cache",
                      new String[][] {
                           { "name", "LockedAccounts" },
                           { "eternal", "true" },
                           { "timeToIdleSeconds", "0" },
                           { "timeToLiveSeconds", "0" },
                           { "maxEntriesLocalDisk", "5000"},
                           { "maxEntriesLocalHeap", "5000"}
                 }, "");

    DOMUtil.appendNewChild(cacheElement, "persistence",
                   new String[][] { { "strategy", "localtempswap" } }, "");
    
    Element terracottaElement = DOMUtil.appendNewChild(cacheElement, "terracotta",
                   new String[][] {
                    { "clustered", "false" },
                    { "consistency", "STRONG" }
                   }, "");
    
    // Non-stop with immediateTimeout: cluster operations fail fast; 45000 ms is the timeout bound.
    DOMUtil.appendNewChild(terracottaElement, "nonstop",
            new String[][] { { "immediateTimeout", "true" },
                      { "timeoutMillis", "45000" } }, "");   
 }

 /**
     * @param doc Configuration document for Terracotta Ehcache
     * @return true if off-heap, consistency or persistence settings were migrated
     * @throws Exception
     */
    private static boolean migrateToEhcache27x(Document doc) throws Exception {
        // Skips all 2.7 steps once any cache has a persistence element, since upgradePersistence
        // would otherwise add a second one.
        if(alreadyMigratedTo27x(doc)) {
            return false;
        }
        Element root = doc.getDocumentElement();
        NodeList caches = root.getElementsByTagName("cache");
        boolean offheapModified = upgradeOffHeapSettings(doc);
        boolean consistencyModified = upgradeConsistency(caches);
        boolean persistenceModified = upgradePersistence(caches, doc);
        // Each step runs unconditionally; || is applied only after all three calls so none is
        // short-circuited.
        return offheapModified || consistencyModified || persistenceModified;
    }

    /**
     * A document counts as migrated once any cache has a persistence element.
     */
    private static boolean alreadyMigratedTo27x(Document doc) {

        // One persistence element anywhere is treated as the whole document being migrated.
        boolean migrated = false;

        Element root = doc.getDocumentElement();
        NodeList caches = root.getElementsByTagName("cache");
        int count = caches.getLength();

        for (int i = 0; i < count; i = i + 1) {
            Element cache = (Element)caches.item(i);
            Element persistence = DOMUtil.getFirstElementByTagName(cache, "persistence");
            if(persistence != null) {
                migrated = true;
                break;
            }
        }

        return migrated;
    }

    /**
     * Removes off-heap size attributes from caches that do not set overflowToOffHeap.
     */
    private static boolean upgradeOffHeapSettings(Document doc) throws Exception {

        boolean modified = false;

        Element root = doc.getDocumentElement();
        NodeList caches = root.getElementsByTagName("cache");
        int count = caches.getLength();

        for (int i = 0; i < count; i = i + 1) {
            Element cache = (Element)caches.item(i);
            NamedNodeMap attrs = cache.getAttributes();
            Node overflowToOffHeap = attrs.getNamedItem("overflowToOffHeap");
            // Off-heap sizes are kept only when overflowToOffHeap is set, whatever its value.
            if(overflowToOffHeap == null) {
                Node maxMemoryOffHeap = attrs.getNamedItem("maxMemoryOffHeap");
                if(maxMemoryOffHeap != null) {
                    cache.removeAttribute("maxMemoryOffHeap");
                    modified = true;
                }
                Node maxBytesLocalOffHeap = attrs.getNamedItem("maxBytesLocalOffHeap");
                if(maxBytesLocalOffHeap != null) {
                    cache.removeAttribute("maxBytesLocalOffHeap");
                    modified = true;
                }
            }
        }

        return modified;
    }

    /**
     * Sets STRONG consistency on terracotta elements that have none.
     */
    private static boolean upgradeConsistency(NodeList caches) {

        boolean modified = false;

        int count = caches.getLength();
        for (int i = 0; i < count; i = i + 1) {
            Element cache = (Element)caches.item(i);
            Element tc = DOMUtil.getFirstElementByTagName(cache, "terracotta");
            if(tc != null && !tc.hasAttribute("consistency")) {
                // Caches without a terracotta element are left untouched.
                tc.setAttribute("consistency", TerracottaConfiguration.Consistency.STRONG.toString());
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Replaces diskPersistent and overflowToDisk with a persistence element.
     */
    private static boolean upgradePersistence(NodeList caches, Document doc) {

        boolean modified = false;

        int count = caches.getLength();
        for (int i = 0; i < count; i = i + 1) {
            Element cache = (Element)caches.item(i);
            Attr diskPersist = cache.getAttributeNode("diskPersistent");
            Attr oflowToDisk = cache.getAttributeNode("overflowToDisk");
            // Clustering wins over the disk attributes; diskPersistent wins over overflowToDisk.
            if(isCacheClustered(cache)) {
                setPersistenceStrategy(cache, doc, PersistenceConfiguration.Strategy.DISTRIBUTED.toString());
            } else if(diskPersist != null && diskPersist.getValue().equals("true")) {
                setPersistenceStrategy(cache, doc, PersistenceConfiguration.Strategy.LOCALRESTARTABLE.toString());
            } else if(oflowToDisk != null && oflowToDisk.getValue().equals("true")) {
                setPersistenceStrategy(cache, doc, PersistenceConfiguration.Strategy.LOCALTEMPSWAP.toString());
            } else {
                setPersistenceStrategy(cache, doc, PersistenceConfiguration.Strategy.NONE.toString());
            }
            // Every cache gets exactly one persistence element and loses both legacy attributes,
            // so modified is true whenever any cache exists.
            cache.removeAttribute("diskPersistent");
            cache.removeAttribute("overflowToDisk");
            modified = true;
        }

        return modified;
    }

    private static void setPersistenceStrategy(Element cache, Document doc, String strategy) {
        Element persistence = doc.createElement("persistence");
        persistence.setAttribute("strategy", strategy);
        cache.appendChild(persistence);
    }

    /**
     * @param doc Configuration document for Terracotta Ehcache
     * @return true if statistics or maxElementsOnDisk attributes were migrated
     * @throws Exception
     */
    private static boolean migrateToEhcache28x(Document doc) throws Exception {

        // Done when no cache has maxElementsOnDisk or statistics; an empty cache list also counts
        // as migrated.
        if(alreadyMigratedTo28x(doc)) {
            return false;
        }
        
        boolean statsModified = false;
        boolean maxModified = false;

        Element root = doc.getDocumentElement();
        NodeList caches = root.getElementsByTagName("cache");
        int count = caches.getLength();
        
        for (int i = 0; i < count; i = i + 1) {
            
            Element cache = (Element)caches.item(i);
            NamedNodeMap attrs = cache.getAttributes();

            if (removeStatistics(cache, attrs)) {
                statsModified = true;
            }

            if(upgradeMaxElementsOnDisk(cache, attrs)) {
                maxModified = true;
            }
        }
        return statsModified || maxModified;
    }

    private static boolean alreadyMigratedTo28x(Document doc) throws Exception {
        
        boolean migrated = true;

        Element root = doc.getDocumentElement();
        NodeList caches = root.getElementsByTagName("cache");
        int count = caches.getLength();
        
        for (int i = 0; i < count; i = i + 1) {
            Element cache = (Element)caches.item(i);
            NamedNodeMap attrs = cache.getAttributes();
            Node maxElementsOnDisk = attrs.getNamedItem("maxElementsOnDisk");
            Node statistics = attrs.getNamedItem("statistics");
            if(maxElementsOnDisk != null || statistics != null) {
                migrated = false;
                break;
            }
        }
        
        return migrated;
        
    }

    /**
     * Removes statistics
     * @param cache Cache element
     * @param attrs Cache attribute named nodes
     * @return true if statistics was removed (attribute found). Otherwise false.
     */
    private static boolean removeStatistics(Element cache, NamedNodeMap attrs) {
        
        boolean modified = false;

        Node statistics = attrs.getNamedItem("statistics");
        if(statistics != null) {
            cache.removeAttribute("statistics");
            modified = true;
        }

        return modified;
    }

    /**
     * @param cache Cache element
     * @param attrs Cache attribute named nodes
     * @return true, if maxElementsOnDisk attribute was found and processed
     */
    private static boolean upgradeMaxElementsOnDisk(Element cache, NamedNodeMap attrs) {
        
        boolean modified = false;

        Node maxElementsOnDisk = attrs.getNamedItem("maxElementsOnDisk");
        if(maxElementsOnDisk != null) {
            String oldValue = ((Attr)maxElementsOnDisk).getValue();
            // For clustering caches we have to set maxEntriesInCache to 0.
            if(isCacheClustered(cache)) {
                // The old disk limit is discarded for clustered caches; 0 means no cap on
                // maxEntriesInCache.
                cache.setAttribute("maxEntriesInCache", "0");
                cache.removeAttribute("maxElementsOnDisk");
                modified = true;
            } else {
                // Non-clustered caches keep the old limit, e.g. maxElementsOnDisk="500" becomes
                // maxEntriesLocalDisk="500".
                cache.setAttribute("maxEntriesLocalDisk", oldValue);
                cache.removeAttribute("maxElementsOnDisk");
                modified = true;
            }
        }

        return modified;
    }

    /**
     * A cache is clustered if it has a terracotta element whose clustered attribute is absent or "true".
     */
    private static boolean isCacheClustered(Element cache) {

        Element terracotta = DOMUtil.getFirstElementByTagName(cache, "terracotta");
        Attr clustered = terracotta == null ? null : terracotta.getAttributeNode("clustered");
        // No terracotta element means not clustered; clustered="false" or any value other than
        // "true" also means not clustered.
        return terracotta != null && (clustered == null || clustered.getValue().equals("true"));
        
    }

    @SuppressWarnings("unused")
    private static void debug(final String msg) {
       System.out.println("** <" + Thread.currentThread().hashCode() + "> " + msg );
    }
    
 
    /**
     * Updates caches used by the OAuth2 code.
     *
     * @param doc ehcache configuration document
     * @param caches list of caches currently configured for this
     * cache manager
     */
    private static boolean applyOAuthCacheChanges(Document doc, NodeList caches) throws Exception {

        // Skip if the OAuthTokens cache is already non-eternal.
        if (alreadyAppliedOAuthChanges(caches)) {
            return false;
        }

        boolean eternalRemoved = false;
        boolean updatedPersistence = false;
        
        int count = caches.getLength();
        Element cache;
        Attr name;
        for (int i = 0; i < count; i = i + 1) {
            cache = (Element)caches.item(i);
            name = cache.getAttributeNode("name");
            if (name != null && isOAuthRuntimeCache(name.getValue())) {
            	
                    if(removeEternalFromOAuthCaches(cache))
                    {
                        eternalRemoved = true;
                    }
                     
                    // Clustered OAuth caches keep their persistence and disk limits; only eternal
                    // is removed.
                    if(!isCacheClustered(cache))
                    {	
	                    // Check if persistence strategy should be upgraded.
	                    if(updateOAuthCachePersistence(cache))
	                    {
	                    	updatedPersistence = true;
	                    }
                    }    
            }
        }

      return (eternalRemoved || updatedPersistence);
    }

    private static boolean updateOAuthCachePersistence(Element cache) {
    	// Both are called so each change is applied even if the other one changes something.
    	boolean tempSwap = upgradeOAuthCacheToTempSwap(cache);
    	boolean maxDisk = setMaxEntriesLocalDiskForOAuth(cache);
    	return tempSwap || maxDisk;
   }

    /**
     * Sets maxEntriesLocalDisk unless it already holds a non-default value.
     */
    private static boolean setMaxEntriesLocalDiskForOAuth(Element cache) {

    	// Default 20000, or the maxEntriesInCache value when it is set and not "0", e.g.
    	// maxEntriesInCache="8000" gives 8000.
    	String maxEntriesLocalDisk = OAUTH_DEFAULT_MAXENTRIES;
    	
	   	Attr maxEntriesInCache = cache.getAttributeNode("maxEntriesInCache");
	   	if(maxEntriesInCache != null && !maxEntriesInCache.getValue().equals("0")) {
	   		maxEntriesLocalDisk = maxEntriesInCache.getValue();
	   	}
	   	
	   	Attr maxEntriesDisk = cache.getAttributeNode("maxEntriesLocalDisk");
	   	// Only absent values or the known defaults 1000, 2000 and 10000 are overwritten; any other
	   	// value counts as user-set and is kept.
	   	if(maxEntriesDisk != null && !maxEntriesDisk.getValue().equals("1000") && !maxEntriesDisk.getValue().equals("2000") && !maxEntriesDisk.getValue().equals("10000"))
	   	{
	   		return false;
	   	}
	   	
	   	cache.setAttribute("maxEntriesLocalDisk", maxEntriesLocalDisk);
	   	return true;
   }

	   /**
	    * Updates persistence strategy for OAuth runtime caches.
	    *
	    * @param cache cache element
	    * @return true if the strategy was changed
	    */
	   private static boolean upgradeOAuthCacheToTempSwap(Element cache) {
		   
		   boolean modified = false;

		   Element persistence = DOMUtil.getFirstElementByTagName(cache, "persistence");
		   // Without a persistence element nothing is added here.
		   if(persistence == null) {
			   return false;
		   }
		   
	       // Check if existing value is 'none'. If so upgrade to 'localTempSwap'.
	       Attr strategy = persistence.getAttributeNode("strategy"); 
           // Only the exact lowercase "none" is upgraded; other strategies are kept.
           if (strategy != null && "none".equals(strategy.getValue())) {
        	   persistence.setAttribute("strategy", PersistenceConfiguration.Strategy.LOCALTEMPSWAP.toString());
        	   modified = true;
           }

          return modified;
	   }

    /**
     * Removes the eternal attribute from OAuth runtime caches.
     * @param cache cache element
     * @return true if removed. otherwise false.
     */
    private static boolean removeEternalFromOAuthCaches(Element cache) {
    	
    	boolean modified = false;
    	
        Attr eternal = cache.getAttributeNode("eternal");
        if (eternal != null) {
            cache.removeAttribute("eternal");
            modified = true;
        }

      return modified;
    }

    private static boolean isOAuthRuntimeCache(String name) {

        if (name != null && ("OAuthAccessTokens".equals(name) 
        		|| "OAuthRefreshTokens".equals(name) 
        		|| "OAuthAuthCodes".equals(name) 
        		|| "OAuthTokens".equals(name) 
        		|| "OAuthPKCE".equals(name))) 
        {
            return true;
        }
        
        return false;
    }

    /**
     * @param caches
     * @return true if the OAuthTokens cache exists and is not eternal
     */
    private static boolean alreadyAppliedOAuthChanges(NodeList caches) throws Exception {
        boolean migrated = false;

        int count = caches.getLength();
        Element cache;
        Attr name;
		Attr eternal;
        for (int i = 0; i < count; i = i + 1) {
            cache = (Element)caches.item(i);
            name = cache.getAttributeNode("name");
            if (name != null && name.getValue().equals("OAuthTokens")) {
                eternal = cache.getAttributeNode("eternal");
                // An eternal attribute other than "false" counts as not yet migrated; only the
                // first OAuthTokens cache is checked.
                if(eternal == null || eternal.getValue().equals("false")) {
                    migrated = true;
                } else {
                    migrated = false;
                }
                break;
            }
        }
        
        return migrated;
    }

    private static boolean addOAuthPKCECache(Document doc, NodeList caches)
            throws Exception {
        Element cache;
        Attr name;
        int count = caches.getLength();
        for (int i = 0; i < count; i = i + 1) {
            cache = (Element) caches.item(i);
            name = cache.getAttributeNode("name");
            // Unlike the other scans this assumes every cache has a name attribute; a nameless
            // cache throws NullPointerException, which migrateCacheManager wraps as a
            // CacheException.
            if ("OAuthPKCE".equals(name.getValue())) {
                return false;
            }
        }

        Element pkceCache = DOMUtil.appendNewChild(doc.getDocumentElement(), "cache", new String[][] {
                { "name", "OAuthPKCE" },
                { "maxEntriesLocalHeap", "1000" },
                { "maxEntriesLocalDisk", "20000" } }, "");
        // Starts with strategy "none"; on a later run applyOAuthCacheChanges may upgrade it to
        // localTempSwap since OAuthPKCE is an OAuth runtime cache.
        DOMUtil.appendNewChild(pkceCache, "persistence", new String[][] { { "strategy", "none" } }, null);
        Element terracotta = DOMUtil.appendNewChild(pkceCache, "terracotta", new String[][] {
                { "clustered", "false" },
                { "consistency", "STRONG" }
        }, null);

        DOMUtil.appendNewChild(terracotta, "nonstop", new String[][] {
                { "immediateTimeout", "true" },
                { "timeoutMillis", "45000" }
        }, null);

        return true;
    }

}
