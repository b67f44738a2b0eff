package com.wm.util.synch;

/**
 * A latch: semPost signals it and wakes every waiter, and it stays signaled until semReset.
 * semWait returns at once while it is signaled.
 */
public class LatchedSemaphore {

  private boolean signaled;

  public LatchedSemaphore() {
    this(false);
  }

  public LatchedSemaphore(boolean signaled) {
    this.signaled = signaled;
  }

  public synchronized void semPost() {
    signaled = true;
    notifyAll();
  }

  public synchronized void semReset() {
    signaled = false;
  }

  public synchronized boolean isSignaled() {
    return signaled;
  }

  /** Waits until the latch is signaled. */
  public synchronized void semWait() throws InterruptedException {
    while (!signaled) {
      wait();
    }
  }

  /** Waits at most millis (0: no limit); true when the latch is signaled. */
  public synchronized boolean semWait(long millis) throws InterruptedException {
    if (millis <= 0) {
      semWait();
      return true;
    }
    long end = System.currentTimeMillis() + millis;
    while (!signaled) {
      long left = end - System.currentTimeMillis();
      if (left <= 0) {
        return false;
      }
      wait(left);
    }
    return true;
  }

  /** Waits until the latch is signaled and resets it, in one step. */
  public synchronized void semWaitReset() throws InterruptedException {
    semWait();
    signaled = false;
  }

  /** Waits at most millis (0: no limit) and resets the latch; true when it was signaled. */
  public synchronized boolean semWaitReset(long millis) throws InterruptedException {
    boolean ok = semWait(millis);
    if (ok) {
      signaled = false;
    }
    return ok;
  }

  @Override
  public String toString() {
    return signaled ? "signaled" : "reset";
  }
}
