package com.wm.app.b2b.util.tx;

import com.wm.util.JournalLogger;

/** The manager of remote guaranteed-delivery jobs; here its debug trace of what happens to a job. */
public class TXRmtJobMgr {

  /** Debug message of the transaction manager's facility. */
  private static final int DEBUG_MSG_CODE = 9999;
  private static final int TX_FACILITY = 63;

  private static final TXRmtJobMgr instance = new TXRmtJobMgr();

  /** The threads that run remote jobs; none while no remote job manager runs in this server. */
  private com.wm.util.pool.ThreadPool jobMgrPool;

  private TXRmtJobMgr() {
  }

  public static TXRmtJobMgr get() {
    return instance;
  }

  public com.wm.util.pool.ThreadPool getJobMgrPool() {
    return jobMgrPool;
  }

  /** Logs what happened to job tid at the debug level given. */
  public static void debugLog(String msg, String tid, int level) {
    JournalLogger.log(DEBUG_MSG_CODE, TX_FACILITY, level, "TXRmtJobMgr [" + tid + "]: " + msg);
  }
}
