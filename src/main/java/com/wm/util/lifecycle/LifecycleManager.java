package com.wm.util.lifecycle;

import com.wm.util.Config;

import java.util.Collections;
import java.util.List;

/**
 * Reaches the lifecycle handler of the current thread. Threads that are no LifecycleHandler get
 * one that is never cancelled or killed and keeps no listeners.
 */
public class LifecycleManager {

  /** Setting that turns cancelling and killing of service threads on. */
  public static final String SUPPORTED_PROPERTY = "watt.server.threadKill.enabled";
  /** Setting that makes a cancel or kill also interrupt the thread. */
  public static final String INTERRUPT_PROPERTY = "watt.server.threadKill.interruptThread.enabled";

  private static final LifecycleHandler NONE = new LifecycleHandler() {
    public void processEvent(LifecycleEvent e) {
    }

    public void addListener(LifecycleListener listener) {
    }

    public boolean removeListener(LifecycleListener listener) {
      return false;
    }

    public List<LifecycleListener> getListeners() {
      return Collections.emptyList();
    }

    public boolean canCancel() {
      return false;
    }

    public boolean canKill() {
      return false;
    }

    public boolean isCancelled() {
      return false;
    }

    public boolean isKilled() {
      return false;
    }

    public String getServiceName() {
      return null;
    }
  };

  protected LifecycleManager() {
  }

  public static LifecycleHandler getLifecycleHandler() {
    Thread t = Thread.currentThread();
    return t instanceof LifecycleHandler ? (LifecycleHandler) t : NONE;
  }

  public static void registerLifecycleListener(LifecycleListener listener) {
    getLifecycleHandler().addListener(listener);
  }

  public static void unregisterLifecycleListener(LifecycleListener listener) {
    getLifecycleHandler().removeListener(listener);
  }

  public static boolean isLifecycleSupported() {
    return Config.getBooleanProperty(true, SUPPORTED_PROPERTY);
  }

  public static boolean isInterruptThreadEnabled() {
    return Config.getBooleanProperty(false, INTERRUPT_PROPERTY);
  }
}
