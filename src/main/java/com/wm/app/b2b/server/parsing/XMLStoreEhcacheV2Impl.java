/*
 * Keeps XML partitions, keyed by store id, in an Ehcache 2 cache that can spread entries over
 * heap, off-heap memory and disk, and serves as the shared store handed out by create. initialize
 * builds the cache and its manager from the settings inherited from XMLStoreBaseImpl and sets
 * cacheEnabled. put, getAndRemove, peek and remove then reach the cache through getWorkingCache,
 * which creates a default manager and cache when the fields are still null. put, getAndRemove and
 * peek throw while caching is off, and a missing id raises UnexpectedCachingError. shutdown
 * flushes and disposes the cache, shuts the manager and turns caching off.
 */
package com.wm.app.b2b.server.parsing;

import com.wm.cacheddom.NotOperationalCachingEcxception;
import com.wm.cacheddom.UnexpectedCachingError;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;
import net.sf.ehcache.config.PersistenceConfiguration;
import net.sf.ehcache.event.CacheEventListenerAdapter;

public class XMLStoreEhcacheV2Impl extends XMLStoreBaseImpl {

    /**
     * Set by initialize or lazily by getWorkingCache, and set back to null by shutdown or a failed
     * initialize; while it is null, getStatus reports 0 for every id.
     */
    private Cache cache;

    /**
     * shutdown checks this field to decide whether there is a cache to flush and a manager to
     * shut.
     */
    private CacheManager cacheMan;

    private static final String CACHE_MGR_NAME = "is-xml-cache-manager-v2";

    private static final String CACHE_NAME = "is-xml-cache-v2";

    /**
     * Holds a clone of the caller's settings, so initialize's name, size and persistence changes
     * do not reach the caller's object; it is null when no cache configuration was given.
     */
    private CacheConfiguration cacheConfig;

    /**
     * Kept by reference; initialize adds the disk store to it before building the manager from it.
     */
    private Configuration config;

    private static XMLStoreEhcacheV2Impl globalStore;

    public XMLStoreEhcacheV2Impl() {
        // Starts from empty Ehcache configurations; the manager name is set afterwards on the
        // object that the other constructor stored in config.
        this(new Configuration(), new CacheConfiguration());
        config.setName(CACHE_MGR_NAME);
    }

    public XMLStoreEhcacheV2Impl(final Configuration userConfig,
            final CacheConfiguration userCacheConfig) {
        this.config = userConfig;
        if (userCacheConfig != null) {
            cacheConfig = userCacheConfig.clone();
        } else {
            // With this null, cacheConfig.setName in initialize throws inside its try block, so
            // the store comes up with caching off.
            cacheConfig = null;
        }
    }

    /**
     * The first call builds the shared store, and later calls return that same instance.
     */
    public static synchronized XMLStoreEhcacheV2Impl create() {
        if (globalStore == null) {
            globalStore = new XMLStoreEhcacheV2Impl();
        }
        return globalStore;
    }

    /**
     * The arguments matter only on the call that builds the store: once create() has run, this
     * returns the existing store and ignores both.
     */
    public static synchronized XMLStoreEhcacheV2Impl create(final Configuration userConfig,
            final CacheConfiguration userCacheConfig) {
        if (globalStore == null) {
            globalStore = new XMLStoreEhcacheV2Impl(userConfig, userCacheConfig);
        }
        return globalStore;
    }

    /**
     * Return the store that was previously created by a call to
     * XMLStoreEhcacheV2.create() or XMLStoreEhcacheV2.create(Configuration,
     * CacheConfiguration). Returns null if the create() method has not yet been
     * called.
     */
    public static XMLStoreEhcacheV2Impl getGlobalXMLStore() {
        return globalStore;
    }

    /**
     * Explicitly place a partition instance into the tiered caching facility.
     */
    @Override
    public synchronized void put(Object xstoreId, final Object payload) {
        if (traceAccess) {
            System.out.println("+++ XMLStoreEhcacheV2Impl about to put: " + xstoreId);
            System.out.println("    free memory: " + Runtime.getRuntime().freeMemory() / 1000000
                    + "M");
            // The sizes are divided by 1000, so 2,500,000 bytes prints as 2500k; free memory is
            // divided by 1,000,000 and prints in M.
            Cache c = getWorkingCache();
            System.out.println("    cache status: \n" + "    on heap count/size: "
                    + c.getMemoryStoreSize() + "/" + c.calculateInMemorySize() / 1000 + "k\n"
                    + "    offheap count/size: " + c.getOffHeapStoreSize() + "/"
                    + c.calculateOffHeapSize() / 1000 + "k\n" + "    ondisk count/size: "
                    + c.getDiskStoreSize() + "/" + c.calculateOnDiskSize() / 1000 + "k\n");
        }

        if (!cacheEnabled) {
            throw new NotOperationalCachingEcxception();
        }
        Cache c = getWorkingCache();
        final Element e = new Element(xstoreId, payload);
        c.put(e);
        // Peak off-heap usage is sampled after every put.
        updatePeakBigMemoryUsage();
        putCount++;
    }

    @Override
    public synchronized Object getAndRemove(final Object xstoreId) {
        if (traceAccess) {
            System.out.println("+++ XMLStoreEhcacheV2Impl getAndRemove: " + xstoreId);
            System.out.println("    free memory: " + Runtime.getRuntime().freeMemory() / 1000000
                    + "M");
        }

        if (!cacheEnabled) {
            throw new NotOperationalCachingEcxception();
        }
        Cache c = getWorkingCache();
        // The read and the removal happen in one call, so the entry is gone once returned;
        // getCount grows even when the id is missing.
        final Element e = c.removeAndReturnElement(xstoreId);
        getCount++;
        if (e == null) {
            throw new UnexpectedCachingError("Partition " + xstoreId
                    + " cannot be located in the cache.");
        }
        return e.getObjectValue();
    }

    @Override
    public void remove(Object xstoreId) {
        // Unlike put, peek and getAndRemove, this returns quietly when caching is off instead of
        // throwing.
        if (!cacheEnabled) {
            return;
        }
        Cache c = getWorkingCache();
        c.remove(xstoreId);
    }

    @Override
    public synchronized Object peek(final Object xstoreId) {
        if (traceAccess) {
            System.out.println("+++ XMLStoreEhcacheV2Impl peek: " + xstoreId);
        }

        if (!cacheEnabled) {
            throw new NotOperationalCachingEcxception();
        }
        Cache c = getWorkingCache();
        final Element e = c.get(xstoreId);
        if (e == null) {
            throw new UnexpectedCachingError("Partition " + xstoreId
                    + " cannot be located in the cache.");
        }
        return e.getObjectValue();
    }

    Cache getWorkingCache() {
        if (cache != null) {
            return cache;
        }

        final CacheManager cm = getWorkingCacheManager();
        // A cache added by name takes the manager's defaults, not the tiers and limits in
        // cacheConfig.
        cm.addCache(CACHE_NAME);
        cache = cm.getCache(CACHE_NAME);
        return cache;
    }

    CacheManager getWorkingCacheManager() {
        if (cacheMan != null) {
            return cacheMan;
        }
        // The no-argument manager uses Ehcache's default configuration rather than config.
        cacheMan = new CacheManager();
        return cacheMan;
    }

    public static void destroy() {
        if (globalStore != null) {
            globalStore.shutdown();
        }
        globalStore = null;
    }

    public static void destroyImmediate() {
        if (globalStore != null) {
            // Passes false as the wait flag, where destroy calls the no-argument shutdown.
            globalStore.shutdown(false);
        }
        globalStore = null;
    }

    /**
     * Shut down the cache.
     */

        @Override
        public void shutdown(boolean wait) {

            // A store that was never initialized has nothing to release.
            if(!isInit()){
                return;
            }

            // The store is marked as shutting down before the base class shuts down and before the
            // cache is released under the lock.
            setShuttingDown();
            super.shutdown(wait);

        synchronized (this) {
            if (cacheMan != null) {
                cache.flush();
                cache.dispose();
                cacheMan.shutdown();
                cache = null;
                cacheMan = null;
                cacheEnabled = false;
            }
            setThrottleHeapUsage(false);
            // Store ids are numbered from zero again after shutdown.
            curStoreId = 0;

        }
    }

    public static XMLStoreEhcacheV2Impl getGlobalStore() {
        return globalStore;
    }

    @Override
    public synchronized boolean initialize() {
        if (isInit()) {
            return cacheEnabled;
        }

        initFailureMessage = null;
        // With useCache off, no cache is built and only the base initialize runs.
        if (useCache) {
            try {
                // enable partition caching !
                cacheConfig.setName(CACHE_NAME);

                // The off-heap tier is added only when big memory is on and its limit is positive;
                // a limit of 0 leaves the cache on heap and, if enabled, on disk.
                if (useBigMemory && maxBigMemoryBytes > 0) {
                    cacheConfig.setMaxBytesLocalOffHeap(Long.valueOf(getMaxBigMemoryBytes()));
                    cacheConfig.setOverflowToOffHeap(true);
                }


                // give the cache a Disk Store
                DiskStoreConfiguration dsc = new DiskStoreConfiguration();

                // set the disk cache path, numbered by the disk path counter;
                // without overflow to disk no disk store is set up.
                if (overflowToDisk) {
                    // The counter is raised before it is used, so each initialize gets a fresh
                    // directory: with diskpathCount at 0 the path becomes tempXMLcache1, and the
                    // next run uses tempXMLcache2.
                    diskpathCount++;
                    dsc.setPath("tempXMLcache" + diskpathCount);
                    config.addDiskStore(dsc);

                    // Then turn on the cache's hard disk overflow facility
                    PersistenceConfiguration ps = new PersistenceConfiguration();
                    cacheConfig.addPersistence(ps.strategy(PersistenceConfiguration.Strategy.LOCALTEMPSWAP));
                }

                // Only one entry may stay on heap, so further puts move older entries to the
                // off-heap or disk tier when those are configured.
                cacheConfig.setMaxEntriesLocalHeap(1);
                // Eternal entries never expire; they leave the cache only through removal or
                // eviction.
                cacheConfig.setEternal(true);

                cache = new Cache(cacheConfig);


                net.sf.ehcache.event.CacheEventListenerAdapter cae = null;
                // The eviction listener is registered only in big-memory mode and prints each
                // evicted key.
                if (useBigMemory) {
                    cae = new net.sf.ehcache.event.CacheEventListenerAdapter() {
                        public void notifyElementEvicted(Ehcache c, Element e) {
                            System.out.println("*** Element evicted: " + e.getObjectKey());
                        }
                    };
                    cache.getCacheEventNotificationService().registerListener(cae);
                }

                // Create the CacheManager
                cacheMan = new CacheManager(config);

                // Register the cache with the manager
                cacheMan.addCache(cache);

                // This line is reached only after the manager holds the cache, so cacheEnabled is
                // true only for a fully built cache.
                cacheEnabled = true;
                // we can throttle our usage since we're caching
                setThrottleHeapUsage(true);

            } catch (Exception e) {
                // The message is recorded, and the fields are reset so that a later
                // getWorkingCache call builds a default cache instead of using a half-built one.
                initFailureMessage = e.getLocalizedMessage();

                if (cacheMan != null) {
                    try {
                        cacheMan.removalAll();
                        // clear
                        cacheMan.shutdown();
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

        // The base initialize runs on success, on failure and when caching is off.
        super.initialize();

        return cacheEnabled;
    }

    // 0 = not cached, 2 = on heap, 3 = off heap, 4 = on disk
    @Override
    public int getStatus(Object id) {

        if (cache == null) {
            return 0;
        }

        // Tiers are checked from off-heap to disk to heap, so the first match gives the status: 3,
        // 4 or 2, and 0 when none matches.
        if (cache.isElementOffHeap(id)) {
            return 3;
        } else if (cache.isElementOnDisk(id)) {
            return 4;
        } else if (cache.isElementInMemory(id)) {
            return 2;
        }

        // if nothing else
        return 0;
    }

    @Override
    public synchronized long getCurrentBigMemoryUsage() {
        return getWorkingCache().calculateOffHeapSize();
    }

    @Override
    public synchronized void updatePeakBigMemoryUsage() {
        // The peak only rises: with a peak of 500 bytes, a reading of 800 raises it to 800, while
        // a later reading of 300 leaves it at 800.
        long x = getWorkingCache().calculateOffHeapSize();
        if (x > peakBigMemoryUsage) {
            peakBigMemoryUsage = x;
        }
    }
}
