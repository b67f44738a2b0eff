package com.wm.app.b2b.server.mon.event;

/**
 * Hands to the wrapped subscriber the events that name one object (a package, port or service).
 * Two wrappers of the same subscriber and name are equal, so a new wrapper can be used to
 * unsubscribe.
 */
public class MatchEventByName implements IMatchEventSubscriber {

  final ISEventSubscriber gSubscriber;
  final String gName;

  public MatchEventByName(ISEventSubscriber subscriber, String name) {
    gSubscriber = subscriber;
    gName = name;
  }

  public boolean match(ISEvent evt) {
    return evt != null && gName != null && gName.equals(evt.getName());
  }

  public void processEvent(ISEvent evt) {
    if (gSubscriber != null)
      gSubscriber.processEvent(evt);
  }

  public boolean equals(Object o) {
    if (!(o instanceof MatchEventByName))
      return false;
    MatchEventByName m = (MatchEventByName) o;
    return m.gSubscriber == gSubscriber && (gName == null ? m.gName == null : gName.equals(m.gName));
  }

  public int hashCode() {
    return System.identityHashCode(gSubscriber) * 31 + (gName == null ? 0 : gName.hashCode());
  }
}
