/*
 * A single-run timing with end -1 (no end limit) and the next run truncated to seconds;
 * calcNextTime sets the next run to -1, which means expired, once start has passed.
 */
package com.wm.app.b2b.server.scheduler;

public final class OneTime extends BaseTime {
    public OneTime(long theTime) {
        this(theTime, theTime);
    }

    public OneTime(long theTime, long nextrun) {
        this.gStart = theTime;
        this.gEnd = -1L;
        this.gNextRun = (long)Math.floor(nextrun / 1000L) * 1000L;
        this.gType = 0;
    }

    public void calcNextTime() {
        if (this.gStart < System.currentTimeMillis()) {
            this.gNextRun = -1L;
        }

    }
}
