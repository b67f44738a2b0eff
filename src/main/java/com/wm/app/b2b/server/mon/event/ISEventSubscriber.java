package com.wm.app.b2b.server.mon.event;

/**
 * Receives the monitoring events that it subscribed to.
 */
public interface ISEventSubscriber {

  void processEvent(ISEvent evt);
}
