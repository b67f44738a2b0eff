package com.wm.app.b2b.server.dispatcher.des;

import com.wm.util.JournalLogger;
import com.zallador.events.Event;
import com.zallador.events.routing.SendingObserver;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Observer of the events that this server emits through the event routing: it counts the events
 * that were sent and those that failed, and logs the failures.
 */
public class EventObserver implements SendingObserver {

    private final AtomicLong _sent = new AtomicLong();
    private final AtomicLong _failed = new AtomicLong();

    public void sent(Event event) {
        _sent.incrementAndGet();
    }

    public void failed(Event event, Throwable cause) {
        _failed.incrementAndGet();
        JournalLogger.logError(998, 159, "Sending event " + event + " failed: " + cause);
    }

    public long getSentCount() {
        return _sent.get();
    }

    public long getFailedCount() {
        return _failed.get();
    }
}
