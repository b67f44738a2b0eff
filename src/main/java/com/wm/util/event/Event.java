package com.wm.util.event;

import java.util.EventObject;

/** Something that happened, sent through an EventQueue; its queue is chosen by its class name. */
public class Event extends EventObject {

  private static final long serialVersionUID = 1L;

  private final long time = System.currentTimeMillis();

  public Event(Object source) {
    super(source);
  }

  public String getClassName() {
    return getClass().getName();
  }

  /** When the event was made (ms since 1970). */
  public long getTime() {
    return time;
  }
}
