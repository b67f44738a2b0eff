package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.CronJobExt;
import com.wm.util.JournalLogger;
import com.wm.util.pool.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The server's clock for its own periodic tasks (session sweeping, statistics, monitors): a
 * daemon thread that runs each scheduled CronJob when it is due, on the threads of the cron pool
 * (watt.server.cronMinThreads to watt.server.cronMaxThreads). A job runs again one interval after
 * its run ended, until it is cancelled; a job is never run twice at once.
 */
public class Scheduler implements Runnable {

    private static Scheduler gCron;

    private final List<CronJob> jobs = new ArrayList<CronJob>();
    private final Set<CronJob> running = new HashSet<CronJob>();
    private final ThreadPool pool;

    private Scheduler() {
        int min = Config.getIntProperty(2, "watt.server.cronMinThreads");
        int max = Config.getIntProperty(5, "watt.server.cronMaxThreads");
        pool = new ThreadPool(Math.max(1, min), Math.max(Math.max(1, min), max), "Cron Daemon Thread Pool");
        Thread t = new Thread(this, "Cron Daemon");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the clock, once. */
    public static synchronized void init() {
        if (gCron == null) {
            gCron = new Scheduler();
        }
    }

    /** The clock; started on first use. */
    public static synchronized Scheduler getCron() {
        init();
        return gCron;
    }

    /** The threads the jobs run on. */
    public ThreadPool getPool() {
        return pool;
    }

    public static void scheduleTask(CronJob job) {
        Scheduler s = getCron();
        synchronized (s) {
            if (!s.jobs.contains(job)) {
                s.jobs.add(job);
            }
            s.notifyAll();
        }
    }

    /** Schedules target to run after delay milliseconds and then every interval (0: once). */
    public static CronJob scheduleTask(String name, Runnable target, long delay, long interval) {
        CronJob job = new CronJob(name, target, System.currentTimeMillis() + delay, interval);
        scheduleTask(job);
        return job;
    }

    /** Cancels the job; a run in progress finishes. */
    public static void cancelTask(CronJob job) {
        if (job == null) {
            return;
        }
        job.cancel();
        Scheduler s = getCron();
        synchronized (s) {
            s.jobs.remove(job);
            s.notifyAll();
        }
    }

    /** The scheduled jobs. */
    public static CronJob[] getTaskList() {
        Scheduler s = getCron();
        synchronized (s) {
            return s.jobs.toArray(new CronJob[0]);
        }
    }

    /** The scheduled jobs that carry an owner. */
    public static CronJobExt[] getExtTaskList() {
        Scheduler s = getCron();
        synchronized (s) {
            List<CronJobExt> ext = new ArrayList<CronJobExt>();
            for (CronJob j : s.jobs) {
                if (j instanceof CronJobExt) {
                    ext.add((CronJobExt) j);
                }
            }
            return ext.toArray(new CronJobExt[0]);
        }
    }

    public void run() {
        while (true) {
            List<CronJob> due = new ArrayList<CronJob>();
            synchronized (this) {
                try {
                    long now = System.currentTimeMillis();
                    long next = Long.MAX_VALUE;
                    for (CronJob j : new ArrayList<CronJob>(jobs)) {
                        if (j.isCancelled()) {
                            jobs.remove(j);
                        } else if (!running.contains(j)) {
                            if (j.getNextRun() <= now) {
                                due.add(j);
                                running.add(j);
                            } else {
                                next = Math.min(next, j.getNextRun());
                            }
                        }
                    }
                    if (due.isEmpty()) {
                        wait(next == Long.MAX_VALUE ? 0L : Math.max(1L, next - now));
                        continue;
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
            for (final CronJob j : due) {
                try {
                    pool.runTarget(new Runnable() {
                        public void run() {
                            try {
                                j.run();
                            } catch (Throwable t) {
                                JournalLogger.logError(9999, 28, "Scheduled task " + j.getName() + " failed: " + t);
                            } finally {
                                finished(j);
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    finished(j);
                    JournalLogger.logError(9999, 28, "Scheduled task " + j.getName() + " could not run: " + e);
                }
            }
        }
    }

    private synchronized void finished(CronJob j) {
        running.remove(j);
        if (j.isCancelled()) {
            jobs.remove(j);
        }
        notifyAll();
    }
}
