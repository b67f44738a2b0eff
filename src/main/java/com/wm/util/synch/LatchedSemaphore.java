package com.wm.util.synch;

/** A latch that stays signaled until reset; the same as com.wm.util.sync.LatchedSemaphore. */
public class LatchedSemaphore extends com.wm.util.sync.LatchedSemaphore {

  public LatchedSemaphore() {
    super();
  }

  public LatchedSemaphore(boolean signaled) {
    super(signaled);
  }
}
