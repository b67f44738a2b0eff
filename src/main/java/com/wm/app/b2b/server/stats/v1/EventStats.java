package com.wm.app.b2b.server.stats.v1;

import com.wm.app.b2b.server.InvokeState;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Handle statistics about an event.  Provides start/end type statistics
 */
class EventStats {

    NSName svcName = null;
    AtomicBoolean reportFirstSoapInvoke = new AtomicBoolean(false);

    /**
     * running is the current number of open events; started/ended and totalTime are cleared by
     * reset(), while totalEvents and cumulativeTime keep lifetime values.
     */
    private AtomicLong running = new AtomicLong();
    private AtomicLong started = new AtomicLong();
    private AtomicLong ended = new AtomicLong();
    private AtomicLong maxRunning = new AtomicLong();
    private AtomicLong totalTime = new AtomicLong();
    private AtomicLong cumulativeTime = new AtomicLong();
    private AtomicLong totalEvents = new AtomicLong();
    private AtomicLong lastEvent = new AtomicLong();
    /**
     * One slot per protocol ID 0..6; slot 6 also collects invocations that carry an incoming
     * message envelope.
     */
    private AtomicLongArray perProtEvents = new AtomicLongArray(7);
    private AtomicLongArray perProtEventDuration = new AtomicLongArray(7);

    void setService(NSName svc) {
        svcName = svc;
    }

    public long start() {
        running.incrementAndGet();
        started.incrementAndGet();
        // Not atomic as a whole: two threads can read and set concurrently, so maxRunning may miss
        // a peak under contention.
        maxRunning.set(Math.max(running.get(), maxRunning.get()));
        return  System.currentTimeMillis();
    }

    /**
     * Returns the elapsed milliseconds since start, clamped to zero when the clock went backwards;
     * zero or negative durations skip the per-protocol stats.
     */
    public long end(long start) {
        long cnt = running.decrementAndGet();
        // An end without a matching start would drive the count negative; it is pinned back to
        // zero.
        if (cnt < 0) {
            running.set(0);
        }
        ended.incrementAndGet();
        totalEvents.incrementAndGet();
        lastEvent.set(System.currentTimeMillis());
        // Example: start 1000 and end at 1250 gives 250 added to both totals.
        long time = lastEvent.get() - start;
        if (time > 0) {
            totalTime.addAndGet(time);
            cumulativeTime.addAndGet(time);
            updateStats(time);
        } else if (time < 0) {
            time = 0;
        }
        return time;
    }

    /**
     * Only direct or first-level nested invocations are counted per protocol; deeper calls return
     * early.
     */
    void updateStats(long time) {
    	//Service Name should be set before any stats are updated.
    	if (svcName == null) return;
        InvokeState currentState = InvokeState.getCurrentState();
        if (currentState != null) {
            final Stack callstack = currentState.getCallStack();
            // A stack of more than two entries means this is a nested call, so it is not counted
            // again.
            if (callstack.size() > 2) return;
            // Invocations with an incoming message envelope are counted in slot 6
            if (currentState.getIncomingMsgEnvelope() != null)
            {
                perProtEvents.incrementAndGet(6);
                perProtEventDuration.addAndGet(6, time);
                return;
            }
            int protId =  currentState.getProtocolID();
			// protId must be 0..6 or the array access throws IndexOutOfBoundsException.
			perProtEvents.incrementAndGet(protId);
			perProtEventDuration.addAndGet(protId, time);
            // The first SOAP-protocol invoke is logged once per EventStats, guarded by the flag.
            if ((currentState.getProtocolID() == 3)
                    && !reportFirstSoapInvoke.get()) {
            	JournalLogger.logDebugPlus(1, 1, 109, svcName);
            	reportFirstSoapInvoke.set(true);
            }
        }
    }

    public long getPerProtocolCulmulativeRunTime(final int protocolID) {
        // IDs outside 0..6 yield 0 instead of throwing.
        if (protocolID >= 0 && protocolID <= 6) {
            return perProtEventDuration.get(protocolID);
        }
        return 0;
    }

    public long getPerProtocolNumInvokes(final int protocolID) {
        if (protocolID >= 0 && protocolID <= 6) {
            return perProtEvents.get(protocolID);
        }
        return 0;
    }

    /**
     * Average since the last reset, in milliseconds with integer division; 0 when nothing has
     * ended.
     */
    public long getAverageTime() {
        long end = ended.get();
        if (end == 0) {
            return 0;
        }
        return (totalTime.get() / end);
    }

    /**
     * Lifetime average; unlike getAverageTime it is not affected by reset().
     */
    public long getLifeTimeAverageTime() {
        long total = totalEvents.get();
        if (total == 0) {
            return 0;
        }
        return (cumulativeTime.get() / total);
    }

    public long getTotalTime() {
        return cumulativeTime.get();
    }

    /**
     * Return the total run time of all executions since the last reset
     */
    public long getDurationTime() {
        return totalTime.get();
    }

    /**
     * Leaves running, maxRunning, lifetime counters and per-protocol arrays untouched.
     */
    public void reset() {
        started.set(0);
        ended.set(0);

        totalTime.set(0);
    }

    public long getRunning() {
        return this.running.get();
    }

    public long getMaxRunning() {
        return this.maxRunning.get();
    }

    public long getStarted() {
        return this.started.get();
    }

    public long getEnded() {
        return this.ended.get();
    }

    public long getTotalEvents() {
        return this.totalEvents.get();
    }

    public long getLastEvent() {
        return this.lastEvent.get();
    }

    /**
     * Mark an event as started without recording a start time.
     * Pair it with endWithTime().
     */
    public void startNoTime() {
        running.incrementAndGet();
        started.incrementAndGet();
        maxRunning.set(Math.max(running.get(), maxRunning.get()));
    }

    /**
     * Once the event is over, we don't calculate the time, pass it in.
     * @see #startNoTime()
     * @param time duration of the event
     */
    public void endWithTime(long time) {
        long cnt = running.decrementAndGet();
        if (cnt < 0) {
            running.set(0);
        }
        ended.incrementAndGet();
        totalEvents.incrementAndGet();
        lastEvent.set(System.currentTimeMillis());

        // Totals grow even for zero or negative durations, but per-protocol stats only for
        // positive ones.
        totalTime.addAndGet(time);
        cumulativeTime.addAndGet(time);
        if (time <= 0) return;
        updateStats(time);
    }

    /**
     * End a batch of running events.  reduce the running by count, increment events(++) and add count to the total time.
     * @param count is how many running events to subtract
     */
    public void batchEndWithTime(int count) {
        long cnt = count;
        // Example: count 5 with running 5 leaves running 0 and adds 5 to totalTime.
        running.addAndGet(-cnt);

        totalEvents.incrementAndGet();
        lastEvent.set(System.currentTimeMillis());

        totalTime.addAndGet(cnt);
    }
}
