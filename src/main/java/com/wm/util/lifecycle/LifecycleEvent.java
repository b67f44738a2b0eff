/*
 * An immutable event holding a type code and a message. The constructor accepts any int, not only
 * the three codes. getLocalizedMessage returns the message unchanged, and toString gives
 * "LifecycleCancelEvent[1]: stop" for a cancel whose message is stop.
 */
package com.wm.util.lifecycle;

/** Something that happens to the service a thread runs: cancel (1), kill (2) or timeout (3). */
public class LifecycleEvent {

  public static final int CANCEL = 1;
  public static final int KILL = 2;
  public static final int TIMEOUT = 3;

  private final int eventType;
  private final String message;

  public LifecycleEvent(int eventType, String message) {
    this.eventType = eventType;
    this.message = message;
  }

  public int getEventType() {
    return eventType;
  }

  public String getMessage() {
    return message;
  }

  public String getLocalizedMessage() {
    return message;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + eventType + "]: " + message;
  }
}
