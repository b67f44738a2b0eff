package com.wm.app.b2b.server.mon.event;

/**
 * Callback for the moment the server has finished starting.
 */
public interface IServInit {

  void ISisInitialized();
}
