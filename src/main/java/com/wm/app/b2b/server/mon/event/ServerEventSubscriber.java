package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.ExceptionEvent;
import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.util.event.Event;
import com.wm.util.event.EventSubscriber;

/**
 * The one subscriber through which the monitoring interface listens to the server's events. It
 * turns each server event into a monitoring event and hands it to the subscribers of the matching
 * event codes; on the journal entry that says the server has started it also calls the server
 * initialization callback.
 */
public class ServerEventSubscriber extends EventSubscriber {

  private static final long serialVersionUID = 1L;

  private static ServerEventSubscriber gInstance;

  /** Code of the latest subscription, kept for reference. */
  int gRegisteredEvent = -1;

  /** Whether the subscription is to be kept over a restart; monitoring subscriptions are not. */
  boolean gPersist;

  public static synchronized ServerEventSubscriber getInstance() {
    if (gInstance == null)
      gInstance = new ServerEventSubscriber();
    return gInstance;
  }

  private ServerEventSubscriber() {
  }

  public void setRegisteredEvent(int eventType) {
    gRegisteredEvent = eventType;
  }

  public void enable(boolean enabled) {
    setSubscriberEnabled(enabled);
  }

  public void setPersist(boolean persist) {
    gPersist = persist;
  }

  public boolean isPersist() {
    return gPersist;
  }

  public int getRegisteredEvent() {
    return gRegisteredEvent;
  }

  public boolean processEvent(Event event) {
    ISMonEvtMgr mgr = ISMonEvtMgr.getInstance();
    if (mgr == null || event == null)
      return false;
    try {
      if (event instanceof JournalEvent) {
        ISJournalLogEvent jle = new ISJournalLogEvent((JournalEvent) event);
        if (jle.hasServerStarted())
          mgr.callServInitCallback();
        dispatch(mgr, ISMonEvtMgr.IS_SERVER_ERROR_EVENT, jle);
        dispatch(mgr, ISMonEvtMgr.IS_PORT_EVENT, jle);
        dispatch(mgr, ISMonEvtMgr.IS_PACKAGE_EVENT, jle);
        dispatch(mgr, ISMonEvtMgr.IS_CLUSTER_EVENT, jle);
      } else if (event instanceof ShutDownEvent) {
        dispatch(mgr, ISMonEvtMgr.IS_SHUTDOWN_EVENT, event, "Shutdown Event");
      } else if (event instanceof AlarmEvent) {
        dispatch(mgr, ISMonEvtMgr.IS_ALARM_EVENT, event, "Alarm Event");
        dispatch(mgr, ISMonEvtMgr.IS_ACCESS_DENIED_EVENT, event, "Access Denied Event");
      } else if (event instanceof ExceptionEvent) {
        dispatch(mgr, ISMonEvtMgr.IS_SERVICE_EXCEPTION_EVENT, event, "Service Exception Event");
      } else if (event instanceof ErrorEvent) {
        dispatch(mgr, ISMonEvtMgr.IS_SERVICE_ERROR_EVENT, event, "Service Error Event");
      } else {
        return false;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static void dispatch(ISMonEvtMgr mgr, int code, Event event, String type) {
    if (mgr.hasSubscribers(code))
      mgr.dispatch(code, new ISEvent(code, new MessageKey(type), event));
  }

  private static void dispatch(ISMonEvtMgr mgr, int code, ISEvent event) {
    if (mgr.hasSubscribers(code, event))
      mgr.dispatch(code, event);
  }
}
