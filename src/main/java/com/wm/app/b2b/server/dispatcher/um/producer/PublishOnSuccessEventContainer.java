package com.wm.app.b2b.server.dispatcher.um.producer;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that a service published "on success" to the messaging server, kept in its invoke
 * state until the service has succeeded.
 */
public class PublishOnSuccessEventContainer {

    private final List<Object> _events = new ArrayList<Object>();

    public synchronized void add(Object event) {
        _events.add(event);
    }

    public synchronized List<Object> getEvents() {
        return new ArrayList<Object>(_events);
    }

    public synchronized int size() {
        return _events.size();
    }

    public synchronized void clear() {
        _events.clear();
    }
}
