/*
 * Runs as a daemon loop: it sleeps one sweep interval, then asks the default LockManager for its
 * locks and releases those that have been seen for at least the maximum duration. Both settings
 * are read from system properties on every pass, so changes take effect without a restart. Any
 * exception other than an interrupt deactivates the loop until activate() is called, and cancel()
 * ends it.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.distributedlocking.Lock;
import com.talrero.sc.distributedlocking.LockManager;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Daemon thread that frees data store locks held longer than watt.server.storage.lock.maxDuration
 * (milliseconds), looking every watt.server.storage.lock.sweepInterval seconds. A lock's age is
 * counted from the first sweep that saw it.
 */
public class LockSweeper extends Thread {

    /**
     * Cleared by run() after a failed pass; while it is false, run() waits on this object.
     */
    private volatile boolean _active = true;
    private volatile boolean _cancelled = false;
    /**
     * The time at which a sweep first saw each lock, by lock id.
     */
    private final Map<String, Long> _firstSeen = new HashMap<String, Long>();

    public LockSweeper() {
        super("DataStore Lock Sweeper");
        setDaemon(true);
    }

    public boolean isActive() {
        return _active && !_cancelled && isAlive();
    }

    /** Resumes sweeping after the sweep loop has stopped on an error. */
    public synchronized void activate() {
        _active = true;
        notifyAll();
    }

    public void cancel() {
        _cancelled = true;
    }

    public void run() {
        while (!_cancelled) {
            // The interval is in seconds and is read on each pass; the default of 5 gives 5000 ms.
            long interval = 1000L * Long.getLong("watt.server.storage.lock.sweepInterval", 5L);
            try {
                synchronized (this) {
                    // Waits here while deactivated; activate() sets the flag and notifies.
                    while (!_active && !_cancelled) {
                        wait();
                    }
                }
                if (_cancelled) {
                    return;
                }
                Thread.sleep(interval);
                // The default of 180000 ms is 3 minutes. Because age counts from the first sweep
                // that saw the lock, a lock is released between 180 s and 185 s after it was first
                // seen, with the default 5 s interval.
                sweep(Long.getLong("watt.server.storage.lock.maxDuration", 180000L));
            } catch (InterruptedException e) {
                // An interrupt ends the thread rather than deactivating it.
                return;
            } catch (Exception e) {
                _active = false;
                JournalLogger.logError(9999, 33, "Lock sweeper stopped: " + e);
            }
        }
    }

    private void sweep(long maxDuration) throws Exception {
        LockManager mgr = LockManager.defaultInstance();
        Lock[] locks = (mgr == null) ? null : mgr.listLocks();
        long now = System.currentTimeMillis();
        Set<String> present = new HashSet<String>();
        if (locks != null) {
            for (Lock lock : locks) {
                String id = String.valueOf(lock.getLockId());
                present.add(id);
                Long seen = _firstSeen.get(id);
                if (seen == null) {
                    _firstSeen.put(id, now);
                } else if (now - seen >= maxDuration) {
                    // The released lock is taken out of present so that its entry is forgotten at
                    // the end of this sweep.
                    mgr.releaseLock(lock);
                    present.remove(id);
                }
            }
        }
        // Drops the entries of locks that are no longer listed, so a lock id that shows up again
        // starts a new age count.
        _firstSeen.keySet().retainAll(present);
    }
}
