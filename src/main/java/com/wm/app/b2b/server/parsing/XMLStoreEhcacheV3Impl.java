package com.wm.app.b2b.server.parsing;

import com.wm.cacheddom.CachedPartitionImpl;
import com.wm.cacheddom.NotOperationalCachingEcxception;
import com.wm.cacheddom.UnexpectedCachingError;

import java.util.Iterator;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.ResourceUnit;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheEventListenerConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;
import org.ehcache.event.EventType;
import org.ehcache.expiry.ExpiryPolicy;

/**
 * Store of XML partitions backed by an Ehcache 3 cache, keyed by their
 * Integer store ids. Entries are held on heap and may overflow to off-heap
 * memory and disk depending on the store settings.
 */

public class XMLStoreEhcacheV3Impl extends XMLStoreBaseImpl {

    /**
     * The cache name registered with the manager. getWorkingCache and shutdown look the cache up
     * by this name.
     */
    private static final String CACHE_NAME = "is-xml-cache-v3";

    /** Maximum number of entries held on heap. */
    private static final int MAX_HEAP_VAL = 5;

    /** Unit for the heap limit. */
    private static final ResourceUnit MAX_HEAP_UNIT = EntryUnit.ENTRIES;

    /** The name of the temp dir to use for this cache. */
    private static final String TEMP_CACHE_DIR = "tempXMLv3cache";


    /** Maximum disk size. */
    private final static long MAX_DISK_VAL = 500;

    /** Use MB for units here. */
    private static final MemoryUnit MAX_DISK_UNIT = MemoryUnit.MB;
    /**
     * Off-heap size is given in bytes, so getMaxBigMemoryBytes() is passed unscaled.
     */
    private static final MemoryUnit MAX_OFF_HEAP_UNIT = MemoryUnit.B;

    /**
     * Singleton access.
     */
    private static XMLStoreEhcacheV3Impl globalStore;

    /** Cache for partition tracking. */
    private Cache<Integer, CachedPartitionImpl> cache;

    private org.ehcache.CacheManager cacheMan;

    private CacheEventListener<Integer, CachedPartitionImpl> cEventListener;

    public static synchronized XMLStoreEhcacheV3Impl create() {
        if (globalStore == null) {
            globalStore = new XMLStoreEhcacheV3Impl();
        }
        return globalStore;
    }

    /**
     * Return the store that was previously created by a call to
     * XMLStoreEhcacheV3.create(). Returns null if the create() method has not
     * yet been called.
     */
    public static XMLStoreEhcacheV3Impl getGlobalXMLStore() {
        return globalStore;
    }

    /**
     * Explicitly place a partition instance into the tiered caching facility.
     */
    @Override
    public synchronized void put(Object inStoreId, final Object inPayload) {
        if (traceAccess) {
            System.out.println("+++ XMLStoreEhcacheV3Impl about to put: " + inStoreId);
            System.out.println("    free memory: " + Runtime.getRuntime().freeMemory() / 1000000
                    + "M");
            Cache<Integer, CachedPartitionImpl> c = getWorkingCache();
            System.out.println("    cache holds: " + countElements(c) + " elements\n");
        }

        if (!cacheEnabled) {
            throw new NotOperationalCachingEcxception();
        }
        Cache<Integer, CachedPartitionImpl> c = getWorkingCache();

        // The casts require an Integer id and a CachedPartitionImpl payload. Any other type throws
        // ClassCastException before anything is stored.
        c.put((Integer) inStoreId, (CachedPartitionImpl) inPayload);
        updatePeakBigMemoryUsage();
        putCount++;
    }

    /**
     * Count the elements in the cache. This cost prohibitive method should be used
     * for debugging only.
     * @return number of entries in cache
     */
    private long countElements(final Cache<Integer, CachedPartitionImpl> inCache) {
        // Every entry is walked once, so the cost grows with cache size. This is called only from
        // trace output.
        long rc = 0;

        @SuppressWarnings("rawtypes")
        Iterator iterator = inCache.iterator();
        while (iterator.hasNext()) {
            Cache.Entry<Integer, CachedPartitionImpl> nextEntry = (Cache.Entry<Integer, CachedPartitionImpl>) iterator
                    .next();
            rc++;
        }

        return rc;
    }

    /**
     * Return the XML Partition instance that was previously added to the cache
     * using the put primitive method and remove it from the cache.
     */
    @Override
    public synchronized Object getAndRemove(Object inStoreId) {
        if (traceAccess) {
            System.out.println("+++ XMLStoreEhcacheV3Impl getAndRemove: " + inStoreId);
            System.out.println("    free memory: " + Runtime.getRuntime().freeMemory() / 1000000
                    + "M");
        }

        if (!cacheEnabled) {
            throw new NotOperationalCachingEcxception();
        }
        Cache<Integer, CachedPartitionImpl> c = getWorkingCache();
        // Get and remove are two separate calls. The entry is removed, and getCount goes up, even
        // when the id was absent and the method then throws.
        CachedPartitionImpl returnValue = c.get((Integer) inStoreId);
        c.remove((Integer) inStoreId);
        getCount++;

        if (returnValue == null) {
            throw new UnexpectedCachingError("XMLStoreEhcacheV3Impl.getAndRemove - Partition "
                    + inStoreId + " cannot be located in the cache.");
        }

        return returnValue;
    }

    /**
     * Remove a partition from the cache.
     */
    @Override
    public void remove(Object inStoreId) {
        if (!cacheEnabled) {
            return;
        }
        Cache<Integer, CachedPartitionImpl> c = getWorkingCache();
        // remove does nothing when caching is disabled, rather than throwing like the other
        // accessors.
        c.remove((Integer) inStoreId);
    }

    /**
     * Return a partition instance that has previously been added to the cache
     * without removing it.
     */
    @Override
    public synchronized Object peek(Object inStoreId) {
        if (traceAccess) {
            System.out.println("+++ XMLStoreEhcacheV3Impl peek: " + inStoreId);
        }

        if (!cacheEnabled) {
            throw new NotOperationalCachingEcxception();
        }
        Cache<Integer, CachedPartitionImpl> c = getWorkingCache();
        final CachedPartitionImpl returnValue = c.get((Integer) inStoreId);
        if (returnValue == null) {
            throw new UnexpectedCachingError("XMLStoreEhcacheV3Impl.peek - Partition " + inStoreId
                    + " cannot be located in the cache.");
        }

        return returnValue;
    }

    Cache<Integer, CachedPartitionImpl> getWorkingCache() {
        if (cache != null) {
            return cache;
        }

        final CacheManager cm = getWorkingCacheManager();
        // The key and value types must match the ones the cache was built with in
        // initCacheManager, or the lookup fails.
        cache = cm.getCache(CACHE_NAME, Integer.class, CachedPartitionImpl.class);
        return cache;
    }

    CacheManager getWorkingCacheManager() {
        // The manager is built lazily, on first need, if initialize has not built it.
        return cacheMan == null ? initCacheManager() : cacheMan;
    }

    /**
     * Build and start the cache manager holding the partition cache. The heap,
     * optional disk and optional off-heap tiers follow the store settings.
     */
    CacheManager initCacheManager() {
        CacheManagerBuilder<? extends CacheManager> mgrBldr = null;
        // At most 5 entries stay on heap. Further entries go to the off-heap or disk tiers when
        // configured.
        ResourcePoolsBuilder resPoolsBldr = ResourcePoolsBuilder.newResourcePoolsBuilder().heap(
                MAX_HEAP_VAL,
                MAX_HEAP_UNIT);

        if (overflowToDisk) {
            // Establish disk caching root directory. Disk cache is optional.
            mgrBldr = CacheManagerBuilder.newCacheManagerBuilder().with(
                    CacheManagerBuilder.persistence(TEMP_CACHE_DIR));
            // The disk tier is capped at 500 MB. The false flag makes it non-persistent, so its
            // contents are not kept after the manager closes.
            resPoolsBldr = resPoolsBldr.disk(MAX_DISK_VAL, MAX_DISK_UNIT, false);
        } else {
            mgrBldr = CacheManagerBuilder.newCacheManagerBuilder();
        }

        // Create off heap facility if enabled on preconditions.
        if (useBigMemory && maxBigMemoryBytes > 0) {
            // The off-heap tier is added only when big memory is on and its byte limit is
            // positive.
            resPoolsBldr = resPoolsBldr.offheap(getMaxBigMemoryBytes(), MAX_OFF_HEAP_UNIT);
        }

        CacheConfigurationBuilder<Integer, CachedPartitionImpl> cfgBldr = CacheConfigurationBuilder
                .newCacheConfigurationBuilder(Integer.class, CachedPartitionImpl.class, resPoolsBldr);

        // Never expires.
        cfgBldr = cfgBldr.withExpiry(ExpiryPolicy.NO_EXPIRY);

        // Log evictions when big memory is in use.
        if (useBigMemory) {
            // The listener is registered for EVICTED events only. Delivery is unordered.
            cEventListener = initListener();
            CacheEventListenerConfigurationBuilder elBldr = CacheEventListenerConfigurationBuilder
                    .newEventListenerConfiguration(cEventListener,
                            EventType.EVICTED).unordered();
            cfgBldr = cfgBldr.add(elBldr);
        }

        // Build the cache manager with the partition cache.
        cacheMan = mgrBldr.withCache(CACHE_NAME, cfgBldr).build();

        // Start cache manager.
        cacheMan.init();
        // The manager is already stored in cacheMan here, and initialize assigns the same value
        // again.
        return cacheMan;
    }

    /**
     * Simple eviction listener notify tagger.
     * @return a listener instance that tags upon eviction
     */
    private CacheEventListener<Integer, CachedPartitionImpl> initListener() {
        return new CacheEventListener<Integer, CachedPartitionImpl>() {

            @Override
            public void onEvent(
                    CacheEvent<? extends Integer, ? extends CachedPartitionImpl> inEvent) {
                System.out.println("*** Element evicted by XMLStoreEhcacheV3Impl: "
                        + inEvent.getKey());
            }
        };
    }


    public static void destroy() {
        if (globalStore != null) {
            globalStore.shutdown();
        }
        globalStore = null;
    }

    public static void destroyImmediate() {
        if (globalStore != null) {
            globalStore.shutdown(false);
        }
        globalStore = null;
    }

    /**
     * Shut down the cache.
     */
    @Override
    public void shutdown(boolean wait) {

        if (!isInit()) {
            return;
        }

        setShuttingDown();
        super.shutdown(wait);

        synchronized (this) {
            if (cacheMan != null && isCacheEnabled()) {
                // The cache is cleared before it is removed and the manager closed. Fields are
                // nulled so a later initialize rebuilds everything.
                cache.clear();
                cache = null;
                cacheMan.removeCache(CACHE_NAME);
                cacheMan.close();
                cacheMan = null;
                cacheEnabled = false;
            }
            setThrottleHeapUsage(false);
            // The store id counter is reset, so ids restart from zero after re-initialization.
            curStoreId = 0;

        }
    }

    public static XMLStoreEhcacheV3Impl getGlobalStore() {
        return globalStore;
    }

    @Override
    public synchronized boolean initialize() {
        // Repeat calls return the earlier outcome without rebuilding anything.
        if (isInit()) {
            return cacheEnabled;
        }

        initFailureMessage = null;
        if (useCache) {
            try {
                cacheMan = initCacheManager();
                cache = cacheMan.getCache(CACHE_NAME, Integer.class, CachedPartitionImpl.class);
                cacheEnabled = true;
                // we can throttle our usage since we're caching
                setThrottleHeapUsage(true);

            } catch (Throwable e) {
                e.printStackTrace();
                initFailureMessage = e.getLocalizedMessage();
                // we cannot trust the getLocalizedMessage method to always hand
                // over something meaningful.
                if (initFailureMessage == null || initFailureMessage.length() == 0) {
                    // A fallback built from class names, for example
                    // "java.lang.IllegalStateException; null cause".
                    initFailureMessage = assembleFailureMsg(e);
                }

                // Cleanup failures are ignored, because the manager may be only partly built.
                if (cacheMan != null) {
                    try {
                        // clear
                        cacheMan.removeCache(CACHE_NAME);
                        cacheMan.close();
                    } catch (Exception x) {
                        /* do nothing; this is just cleanup and it might just not be setup by now. */
                    }
                    cacheMan = null;
                    cache = null;
                }
                if (cache != null) {
                    cache = null;
                }
                cacheEnabled = false;
            }
        }

        // The base initialize runs whether or not caching came up.
        super.initialize();

        return cacheEnabled;
    }

    /**
     * Reports the class name of the exception and of its cause, if any.
     * @param inExcept the exception to report on
     * @return the getClass() name and the cause class name.
     */
    private static String assembleFailureMsg(Throwable inExcept) {
        StringBuilder buff = new StringBuilder();
        // The output is the exception class name, then the cause class name or "null cause". No
        // message text is included.
        buff.append(inExcept.getClass().getName());

        Throwable cause = inExcept.getCause();
        if (cause == null) {
            buff.append("; null cause");
        } else {
            buff.append("; cause: ").append(cause.getClass().getName());
        }
        return buff.toString();
    }

    @Override
    public int getStatus(Object id) {

        return 0;

    }

    @Override
    public synchronized long getCurrentBigMemoryUsage() {
        return 0L;
    }

    @Override
    public synchronized void updatePeakBigMemoryUsage() {
        long x = 0L;
        if (x > peakBigMemoryUsage) {
            peakBigMemoryUsage = x;
        }
    }
}
