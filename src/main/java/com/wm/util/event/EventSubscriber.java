package com.wm.util.event;

/** Receives the events of the queues it subscribes to; the manager gives it its id. */
public abstract class EventSubscriber implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  private int id = -1;
  private boolean subscriberEnabled = true;

  public void setID(int id) {
    this.id = id;
  }

  public int getID() {
    return id;
  }

  /** Whether the queue hands events to this subscriber. */
  public boolean isSubscriberEnabled() {
    return subscriberEnabled;
  }

  public void setSubscriberEnabled(boolean enabled) {
    this.subscriberEnabled = enabled;
  }

  /** Handles one event; false when it was not handled. */
  public abstract boolean processEvent(Event event);
}
