package com.wm.app.b2b.server.scheduler;

/**
 * This task object is a simple defined interval.  The runFromEnd
 * boolean can be used to determine whether the next run time will be
 * calculated from interval after the start of the last run, or from the
 * end of the last run.
 *
 */
public final class Simple extends BaseTime
{
    boolean runFromEnd;

    long interval;

    /**
     * Create a new Simple.
     *
     * @param interval the interval between each subsequent run
     * @param runFromEnd a flag indicating that this task should run its
     *        interval after its last end
     * @param start the start date that must pass before this can be run.
     * @param end the date after which this task will automatically be deleted
     */
    public Simple(long interval, boolean runFromEnd, long start, long end)
    {
        this.interval = interval;
        this.runFromEnd = runFromEnd;
        gStart = start;
        gEnd = end;
        // Whole-second rounding: a start of 1234567 ms gives a first run at 1234000, possibly
        // slightly before the start.
        gNextRun = (long) Math.floor(start / 1000) * 1000;
        gType = ScheduledTask.TYPE_SIMPLE;
    }

    /**
     * Recalculates the next run time for this Simple. Guarantees that the
     * resulting nextRun time will be at top of the second (milliseconds will
     * be zero).
     */
    public void calcNextTime()
    {
        if (runFromEnd)
        {
            // Run-from-end timing counts the interval from the moment of this call, which is when
            // the previous run has ended.
            gNextRun = System.currentTimeMillis() + interval;
        }
        else
        {
            // Fixed-rate timing adds the interval to the previous planned time, so late runs do
            // not push back later ones.
            gNextRun += interval;
        }
        // Truncating to whole seconds keeps every next run on the second. Example: 1500 becomes
        // 1000.
        gNextRun = (long) Math.floor(gNextRun / 1000) * 1000;
    }
}
