package com.wm.util.sync;

/** A counting semaphore: semWait takes one signal (waiting for it), semPost adds one. */
public class CountingSemaphore {

  private int count;

  public CountingSemaphore(int count) {
    this.count = count;
  }

  public synchronized void semPost() {
    count++;
    notifyAll();
  }

  public synchronized void semIncrBy(int n) {
    count += n;
    notifyAll();
  }

  /** Takes n signals away (the count may go below zero). */
  public synchronized void semDecrBy(int n) {
    count -= n;
  }

  public synchronized int getSignalCount() {
    return count;
  }

  public synchronized void semWait() throws InterruptedException {
    while (count <= 0) {
      wait();
    }
    count--;
  }

  /** Waits at most millis (0: no limit); true when a signal was taken. */
  public synchronized boolean semWait(long millis) throws InterruptedException {
    if (millis <= 0) {
      semWait();
      return true;
    }
    long end = System.currentTimeMillis() + millis;
    while (count <= 0) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        return false;
      }
      wait(left);
    }
    count--;
    return true;
  }
}
