package com.wm.util.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/** The subscribers of one kind of event; sendEvent hands an event to each enabled one in turn. Kept in config/eventcfg.bin. */
public class EventQueue implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  private final ArrayList<EventSubscriber> subscribers = new ArrayList<EventSubscriber>();

  public EventQueue() {
  }

  public synchronized void subscribe(EventSubscriber s) {
    if (!subscribers.contains(s)) {
      subscribers.add(s);
    }
  }

  public synchronized void unsubscribe(int id) {
    subscribers.removeIf(s -> s.getID() == id);
  }

  public synchronized void enableSubscriber(int id, boolean enable) {
    for (EventSubscriber s : subscribers) {
      if (s.getID() == id) {
        s.setSubscriberEnabled(enable);
      }
    }
  }

  public synchronized Enumeration<EventSubscriber> getSubscribers() {
    return Collections.enumeration(new ArrayList<EventSubscriber>(subscribers));
  }

  public synchronized int getSubscriberCount() {
    return subscribers.size();
  }

  /** Hands the event to every enabled subscriber; one that fails does not stop the others. */
  public void sendEvent(Event event) {
    ArrayList<EventSubscriber> l;
    synchronized (this) {
      l = new ArrayList<EventSubscriber>(subscribers);
    }
    for (EventSubscriber s : l) {
      if (s.isSubscriberEnabled()) {
        try {
          s.processEvent(event);
        } catch (RuntimeException e) {
          Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
          if (h != null) {
            h.uncaughtException(Thread.currentThread(), e);
          }
        }
      }
    }
  }
}
