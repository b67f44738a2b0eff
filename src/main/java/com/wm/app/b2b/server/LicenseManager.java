/*
 * Tracks licensed seat usage in static atomic counters shared by all callers. addSeat checks the
 * total against KeyInfo.getLicenses() and, when a seat is free, raises the local count, the total,
 * the peak and the interval count; releaseSeat lowers the local count and the total. init only
 * logs a message and returns true, while terminate and run do nothing.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.util.JournalLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class LicenseManager implements Runnable {
  private static boolean running = false;
  private static Object myLock = new Object();
  private static AtomicInteger localUsed = new AtomicInteger();
  private static AtomicInteger totalUsed = new AtomicInteger();
  private static AtomicInteger totalUsedPeak = new AtomicInteger();
  private static AtomicInteger totalUsedInterval = new AtomicInteger();
  

  public static boolean init() {
    JournalLogger.logInfo(6, 25);
    if (running) {
      return true;
    }

    return true;
  }

  public static void terminate() {
    //NOP
  }

  public static int getUsed() {
    return totalUsed.get();
  }
  
  /**
   * Returns the peak number of licensed user sessions that were active
   * at one time while the server was running.
   * @return the peak
   */
  public static int getPeak() {
    return totalUsedPeak.get();
  }

  public static boolean addSeat() {
    int cur = totalUsed.get();
    int max = KeyInfo.getLicenses();
    // With 5 licenses and 5 seats in use, the check fails and no counter changes.
    if (cur >= max) {
      return false;
    }
    
    updateLocal(1);
    totalUsedInterval.incrementAndGet();
    return true;
  }

  public static void releaseSeat() {      
    updateLocal(-1);
  }

  private static void updateLocal(int num) {  
    int cnt = localUsed.addAndGet(num);
    // A release with no matching add drops the local count below zero; it is reset to 0 and the
    // total is left untouched.
    if (cnt < 0) {
        //the local count can't recover from going negative,
        //so reset it.
        localUsed.set(0);
    } else {
        updateCount(num);
    }
  }
  
  private static void updateCount(int num) {
      int cnt = totalUsed.addAndGet(num);
      
      if(totalUsedPeak.get() < cnt) {
          totalUsedPeak.set(cnt);
      }
      // A negative total is logged with the change that caused it, then reset to 0.
      if(cnt < 0) {
          JournalLogger.logError(1, 1,
                  Integer.valueOf(num));
          totalUsed.set(0);
      }
  }
  
  /**
   * Returns the live counter, which only resetTotalUsedInterval sets back to zero.
   */
  public static AtomicInteger getTotalUsedInterval() {
    return totalUsedInterval;
  }
  
  public static void resetTotalUsedInterval() {
    totalUsedInterval.set(0);
  }
  
  public void run() {
  }
}
