/*
 * Tracks one service's statistics through four EventStats counters. The run counter measures
 * invocations through start and end calls, with durations supplied by the caller, and the cache
 * counter tracks live cache entries. The cacheHit and prefetch counters only count events. Error,
 * transient-error and retry tallies are plain longs, and each is bumped while holding the object
 * lock.
 */
package com.wm.app.b2b.server.stats.v1;

import com.wm.lang.ns.NSName;

/**
 * Run, cache, cache hit and prefetch statistics of a single service.
 */
class ServiceStats {

    NSName svc;
    
    EventStats run       = new EventStats();
    EventStats cache     = new EventStats();
    EventStats cacheHit  = new EventStats();
    EventStats prefetch  = new EventStats();

    boolean isCached = false;
    boolean isPrefetched = false;

    long numServiceErrors   = 0;
    long numTransientErrors = 0;
    long numRetries         = 0;

    ServiceStats(NSName svc, long now) {
        this.svc = svc;
        run.setService(svc);
    }

    void reset() {
        run.reset();
        cache.reset();
        cacheHit.reset();
        prefetch.reset();
    }

    void start() {
        run.startNoTime();
    }

    void end(long time) {
        run.endWithTime(time);
    }

    /**
     * Recorded as a finished event with zero length. Its totalEvents feeds getCacheHitRatio, and
     * the zero time skips the per-protocol tallies.
     */
    void cacheHit() {
        cacheHit.endWithTime(0);
    }

    void prefetch() {
        prefetch.endWithTime(0);
    }

    /**
     * The running counter of cache stands for the number of cached entries: addCache raises it,
     * delCache lowers it, and clearCache subtracts the current count.
     */
    void addCache() {
        cache.startNoTime();
    }
    void delCache() {
        cache.endWithTime(0);
    }
    void clearCache() {
        cache.batchEndWithTime((int) cache.getRunning());
    }

    void setCached( boolean cached ) {
        isCached = cached;
    }

    void setPrefetched( boolean prefetched ) {
        isPrefetched = prefetched;
    }

    boolean isCached() {
        return isCached;
    }

    boolean isPrefetched() {
        return isPrefetched;
    }

    long getCulmulativeRunTime() {
        return run.getTotalTime();
    }

    long getPerProtocolCulmulativeRunTime(final int protocolId) {
        return run.getPerProtocolCulmulativeRunTime(protocolId);
    }

    long getPerProtocolNumInvokes(final int protocolId) {
        return run.getPerProtocolNumInvokes(protocolId);
    }

    /**
     * Returns a whole-number percentage of cache hits to completed runs. For example, 3 hits over
     * 12 runs gives 300 / 12 = 25. When there are no runs it returns 0 instead of dividing by
     * zero.
     */
    long getCacheHitRatio() {
        if (run.getTotalEvents() == 0) return 0;
        return ((cacheHit.getTotalEvents() * 100) / run.getTotalEvents());
    }

    synchronized void addServiceError() {
        numServiceErrors +=1;
    }
    long getNumServiceErrors() {
        return numServiceErrors;
    }

    synchronized void addTransientError() {
        numTransientErrors +=1;
    }
    long getNumTransientErrors() {
        return numTransientErrors;
    }

    synchronized void addRetries() {
        numRetries +=1;
    }
    long getRetries() {
        return numRetries;
    }

}
