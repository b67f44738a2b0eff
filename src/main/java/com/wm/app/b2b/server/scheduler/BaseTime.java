/*
 * Holds the timing state shared by scheduled tasks (a type code, start, end and next run in
 * milliseconds), and leaves calcNextTime to subclasses to move the next run forward; isExpired and
 * isReady only read that state.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ServiceException;

public abstract class BaseTime {
    int gType;
    long gStart;
    long gEnd;
    long gNextRun;

    public abstract void calcNextTime() throws ServiceException;

    public BaseTime(int type, long start, long end, long nextRun) {
        this.gType = type;
        this.gStart = start;
        this.gEnd = end;
        // The first run is start truncated to whole seconds, so 12345 becomes 12000.
        this.gNextRun = (long)Math.floor(start / 1000L) * 1000L;
    }

    public BaseTime() {
    }

    public long getNextRun() {
        return this.gNextRun;
    }

    public long getStart() {
        return this.gStart;
    }

    public long getEnd() {
        return this.gEnd;
    }

    public int getType() {
        return this.gType;
    }

    public boolean isExpired() {
        // A negative next run always means expired; an end of zero or less means no end, otherwise
        // expiry comes once the next run reaches the end or the clock passes it.
        return this.gNextRun < 0L || this.gEnd > 0L && (this.gNextRun >= this.gEnd || System.currentTimeMillis() > this.gEnd);
    }

    public boolean isReady() {
        return this.gStart <= this.gNextRun && !this.isExpired();
    }
}
