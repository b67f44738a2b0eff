package com.wm.util.lifecycle;

/** Told of the lifecycle events of the thread it is registered with (to release resources). */
public interface LifecycleListener {

  void update(LifecycleEvent e);
}
