package com.wm.app.b2b.server.mon.event;

/**
 * A subscriber that first says whether an event concerns it; only matching events are handed to
 * processEvent.
 */
public interface IMatchEventSubscriber extends ISEventSubscriber {

  boolean match(ISEvent evt);
}
