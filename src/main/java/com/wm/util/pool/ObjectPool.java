package com.wm.util.pool;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * A pool of between min and max objects that createObject makes. allocate hands out an idle
 * object (making one while fewer than max exist), waiting for one to come back when asked to;
 * release takes it back. The pool can be suspended (allocate then waits or fails), resized, and
 * emptied.
 */
public abstract class ObjectPool {

  private final String name;
  private int min;
  private int max;
  private int stepSize = 1;
  private boolean suspended;
  /** How many objects the pool has made so far. */
  protected int create;
  private final ArrayList<PooledObject> idle = new ArrayList<PooledObject>();
  private final IdentityHashMap<PooledObject, Boolean> inUse =
      new IdentityHashMap<PooledObject, Boolean>();

  public ObjectPool(int min, int max, String name) {
    this(min, max, name, false);
  }

  /** delayInit: make the first min objects on the first allocate instead of now. */
  public ObjectPool(int min, int max, String name, boolean delayInit) {
    this.name = name;
    this.min = Math.max(0, min);
    this.max = Math.max(this.min, max);
    if (!delayInit) {
      initPool();
    }
  }

  /** Makes a new object for the pool. */
  public abstract PooledObject createObject();

  /** Fills the pool up to its minimum size. */
  public synchronized void initPool() {
    while (idle.size() + inUse.size() < min) {
      PooledObject o = make();
      if (o == null) {
        break;
      }
      idle.add(o);
    }
  }

  private PooledObject make() {
    PooledObject o = createObject();
    if (o != null) {
      create++;
      o.poolInit();
    }
    return o;
  }

  /** Waits at most waitMillis (not at all when 0 or less) for an object; null when none came. */
  public PooledObject allocate(long waitMillis) {
    return allocate(waitMillis > 0, waitMillis);
  }

  public synchronized PooledObject allocate(boolean waitIfNeeded, long approxWaitTimeMillis) {
    long end = System.currentTimeMillis() + Math.max(0L, approxWaitTimeMillis);
    while (true) {
      if (!suspended) {
        if (!idle.isEmpty()) {
          PooledObject o = idle.remove(idle.size() - 1);
          inUse.put(o, Boolean.TRUE);
          return o;
        }
        if (inUse.size() < max) {
          PooledObject o = make();
          if (o != null) {
            inUse.put(o, Boolean.TRUE);
          }
          return o;
        }
      }
      long left = end - System.currentTimeMillis();
      if (!waitIfNeeded || (approxWaitTimeMillis > 0 && left <= 0)) {
        return null;
      }
      try {
        wait(approxWaitTimeMillis > 0 ? left : 0);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return null;
      }
    }
  }

  /** Takes an object back; one beyond the maximum size is dropped. Wakes allocate and waitIdle. */
  public synchronized void release(PooledObject o) {
    if (inUse.remove(o) == null) {
      // handed out before releaseAll: the pool no longer keeps it
      if (!idle.contains(o)) {
        o.poolFree();
      }
      return;
    }
    if (idle.size() + inUse.size() < max) {
      idle.add(o);
    } else {
      o.poolFree();
    }
    notifyAll();
  }

  /** Drops every idle object and forgets the ones in use (they are freed when they come back). */
  public synchronized void releaseAll() {
    for (PooledObject o : idle) {
      o.poolFree();
    }
    idle.clear();
    inUse.clear();
    notifyAll();
  }

  /** Empties the pool and fills it up to its minimum again. */
  public synchronized void reset() {
    releaseAll();
    initPool();
  }

  /** How many objects allocate could hand out now. */
  public synchronized int allocatable() {
    return suspended ? 0 : idle.size() + (max - idle.size() - inUse.size());
  }

  /** Every object the pool holds, idle or handed out. */
  public synchronized PooledObject[] getObjects() {
    ArrayList<PooledObject> l = new ArrayList<PooledObject>(idle);
    l.addAll(inUse.keySet());
    return l.toArray(new PooledObject[l.size()]);
  }

  /** How many objects are handed out. */
  public synchronized int used() {
    return inUse.size();
  }

  public synchronized int getMinSize() {
    return min;
  }

  public synchronized int getMaxSize() {
    return max;
  }

  public synchronized void setBounds(int min, int max) {
    this.min = Math.max(0, min);
    this.max = Math.max(this.min, max);
    while (idle.size() + inUse.size() > this.max && !idle.isEmpty()) {
      idle.remove(idle.size() - 1).poolFree();
    }
    notifyAll();
  }

  public synchronized int getStepSize() {
    return stepSize;
  }

  public synchronized void setStepSize(int stepSize) {
    this.stepSize = Math.max(1, stepSize);
  }

  /** Raises the maximum size by one step. */
  public void stepUp() {
    stepUp(1);
  }

  public synchronized void stepUp(int units) {
    setBounds(min, max + units * stepSize);
  }

  /** Lowers the maximum size by one step (not below the minimum). */
  public void stepDown() {
    stepDown(1);
  }

  public synchronized void stepDown(int units) {
    setBounds(min, Math.max(min, max - units * stepSize));
  }

  /** While suspended, allocate hands nothing out. */
  public synchronized void suspend() {
    suspended = true;
  }

  public synchronized void resume() {
    suspended = false;
    notifyAll();
  }

  public synchronized boolean isSuspended() {
    return suspended;
  }

  public String getPoolName() {
    return name;
  }

  @Override
  public String toString() {
    return name + " [" + used() + " used, " + getMinSize() + ".." + getMaxSize() + "]";
  }
}
