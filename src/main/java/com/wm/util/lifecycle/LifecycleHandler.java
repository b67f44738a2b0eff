package com.wm.util.lifecycle;

import java.util.List;

/** A thread whose running service can be cancelled, killed or timed out. */
public interface LifecycleHandler {

  void processEvent(LifecycleEvent e);

  void addListener(LifecycleListener listener);

  boolean removeListener(LifecycleListener listener);

  List<LifecycleListener> getListeners();

  boolean canCancel();

  boolean canKill();

  boolean isCancelled();

  boolean isKilled();

  String getServiceName();
}
