package com.wm.util.pool;

import com.wm.app.b2b.server.ServerThread;

/**
 * A pooled worker: runTarget hands a Runnable to its server thread, which runs it and then
 * returns this worker to its pool. The thread is made on the first target and waits between
 * targets; poolFree ends it.
 */
public class PooledThread extends PooledObject implements Runnable {

  private final String name;
  private Thread thread;
  private Runnable target;
  private boolean stopped;
  private int priority = Thread.NORM_PRIORITY;

  public PooledThread(ThreadPool pool, String name) {
    super(pool);
    this.name = name;
  }

  public synchronized Thread getThread() {
    return thread;
  }

  public synchronized void setPriority(int priority) {
    this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
    if (thread != null) {
      thread.setPriority(this.priority);
    }
  }

  /** Runs target on this worker's thread; the worker goes back to its pool afterwards. */
  public synchronized void runTarget(Runnable target) {
    if (thread == null || !thread.isAlive()) {
      thread = newServerThread();
      thread.setName(name + " " + thread.getName());
      thread.setDaemon(true);
      thread.setPriority(priority);
      this.target = target;
      thread.start();
    } else {
      this.target = target;
      notifyAll();
    }
  }

  /**
   * The worker's server thread. Its invoke state becomes the current state of the thread that
   * builds it (InvokeState's constructor), so for a caller that is no server thread (whose state
   * is that thread's own) a thread of its own builds it and the caller keeps its user and session.
   */
  private ServerThread newServerThread() {
    if (Thread.currentThread() instanceof ServerThread) {
      return new ServerThread(this);
    }
    final ServerThread[] made = new ServerThread[1];
    Thread maker = new Thread(() -> made[0] = new ServerThread(this));
    maker.start();
    boolean interrupted = false;
    while (maker.isAlive()) {
      try {
        maker.join();
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    return made[0];
  }

  public synchronized void interrupt() {
    if (thread != null) {
      thread.interrupt();
    }
  }

  /** The loop of the worker's thread. */
  public void run() {
    while (true) {
      Runnable r;
      synchronized (this) {
        while (target == null && !stopped) {
          try {
            wait();
          } catch (InterruptedException e) {
            // woken to check stopped or a target again
          }
        }
        if (stopped) {
          return;
        }
        r = target;
      }
      try {
        r.run();
      } catch (Throwable t) {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        if (h != null) {
          h.uncaughtException(Thread.currentThread(), t);
        }
      } finally {
        synchronized (this) {
          target = null;
        }
        Thread.interrupted();
        Thread t = Thread.currentThread();
        if (t instanceof ServerThread) {
          ((ServerThread) t).cleanup();
        }
        poolReturn();
      }
    }
  }

  /** Ends the worker's thread once it is idle. */
  @Override
  public synchronized void poolFree() {
    stopped = true;
    notifyAll();
  }
}
