package com.wm.app.b2b.server.mon.event;

/**
 * Hands every event to the wrapped subscriber. Two wrappers of the same subscriber are equal, so a
 * new wrapper can be used to unsubscribe.
 */
public class MatchAllEvents implements IMatchEventSubscriber {

  final ISEventSubscriber gSubscriber;

  public MatchAllEvents(ISEventSubscriber subscriber) {
    gSubscriber = subscriber;
  }

  public boolean match(ISEvent evt) {
    return true;
  }

  public void processEvent(ISEvent evt) {
    if (gSubscriber != null)
      gSubscriber.processEvent(evt);
  }

  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && ((MatchAllEvents) o).gSubscriber == gSubscriber;
  }

  public int hashCode() {
    return System.identityHashCode(gSubscriber);
  }
}
