package com.wm.util;

/**
 * A task for the server's scheduler: a name, the Runnable it runs, the time of its first run (ms
 * since 1970; 0 or a past time: at once) and the interval between runs (0 for a single run). The
 * scheduler asks getNextRun and calls run; a cancelled job is dropped.
 */
public class CronJob implements Runnable {

  private final String name;
  private final Runnable target;
  private volatile long interval;
  private volatile long nextRun;
  private volatile boolean cancelled;
  private volatile boolean suspended;
  private final Object cron;
  private final boolean daemon;

  public CronJob(String name, Runnable target, long when, long interval) {
    this(name, target, when, interval, null, false);
  }

  /**
   * cron: the scheduler clock the job belongs to (null for the server's); daemon: whether the job
   * may be left unfinished when the server stops.
   */
  public CronJob(String name, Runnable target, long when, long interval, Object cron,
      boolean daemon) {
    this.name = name;
    this.target = target;
    this.interval = interval;
    this.nextRun = Math.max(System.currentTimeMillis(), when);
    this.cron = cron;
    this.daemon = daemon;
  }

  public String getName() {
    return name;
  }

  public Runnable getTarget() {
    return target;
  }

  public Object getCron() {
    return cron;
  }

  public boolean isDaemon() {
    return daemon;
  }

  public long getInterval() {
    return interval;
  }

  public void setInterval(long interval) {
    this.interval = interval;
  }

  /** The time (ms since 1970) of the next run. */
  public long getNextRun() {
    return nextRun;
  }

  public boolean isRepeating() {
    return interval > 0;
  }

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  /** While suspended the job's runs are skipped (its schedule goes on). */
  public void suspend() {
    suspended = true;
  }

  public void unsuspend() {
    suspended = false;
  }

  public boolean isSuspended() {
    return suspended;
  }

  /** Runs the target once and sets the next run one interval later (or cancels a single run). */
  public void run() {
    if (cancelled) {
      return;
    }
    try {
      if (!suspended) {
        target.run();
      }
    } finally {
      if (interval > 0) {
        nextRun = System.currentTimeMillis() + interval;
      } else {
        cancelled = true;
      }
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
