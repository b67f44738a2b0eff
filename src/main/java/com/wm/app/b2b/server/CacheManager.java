package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.CacheStore;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.ostore.ServiceCache;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manager to handle caching of service results.
 */

public
class CacheManager implements Runnable {
    /**
     * Flag indications of run state.
     */

    static boolean running;

    /**
     * Flag indication that the sweeper thread should do work.
     */

    static boolean doSweep;

    /**
     * Frequency in ms the sweeper should run.
     */

    static long flushInterval;

    /**
     * Frequency in ms the sweeper should do an explicit garbage collect
     */
    static long gcInterval;

    /**
     * Session used for prefetch invocations; created by startSweeper, so prefetchInvoke must not
     * run before the sweeper has started.
     */
    static Session session;


    /**
     * Reference to thread associated with this service.
     */

    static Thread myThread;

    /**
     * Flag indicating the sweeper loop should exit.
     */

    private static boolean cancelled;


    /**
     * Guards the lazy building of a service's input model in getHashCode so two callers do not
     * build and store it at once.
     */
    static Object sync = new Object();
    long lastGC = System.currentTimeMillis();

    /**
     * Read through Boolean.getBoolean, so it is a JVM system property and is checked on every
     * cache miss, not once at start.
     */
    private static String STRICT_OPTION = "watt.server.serviceResults.cache.strict";
    /**
     * One lock per service-and-hash key. The holder removes the entry before its last unlock, so
     * only keys in use stay in the map.
     */
    private static Map<String,ReentrantLock> cacheKeyLocks = new ConcurrentHashMap<String,ReentrantLock>();
    /**
     * Create a CacheManager.
     */

    private
    CacheManager() {
    }

    /**
     * Method to initialize cache manager and allow services to be registered with the
     * cache.
     */

    public static void
    init() {
        // Second and later calls do nothing, so the flush and GC intervals are fixed at first
        // init.
        if (running)
            return;

        String flushTime = System.getProperty("watt.server.cache.flushMins", "1");
        try {
            // Minutes to ms, e.g. "5" gives 5*1000*60 = 300000. The product is computed in int
            // before the cast, so very large minute values overflow.
            flushInterval = (long) (Integer.parseInt(flushTime) * 1000 * 60);
        } catch (NumberFormatException e) {
            //default is one minute
            flushInterval = 60000;
        }

        String gcTime = System.getProperty("watt.server.cache.gcMins", "10");
        try {
            gcInterval = (long) (Integer.parseInt(gcTime) * 1000 * 60);
        } catch (NumberFormatException e) {
            //default is 10 minutes
            gcInterval = 600000;
        }

        // The instance only serves as the Runnable and the monitor for the start handshake below.
        CacheManager cm = new CacheManager();

        // start thread
        myThread = new ServerThread(cm);
        myThread.setName("webM IS Cache Manager");
        myThread.setDaemon(true);

        // Start and wait under the same monitor so the thread's notify cannot arrive before this
        // thread waits. init returns only after ServerCache.init has run in run().
        synchronized (cm) {
            myThread.start();
            try {
                cm.wait();
            } catch (Exception e) { // never happen
            }
        }
        JournalLogger.logInfo(12, 25);


        // Set last, so startSweeper and terminate stay no-ops until the thread is up.
        running = true;
    }

    /**
     * Method to initiate start of the sweeper thread.
     */

    public static void
    startSweeper() {
        // Needs init first; otherwise the sweeper flag is never set and no session exists.
        if (!running)
            return;

        //load previous cache info
        ServerCache.load();

        session = new Session("(cachemgr)", 0, "(cachemgr)");
        doSweep = true;

        JournalLogger.logInfo(13, 25);

    }

    /**
     * Method to terminate cache manager.
     */

    public static void
    terminate() {
        if (!running)
            return;

        // Sweep and GC in run() check running, so it is cleared before the interrupt wakes the
        // loop.
        synchronized (myThread) {
            ServerCache.shutdown();
            running = false;
            cancelled = true;
            myThread.interrupt();
        }
    }

    /**
     * Insert service and input/output pair into disk store
     *
     * @param name   - service being called
     * @param input  - input received from service being called
     * @param output - output received from service being called
     */

    public static void
    addCacheEntry(NSName name, IData input, IData output) throws Exception {
        IData ipSigData[] = new IData[1];
        BaseService bs = Namespace.getService(name);

        // Fills ipSigData[0] with only the input fields named in the service's input signature.
        String hashID = CacheManager.getHashCode(bs, input, ipSigData);

        IData inputClone = null;

        //get input signature values for use in cache
        if (ipSigData[0] != null) {
            // Store a deep copy so later changes to the caller's input cannot alter the cached key
            // data.
            inputClone = IDataUtil.deepClone(ipSigData[0]);
        } else {
            inputClone = IDataFactory.create();
            ipSigData[0] = inputClone;
        }

        ServerCache.put(name, hashID, Values.use(inputClone), Values.use(output));
    }

    /**
     * Delete service and input/output pair into disk store
     *
     * @param name  - service being called
     * @param input - input received from service being called
     */

    public static void
    deleteCacheEntry(NSName name, IData input) throws Exception {
        IData ipSigData[] = new IData[1];
        BaseService bs = Namespace.getService(name);

        String hashID = CacheManager.getHashCode(bs, input, ipSigData);

        IData inputClone = null;

        //get input signature values for use in cache
        if (ipSigData[0] != null) {
            inputClone = IDataUtil.deepClone(ipSigData[0]);
        } else {
            inputClone = IDataFactory.create();
            ipSigData[0] = inputClone;
        }

        // Only the hash is needed to delete; the clone built above is not used.
        ServerCache.delete(name, hashID);
    }

    /**
     * Invoke service and get input/output pair from disk store, if it exists.
     *
     * @param se    - service to be called
     * @param input - input received from service being called
     */

    public static IData
    invoke(BaseService se, IData input, boolean inReinvoke) throws Exception {
        IData output = null;
        IData ipSigData[] = new IData[1];
        String hashID = CacheManager.getHashCode(se, input, ipSigData);

        IData inputClone = null;

        //get input signature values for use in cache
        if (ipSigData[0] != null) {
            inputClone = IDataUtil.deepClone(ipSigData[0]);
        } else {
            inputClone = IDataFactory.create();
            ipSigData[0] = inputClone;
        }
        // Key is unique per service and input hash, so misses on different inputs do not block
        // each other.
        String readlockKey = se.getNSName().toString() + "_" + hashID ;
        ReentrantLock cacheLock = CacheManager.getRELock(readlockKey);
        try {
        	// Fast path with no lock; a hit merges the caller's input into the cached output.
        	output = ServerCache.get(se.getNSName(), hashID, Values.use(ipSigData[0]));
        	if (output != null) {
        		IDataUtil.merge(output, input);
        		return output;
        	}

            try {
            	// Double-checked: another thread may have filled the entry while this one waited,
            	// so look again before invoking.
            	cacheLock.lock();
            	// a lock already removed from the map is stale; take the current one instead
            	while (cacheKeyLocks.get(readlockKey) != cacheLock) {
            		cacheLock.unlock();
            		cacheLock = CacheManager.getRELock(readlockKey);
            		cacheLock.lock();
            	}
            	//check again
                output = ServerCache.get(se.getNSName(), hashID, Values.use(ipSigData[0]));

            	if (output != null) {
            		IDataUtil.merge(output, input);
            		return output;
            	}
            	//invoke and cache
                output = se.baseInvoke(input);

                // Results from a reinvoke are returned but never stored.
                if (inReinvoke == false) {
                    if (Boolean.getBoolean(STRICT_OPTION)) {
                        IData out = enforceStrictOption(se, output);
                        ServerCache.put(se.getNSName(), hashID, Values.use(inputClone), Values.use(out));
                    } else {
                        ServerCache.put(se.getNSName(), hashID, Values.use(inputClone), Values.use(output));
                    }
                }
            }catch (Exception e) {
                throw e;
            } finally {
                // lock() is the first statement in the try, so the finally unlocks only a held
                // lock.
                if (cacheLock.getHoldCount() == 1) {
                    cacheKeyLocks.remove(readlockKey, cacheLock);
                }
                cacheLock.unlock();
            }

        } catch (Exception e) {
            // Every failure, whether in the lookup, the invoke or the put, is logged as critical
            // and rethrown.
            JournalLogger.logCritical(14, 16, se.getNSName().getFullName());
            JournalLogger.logCritical(9999, 16, Server.getErrorText(e));
            throw e;
        }

        return output;
    }

    /**
     * Prefetch for cache
     */
    public static Values
    prefetchInvoke(BaseService svc, Values input) {

        // Each prefetch runs on its own clone of the manager session, under the configured
        // prefetch user.
        InvokeState.setCurrentSession(((Session) session.clone()));

        String userName = Config.getProperty("Administrator", "watt.server.cache.prefetchUser");
        InvokeState.setCurrentUser(new User(userName));

        try {
            return svc.baseInvoke(input);
        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
            // Errors are logged at debug level only; callers get null instead of an exception.
            return null;
        }
    }

    /**
     * Sums the hashes of the signature-listed input values. A service with no input signature
     * always gets "1", so all its calls share one entry. Addition ignores order, so swapped values
     * give the same key.
     */
    public static String
    getHashCode(BaseService service, IData input, IData[] inputSigHolder) {

        long h = 0;
        Hashtable<String, Integer> sigTable = null;
        NSSignature sig = service.getSignature();
        if (sig == null || sig.getInput() == null)
            return "1";

        // get signature
        CacheStore cacheStore = null;
        ServiceCache sc = null;
        // look up the cached input model for this service
        try {
            cacheStore = ServerCache.getCacheStore();
            sc
                    = cacheStore.getForRead(service.getNSName().toString());
            // Released right away; the returned ServiceCache is still used after release.
            cacheStore.release();
        } catch (OStoreException e) {
            // log and continue
            JournalLogger.logDebugPlus(3, 9998, 16, e);
            if (cacheStore != null)
                cacheStore.release();
        }


        if (sc != null) {
            sigTable = sc.getServiceInputModel();
        }

        synchronized (sync) {
            // Built from the signature only once per ServiceCache; later signature edits are not
            // seen while the stored model remains.
            if (sigTable == null) {
                NSRecord record = sig.getInput();
                NSField fields[] = record.getFieldNodes();
                sigTable = createServiceSigTable(fields);

                if (sc != null)
                    sc.setServiceInputModel(sigTable);
            }
        }

        // create service lookup hashcode from values found in cache signature
        // and return it
        IDataCursor cr = input.getCursor();

        // get signature values from input for use in cache
        IData svcIpData = IDataFactory.create();

        IDataCursor svcIpCr = svcIpData.getCursor();

        for (Enumeration<String> e = sigTable.keys(); e.hasMoreElements(); ) {
            boolean foundKey = false;
            String key = e.nextElement();
            // count is how often the name repeats in the signature, so only that many same-named
            // input values are taken.
            int count = sigTable.get(key).intValue();
            for (int i = 0; i < count; i++) {
                Object value;

                if (i == 0) {
                    foundKey = cr.first(key);
                } else {
                    foundKey = cr.next(key);
                }

                if (foundKey == true) {
                    value = cr.getValue();

                    svcIpCr.insertAfter(key, value);
                    h += calculateHashCode(value);

                }
            }
        }
        inputSigHolder[0] = svcIpData;
        // Math.abs(Long.MIN_VALUE) stays negative, and % Long.MAX_VALUE then gives -1, so the key
        // can be "-1".
        return String.valueOf(Math.abs(h) % Long.MAX_VALUE);
    }

    private static long
    calculateHashCode(Object o) {

        // no unique constraints exist in hash input field values, so no
        // check is done to assess uniqueness
        if (o == null) return 1;

        long h = 0;

        // Arrays and IData are summed element by element, recursively; an empty one adds 0.
        if (o instanceof Object[]) {
            Object[] a = (Object[]) o;
            for (int i = 0; i < a.length; i++)
                h += calculateHashCode(a[i]);
            return h;
        } else if (o instanceof IData) {
            IDataCursor cr = ((IData) o).getCursor();
            while (cr.next())
                h += calculateHashCode(cr.getValue());
            return h;
        }

        return o.hashCode();

    }

    public static Hashtable<String, Integer>
    createServiceSigTable(NSField svcIpSig[]) {

        int fieldCount = svcIpSig.length;

        Hashtable<String, Integer> fieldHash = new Hashtable<String, Integer>(fieldCount);

        for (int i = 0; i < fieldCount; i++) {
            String name = svcIpSig[i].getName();
            Integer count = fieldHash.get(name);

            // Counts repeats, e.g. fields a, b, a give {a=2, b=1}.
            fieldHash.put(name, (count == null) ? 1 : count.intValue() + 1);
        }

        return fieldHash;
    }

    /**
     * Indicate whether or not the store has been initialized.
     */

    public static boolean
    isInitialized() {

        return ServerCache.isInitialized();
    }

    /**
     * Keep only the output fields declared in the service's output signature;
     * the full output is returned if none of them is present.
     */

    private static IData enforceStrictOption(BaseService se, IData output) {
        IData out = IDataFactory.create();
        NSSignature sig = se.getSignature();
        NSRecord record = sig.getOutput();
        NSField fields[] = record.getFieldNodes();
        ArrayList<String> fieldNames = new ArrayList<>();
        for (NSField fld : fields) {
            fieldNames.add(fld.getNCName());
        }

        IDataCursor cursor = output.getCursor();
        IDataCursor c2 = out.getCursor();
        boolean hasSig = false;
        while (cursor.next()) {
            String key = cursor.getKey();
            Object val = cursor.getValue();
            if (fieldNames.contains(key)) {
                c2.insertAfter(key, val);
                hasSig = true;
            }
        }
        cursor.destroy();
        c2.destroy();
        // If no declared output field is present, the full output is kept rather than an empty
        // document.
        return hasSig ? out : output;
    }

    /**
     * Implementation of the Runnable interface and provides a means of
     * periodic synchronization between the store for services cached to disk.
     */

    @Override
    public void
    run() {
        // Runs on the new thread, before notify releases init.
        ServerCache.init();
        synchronized (this) {
            notify();
        }

        while (!cancelled) {
            try {
                long delta = 0;
                // Loops idle until startSweeper sets doSweep; the loop still wakes every flush
                // interval.
                if (doSweep && running) {
                    long start = System.currentTimeMillis();
                    QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();
                    // Sweep only if not in quiesce mode
                    if (!quiesceManager.isQuiesceMode()) {
                        ServerCache.sweep();
                    }
                    long time = System.currentTimeMillis();

                    long interval = time - lastGC;

                    if (interval > CacheManager.gcInterval) {
                        lastGC = time;
                        ServerCache.gc();
                        JournalLogger.logDebugPlus(3, 9999, 16,
                                "Persistent GC ms=" + interval);
                    }

                    delta = System.currentTimeMillis() - start;
                }

                // Sweep time is taken off the wait, so sweeps start about flushInterval apart; a
                // sweep longer than that starts the next at once.
                long sleepTime = flushInterval - delta;
                if (sleepTime > 0)
                    Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // terminate interrupts the sleep; the loop condition then sees cancelled.
                ;                       // ok;  see if canceled
            } catch (Throwable t) {
                // Any other error is logged and the loop goes on, so one failed sweep does not
                // stop the thread.
                JournalLogger.logWarning(9998, 16, t);
            }

        }
    }

    private static ReentrantLock getRELock(String key) {
        // atomic so that concurrent callers for the same key share one lock
        return cacheKeyLocks.computeIfAbsent(key, k -> new ReentrantLock());
    }

}
