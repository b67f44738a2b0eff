package com.wm.app.b2b.util.tx;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.tx.TXDBJobStore;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.pool.ThreadPool;
import com.wm.util.tx.TXJob;
import com.wm.util.tx.TXJobException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * The manager of remote guaranteed-delivery jobs: at the server's start (unless watt.tx.disabled)
 * it loads the outbound job store and sweeps it every watt.tx.sweepTime seconds. A remote job that
 * is not DONE is invoked on its server through its client context by one of watt.tx.jobThreads
 * threads; its output becomes the job's data and the job is DONE. A failed call is tried again
 * after watt.tx.retryBackoffTime seconds, up to the job's retry limit; a job past its time to live
 * (watt.tx.defaultTTLMins when it has none) is removed.
 */
public class TXRmtJobMgr {

  /** Debug message of the transaction manager's facility. */
  private static final int DEBUG_MSG_CODE = 9999;
  private static final int EXCEPTION_CODE = 9998;
  private static final int TX_FACILITY = 63;
  private static final int QUIESCE_FACILITY = 145;
  private static final String DONE = "DONE";

  private static final TXRmtJobMgr instance = new TXRmtJobMgr();

  /** The threads that run remote jobs; none while no remote job manager runs in this server. */
  private ThreadPool jobMgrPool;
  private TXDBJobStore store;
  private CronJob sweeper;
  private long backoffMillis;
  private long defaultTtlMillis;
  /** The jobs handed to a thread and not yet back. */
  private final Set<String> running = Collections.synchronizedSet(new HashSet<String>());

  private TXRmtJobMgr() {
  }

  public static TXRmtJobMgr get() {
    return instance;
  }

  public com.wm.util.pool.ThreadPool getJobMgrPool() {
    return jobMgrPool;
  }

  /** Logs what happened to job tid at the debug level given (debug plus the trace level). */
  public static void debugLog(String msg, String tid, int level) {
    JournalLogger.logDebugPlus(level, DEBUG_MSG_CODE, TX_FACILITY, "TXRmtJobMgr [" + tid + "]: " + msg);
  }

  /**
   * Opens the outbound job store, loads its jobs and starts the sweeps, unless watt.tx.disabled or
   * the server is in quiesce mode (145.909); a store that cannot be opened is logged (145.906).
   */
  public synchronized void init() {
    if (store != null || Boolean.valueOf(Config.getProperty("false", "watt.tx.disabled")).booleanValue()) {
      return;
    }
    if (QuiesceModeManager.getInstance().isQuiesceMode()) {
      JournalLogger.logInfo(909, QUIESCE_FACILITY);
      return;
    }
    backoffMillis = Config.getIntProperty(60, "watt.tx.retryBackoffTime") * 1000L;
    defaultTtlMillis = Config.getIntProperty(30, "watt.tx.defaultTTLMins") * 60000L;
    TXDBJobStore s;
    try {
      s = new TXDBJobStore(TXDBJobStore.DIRECTION_OUT);
      s.loadJobs();
    } catch (TXJobException e) {
      JournalLogger.logError(906, QUIESCE_FACILITY, e.getMessage());
      return;
    }
    store = s;
    jobMgrPool = new ThreadPool(1, Math.max(1, Config.getIntProperty(5, "watt.tx.jobThreads")), "TXRmtJobMgr");
    sweeper = Scheduler.scheduleTask("Guaranteed Delivery Job Sweeper", this::sweep, 0,
        Math.max(1, Config.getIntProperty(60, "watt.tx.sweepTime")) * 1000L);
  }

  /** Stops the sweeps, waits for the jobs that run and lets go of the store. */
  public synchronized void shutdown() {
    if (store == null) {
      return;
    }
    Scheduler.cancelTask(sweeper);
    jobMgrPool.waitIdle();
    store.shutdown();
    store = null;
    jobMgrPool = null;
  }

  /** Removes the jobs past their time to live and hands those still to be delivered to the threads. */
  void sweep() {
    TXDBJobStore s = store;
    ThreadPool pool = jobMgrPool;
    if (s == null) {
      return;
    }
    try {
      if (!s.startSweep()) {
        return;
      }
      try {
        long now = System.currentTimeMillis();
        for (Enumeration e = s.jobKeys(); e.hasMoreElements(); ) {
          String tid = (String) e.nextElement();
          TXJob job = (TXJob) s.viewJob(tid);
          if (!(job instanceof TXRmtJob) || running.contains(tid)) {
            continue;
          }
          TXRmtJob rjob = (TXRmtJob) job;
          long ttl = rjob.getTtl() > 0 ? rjob.getTtl() : defaultTtlMillis;
          if (rjob.getTimeCreated() > 0 && rjob.getTimeCreated() + ttl < now) {
            debugLog("expired, removing", tid, 4);
            s.removeJob(tid);
          } else if (!DONE.equals(rjob.getStatus())
              && (rjob.getRetryLimit() <= 0 || rjob.getRetries() < rjob.getRetryLimit())
              && (rjob.getRetries() == 0 || rjob.getTimeUpdated() + backoffMillis <= now)) {
            running.add(tid);
            pool.runTarget(() -> run(tid));
          }
        }
      } finally {
        s.endSweep();
      }
    } catch (Exception e) {
      JournalLogger.logError(EXCEPTION_CODE, TX_FACILITY, e);
    }
  }

  /** Invokes job tid's service on its server; the output is kept as the job's data. */
  private void run(String tid) {
    TXDBJobStore s = store;
    try {
      TXRmtJob job = (TXRmtJob) s.getJob(tid);
      if (job == null || DONE.equals(job.getStatus())) {
        s.releaseJob(tid);
        return;
      }
      IData input = s.getJobData(job);
      job.setStatus("PENDING");
      job.setValue("retries", Integer.valueOf(job.getRetries() + 1));
      job.setValue("timeUpdated", Long.valueOf(System.currentTimeMillis()));
      s.updateJob(job);
      NSName svc = job.getIfc() == null ? NSName.create(job.getSvc()) : NSName.create(job.getIfc(), job.getSvc());
      debugLog("invoking " + svc, tid, 7);
      job.setValue("data", job.getContext().invoke(svc, input));
      job.setStatus(DONE);
      job.setValue("timeUpdated", Long.valueOf(System.currentTimeMillis()));
      s.updateJob(job);
      synchronized (job) {
        s.doNotify(job);
      }
      debugLog("done", tid, 7);
    } catch (Exception e) {
      debugLog("failed: " + e, tid, 4);
      JournalLogger.logError(EXCEPTION_CODE, TX_FACILITY, e);
    } finally {
      running.remove(tid);
    }
  }
}
