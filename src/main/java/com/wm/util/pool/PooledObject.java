package com.wm.util.pool;

/**
 * An object kept by an ObjectPool. poolInit runs when the pool makes it, poolFree when the pool
 * drops it, and poolReturn gives it back to the pool for the next caller.
 */
public abstract class PooledObject {

  private ObjectPool pool;

  protected PooledObject(ObjectPool pool) {
    this.pool = pool;
  }

  public ObjectPool getPool() {
    return pool;
  }

  /** Prepares the object after the pool made it. */
  public void poolInit() {
  }

  /** Releases what the object holds when the pool drops it. */
  public void poolFree() {
  }

  /** Gives the object back to its pool. */
  public void poolReturn() {
    ObjectPool p = pool;
    if (p != null) {
      p.release(this);
    }
  }
}
