package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.ServiceResultsCacheConfig;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.NotificationScope;
import net.sf.ehcache.event.TerracottaCacheEventReplication;
import net.sf.ehcache.search.Query;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/**
 * Stores IData cache in using Ehcache. If a Terracotta instance is available,
 * the cache is clustered. This can serve as both a memory store and a
 * 'persistent' store w/ Terracotta.
 */
public class EhcacheStore extends CacheStoreImpl implements CacheEventListener {

    private Ehcache cache;
    private CacheManager cm;
    private boolean isClustered;
    private boolean isCacheEncodeEnabled;
    private String cacheManagerName;
    private String cacheName;

    private Map< String, ReentrantReadWriteLock > cacheKeyLocks = new ConcurrentHashMap<String, ReentrantReadWriteLock >();

    private Map< String, Integer > cacheKeyLockUsers = new ConcurrentHashMap<String, Integer >();

    /**
     * Get the config, get the cache, determine whether the cache is clustered
     * and whether the cache is encoding or not.*/
    private void init() throws OStoreException {

        // The names are read from configuration on every init. A refresh can therefore point the
        // store at a different manager or cache.
        cacheManagerName = ServiceResultsCacheConfig.getServiceResultsCacheManagerName();

        cacheName = ServiceResultsCacheConfig.getServiceResultsCacheName();

        isCacheEncodeEnabled = ServiceResultsCacheConfig.isServiceResultsCacheEncodeEnabled();

        String msg = "Initializing Ehcache store with Cache Manager: "+cacheManagerName
                    +" and Cache : "+cacheName+", with encoding "+(isCacheEncodeEnabled?"enabled.":"disabled.");
        JournalLogger.logDebugPlus(3, 9999, 16, msg);

        // If updating the copy settings fails, the failure is logged and init carries on with the
        // manager in its current state.
        try {
            //Update the Cache with copyOnRead and copyOnWrite setting if needed
            if (ServiceResultsCacheConfig.isDefaultServiceResultsCache()
                    && ServiceResultsCacheConfig.updateCopyOnReadWrite(cacheManagerName, cacheName)) {

                msg = "Ehcache store with Cache Manager: "+cacheManagerName+" and Cache : "
                        +cacheName+" updated for settings of copyOnRead and/or copyOnWrite.";

                JournalLogger.logDebugPlus(3, 9999, 16, msg);

                //shutdown the cache manager and then start it again
                CacheManagerConfig.shutdownCacheManager(cacheManagerName);
                // The copy-on-read/write change only takes effect after the manager restarts. The
                // restart must come before the lookup below, or the cache obtained would be the
                // pre-restart instance.
                CacheManagerConfig.startCacheManager(cacheManagerName);
            }
        }catch(Exception ex){
            msg = "Ehcache store with Cache Manager: "+cacheManagerName+" and Cache : "
                    +cacheName+" error during update for settings of copyOnRead and/or copyOnWrite.";

            JournalLogger.logDebugPlus(3, 9999, 16, msg, ex);
        }

        // If no manager is found, cache keeps the value from an earlier init. On first
        // construction cache is still null, so the check below throws.
        cm = CacheManagerUtil.getCacheManager(cacheManagerName);
        if (cm != null) {
            cache = cm.getEhcache(cacheName);
        }

        if (cache == null) {
            throw new OStoreException("Cache : "+cacheName+" not found for the cache manager "+cacheManagerName);
        }

        // A clustered cache gets the replication listener, and this store is registered only for
        // REMOTE events, meaning events from other nodes. An unclustered cache registers this
        // store with the default scope.
        isClustered = CacheManagerConfig.isCacheClustered(cache);
        // Subscribe to events
        if (isClustered) {
            cache.getCacheEventNotificationService().registerListener(new TerracottaCacheEventReplication());
            cache.getCacheEventNotificationService().registerListener(this, NotificationScope.REMOTE);
        } else {
            cache.getCacheEventNotificationService().registerListener(this);
        }

        msg = "Ehcache store with Cache Manager: "+cacheManagerName+" and Cache : "+cacheName+" initialized.";
        JournalLogger.logDebugPlus(3, 9999, 16, msg);
    }

    public String getCacheManagerName() {
        return cacheManagerName;
    }

    public String getCacheName() {
        return cacheName;
    }

    public EhcacheStore() throws OStoreException {
        init();
    }

    @Override
    public void refresh() throws OStoreException {
        init();
    }

    /*
     * Discards everything in the cache.
     */
    @Override
    public synchronized void reopen() {
        try {
            cache.removeAll();
        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    /*
     * Returns the keys currently in the cache as strings.
     */
    @Override
    public synchronized String[] restore() {
        // Starting from an empty array means a CacheException yields an empty array here. The
        // file-backed stores return null in that case instead.
        String[] keys = new String[0];

        try {
            List keysList = cache.getKeys();
            List<String> keysAsString = new ArrayList<String>(keysList.size());
            for (Object key : keysList) {
                // Ehcache keys may be any object, so toString turns each one into the string form
                // callers expect.
                keysAsString.add(key.toString());
            }
            // The zero-length array only supplies the element type; toArray allocates one of the
            // right size.
            keys = keysAsString.toArray(keys);
        } catch (CacheException e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
        return keys;
    }

    /*
     * Stores the pair (key, v) in the cache
     * @param key The key associated with this entry @param The Values object
     * for this entry.
     */
    @Override
    public void store(String key, Values v) {
        Lock lock = null;
        try {
        	// The per-key write lock keeps a concurrent load of the same key out while the element
        	// is put. Operations on other keys do not wait.
        	lock = getWriteLock(key);
        	lock.lock();
            if (isCacheEncodeEnabled) {
                IDataBinCoder coder = new IDataBinCoder();
                // With encoding on, the IData is stored as bytes. load accepts both bytes and
                // plain Values in this mode.
                byte[] bytes = coder.encodeToBytes(v.getIData());
                cache.put(new Element(key, bytes));
            } else {
                cache.put(new Element(key, v));
            }
        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }finally{
        	lock.unlock();
        	releaseRWLock(key);
        }
    }

    /*
     * Loads the Values instance associated with the specified key from the
     * cache. If no Values instance can be found for this key, null is returned.
     */
    @Override
    public Values load(String key) {
        Values val = null;
        Lock lock = null;
        try {
        	// The read lock lets loads of one key run together. They block only while a store of
        	// that key holds the write lock.
        	lock = getReadLock(key);
        	lock.lock();
            Element obj = cache.get(key);
            if (obj != null) {
                if (isCacheEncodeEnabled) {
                    Object objValue = obj.getObjectValue();
                    // A value of any type other than Values or byte[] leaves val null.
                    if (objValue != null)
                        if (objValue instanceof Values)
                            val = (Values) objValue;
                        else if (objValue instanceof byte[]) {

                            IDataBinCoder coder = new IDataBinCoder();
                            IData data = coder.decodeFromBytes((byte[]) objValue);

                            val = Values.use(data);
                        }
                } else {
                    if (!(obj.getObjectValue() instanceof Values)) {
                        // With encoding off, only Values is accepted. Any other type throws here;
                        // the exception is caught below, logged, and load returns null.
                        throw new IllegalArgumentException();
                    }
                    val = (Values) obj.getObjectValue();
                }
            }
        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }finally{
        	lock.unlock();
        	releaseRWLock(key);
        }
        return val;
    }

    /*
     * Deletes the Values instance associated with the specified key from the
     * cache.
     */
    @Override
    public void delete(String key) {
        try {
            // Removal takes no per-key lock, unlike store and load.
            cache.remove(key);
        } catch (CacheException e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    /*
     * This store always reports itself as persistent.
     */
    @Override
    public boolean isPersistent() {
        // Returns true even when the cache is not clustered.
        return true;
    }

    /*
     * If an instance of Terracotta is available to this cache, this cache can
     * span multiple systems/Integration Server instances.
     */
    @Override
    public boolean isDistributed() {
        return isClustered;
    }

    @Override
    public void shutdown() {
        String msg = "Shutting down Ehcache store with Cache Manager: "+cacheManagerName+" and Cache : "+cacheName;
        JournalLogger.logDebugPlus(3, 9999, 16, msg);
    }

    /**
     * Shutdown of the store.
     */
    @Override
    protected void finalize() throws IOException {
        shutdown();

    }

    /*
     * There's no resources to release with the Ehcache implementation.
     * @see net.sf.ehcache.event.CacheEventListener#dispose()
     */
    public void dispose() {
    }

    /*
     * Checks whether the given key already exists in the cache.
     * @param key The key to check in the cache.
     */
    @Override
    public boolean cacheExists(String key) {
        return cache.isKeyInCache(key);
    }

    //locking for reading cache entries.
    private Lock getReadLock(String key){
    	ReentrantReadWriteLock rwLock = getRWLock(key);
    	return rwLock.readLock();
    }

    //locking for writing cache entries.
    private Lock getWriteLock(String key){
    	ReentrantReadWriteLock rwLock = getRWLock(key);
    	return rwLock.writeLock();
    }

    private ReentrantReadWriteLock getRWLock(String key){
    	// One lock is created per distinct key on first use and kept in the map while any caller
    	// still uses it.
    	synchronized (cacheKeyLocks) {
    		ReentrantReadWriteLock lock = cacheKeyLocks.get(key);
    		if(lock == null){
    			lock = new ReentrantReadWriteLock();
    			cacheKeyLocks.put(key, lock);
    		}
    		Integer users = cacheKeyLockUsers.get(key);
    		cacheKeyLockUsers.put(key, Integer.valueOf(users == null ? 1 : users.intValue() + 1));
    		return lock;
    	}
    }

    private void releaseRWLock(String key){
    	synchronized (cacheKeyLocks) {
    		Integer users = cacheKeyLockUsers.get(key);
    		if (users == null || users.intValue() <= 1) {
    			cacheKeyLockUsers.remove(key);
    			cacheKeyLocks.remove(key);
    		} else {
    			cacheKeyLockUsers.put(key, Integer.valueOf(users.intValue() - 1));
    		}
    	}
    }

    private void evictElement(Ehcache ehcache, Element element, String operation){
        // Keys combine a service name and an id, which the ServiceCacheImpl helpers split apart.
        String key = element.getObjectKey().toString();

        // If servicename is null, then log and move on
        String serviceName = ServiceCacheImpl.getKeySvc(key);
        String id = ServiceCacheImpl.getKeyId(key);

        String msg = operation+": Element for key : "+key+", Service Name : "+serviceName+", Id : "+id;

        JournalLogger.logDebugPlus(3, 9999, 16, msg);

        try {
            // If the service has no ServiceCache in this store, the event is only logged.
            ServiceCache  serviceCache = getForRead(serviceName);
            Values values = null;
            if (serviceCache != null) {
                Object objValue = element.getObjectValue();
                if(objValue instanceof Values) {
                    values = (Values) objValue;
                } else if(objValue instanceof byte[]){
                    IDataBinCoder coder = new IDataBinCoder();
                    try {
                        IData data = coder.decodeFromBytes((byte[]) objValue);
                        values = Values.use(data);
                    } catch (Exception e) {
                        // Bytes that cannot be decoded still notify the ServiceCache, with null
                        // values.
                        values = null;
                    }
                }

                serviceCache.performEvictedCachedEntry(id, values);
            }
        }catch(OStoreException ex){
            //ignore
        }
    }

    /*
     * Passes eviction events on to the ServiceCache of the affected service.
     *
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementEvicted(net.sf.ehcache.Ehcache,
     * net.sf.ehcache.Element)
     */
    public void notifyElementEvicted(Ehcache ehcache, Element element) {
        // Evictions are always forwarded, whatever the cache's scope.
        evictElement(ehcache, element, "Evicting");
    }

    /*
     * This implementation ignores any notifications about cache elements being
     * expired.
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementExpired(net.sf.ehcache.Ehcache,
     * net.sf.ehcache.Element)
     */
    public void notifyElementExpired(Ehcache ehcache, Element element) {
        // ignore expiration event
    }

    /*
     * This implementation ignores any notifications about cache elements being
     * put into the cache.
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementPut(net.sf.ehcache.Ehcache,
     * net.sf.ehcache.Element)
     */
    public void notifyElementPut(Ehcache ehcache, Element element) throws CacheException {
        // ignore this event
    }

    /*
     * This implementation ignores any notifications about cache elements being
     * removed from the cache unless the cache is clustered, in which case the
     * removal is passed on to the ServiceCache of the affected service.
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementRemoved(net.sf.ehcache.Ehcache,
     * net.sf.ehcache.Element)
     */
    public void notifyElementRemoved(Ehcache ehcache, Element element) throws CacheException {
        // This applies only to clustered caches, where the listener is registered for REMOTE
        // scope. Removals made on other nodes are therefore forwarded as evictions.
        if(isClustered)
            evictElement(ehcache, element, "Removed");
    }

    /*
     * This implementation ignores any notifications about cache elements being
     * updated in the cache.
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementUpdated(net.sf.ehcache.Ehcache,
     * net.sf.ehcache.Element)
     */
    public void notifyElementUpdated(Ehcache ehcache, Element element) throws CacheException {
        // ignore this event
    }

    /*
     * Resets the server cache when all cache elements are removed.
     * @see net.sf.ehcache.event.CacheEventListener#notifyRemoveAll( net.sf.ehcache.Ehcache)
     */
    public void notifyRemoveAll(Ehcache ehcache) {
        try {
            // Every removeAll event resets the server cache. A failure to reset is ignored.
            ServerCache.resetCache(false);
        } catch (OStoreException e) {
            // ignored
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is always refused.
        throw new CloneNotSupportedException();
    }

    @Override
    public List< ServiceResult > listCache(NSName nsName) {
        List< ServiceResult > results = new ArrayList< ServiceResult >();

        String msg = "Listing cache elements for "+nsName;
        JournalLogger.logDebugPlus(3, 9999, 16, msg);

        if (nsName != null) {
            String serviceName = nsName.toString();
            if (cache.isSearchable()) {
                // Keys are matched case-insensitively on the service name followed by a colon. For
                // example, "pkg:svc" matches "pkg:svc:42" and "PKG:SVC:7".
                Results cacheResults = cache.createQuery().includeKeys().includeValues().addCriteria(Query.KEY.ilike(serviceName + ":*")).execute();

                if (isCacheEncodeEnabled) {
                    for (Result cacheResult : cacheResults.all()) {
                        // The cast requires the key to be a String.
                        String key = (String) cacheResult.getKey();

                        Values values = null;
                        Object obj = cacheResult.getValue();
                        if (obj != null) {
                            if (obj instanceof Values) {
                                values = (Values) obj;
                            } else if (obj instanceof byte[]) {
                                IDataBinCoder coder = new IDataBinCoder();
                                try {
                                    IData data = coder.decodeFromBytes((byte[]) obj);
                                    values = Values.use(data);
                                } catch (Exception e) {
                                    values = null;
                                }
                            }
                        }
                        List< ServiceResult > entryListResults = resultsFromCacheEntryValues(values, key, serviceName);
                        results.addAll(entryListResults);
                    }
                } else {
                    for (Result cacheResult : cacheResults.all()) {
                        String key = (String) cacheResult.getKey();
                        // With encoding off, each value is cast to Values directly.
                        Values values = (Values) cacheResult.getValue();
                        List< ServiceResult > entryListResults = resultsFromCacheEntryValues(values, key, serviceName);
                        results.addAll(entryListResults);
                    }
                }
            } else {
                // An unsearchable cache yields an empty list.
                JournalLogger.logDebugPlus(3, 9999, 16, "Cache is NOT searchable, cannot list the cache elements");
            }
        }
        return results;
    }

    /**
     * This returns a List of ServiceResults from the set of CacheEntryValues.
     * The Values object holds an index keyed list of entry values, read until
     * the first missing index.
     * @param inValues     Values Object holding the list of service results to process
     * @param inListKey    Key value for the cache entry
     * @param inSvcName    Name of service that holds the cache key
     * @return the ServiceResults built from the entries
     */
    public List< ServiceResult > resultsFromCacheEntryValues(Values inValues, String inListKey, String inSvcName) {
        List<ServiceResult> returnList = new ArrayList<ServiceResult>();
        if (inValues == null) {
            return returnList;
        }
        int valsNdx = 0;

        // Entries are read at indexes 0, 1, 2 and so on, stopping at the first missing index. For
        // example, indexes 0, 1 and 3 yield two results.
        Values entryVals = (Values) inValues.get(valsNdx);
        while (entryVals != null) {
            CacheEntry nextEntry = new CacheEntry(entryVals);
            // Create a ServiceResult to hold this entry
            returnList.add(new ServiceResult(inSvcName, inListKey, nextEntry));

            // Look for next entry
            ++valsNdx;
            entryVals = ( Values ) inValues.get(valsNdx);
        }
        return returnList;
    }
}
