package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.util.event.Event;

import java.io.Serializable;

/**
 * An event of the monitoring interface: its code (one of the IS_*_EVENT codes of ISMonEvtMgr),
 * its localized type and the server event it was made from.
 */
public class ISEvent implements Serializable {

  static final long serialVersionUID = 1l;

  protected MessageKey gEventType;

  protected int gEventCode;

  protected transient Event gServerEvent;

  protected ISEvent() {
  }

  public ISEvent(int eventCode, MessageKey eventType, Event serverEvent) {
    gEventCode = eventCode;
    gEventType = eventType;
    gServerEvent = serverEvent;
  }

  public int getEventCode() {
    return gEventCode;
  }

  public String getEventType() {
    return gEventType == null ? null : gEventType.getValue();
  }

  /** The server event that this event reports, if it was made from one. */
  public Event getServerEvent() {
    return gServerEvent;
  }

  /** The name of the object the event concerns; none for events about the server as a whole. */
  public String getName() {
    return null;
  }
}
