package com.wm.util.pool;

/** A pool of PooledThread workers. */
public class ThreadPool extends ObjectPool {

  private int priority = Thread.NORM_PRIORITY;

  public ThreadPool(int min, int max, String name) {
    super(min, max, name, true);
  }

  public PooledObject createObject() {
    PooledThread t = new PooledThread(this, getPoolName());
    t.setPriority(priority);
    return t;
  }

  /** A worker, waiting as long as it takes for one to be free. */
  public PooledThread getThread() {
    return (PooledThread) allocate(true, 0);
  }

  /** A worker, waiting at most waitMillis; null when none was free. */
  public PooledThread getThread(long waitMillis) {
    return (PooledThread) allocate(waitMillis);
  }

  /** Takes a worker and runs target on it. */
  public void runTarget(Runnable target) {
    getThread().runTarget(target);
  }

  /** Waits until no worker is handed out. */
  public synchronized void waitIdle() {
    while (used() > 0) {
      try {
        wait(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** The threads of the pool's workers that have started one. */
  public Thread[] getPooledThreads() {
    java.util.ArrayList<Thread> l = new java.util.ArrayList<Thread>();
    for (PooledObject o : getObjects()) {
      Thread t = ((PooledThread) o).getThread();
      if (t != null) {
        l.add(t);
      }
    }
    return l.toArray(new Thread[l.size()]);
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  /** The name and the sizes of the pool. */
  public String getIdentity() {
    return toString();
  }
}
