package com.wm.util.lifecycle;

/** A request to cancel the service a thread runs. */
public class LifecycleCancelEvent extends LifecycleEvent {

  public LifecycleCancelEvent(String message) {
    super(CANCEL, message);
  }
}
