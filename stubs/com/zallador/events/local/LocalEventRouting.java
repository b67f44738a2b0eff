/*
 * Stand-in for the event routing of the digital event services (a separate product that no
 * registry serves): an emitted event goes, in memory and in order, to one subscriber of each
 * shared durable subscription of its type (in turn among the subscribers of the same id).
 */
package com.zallador.events.local;

import com.zallador.events.Event;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.InterestList;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.DurableSubscriber;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.SubscriberStatus;
import com.zallador.events.type.EventType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalEventRouting implements EventRouting {

    /** The subscribers of each subscription id, by event type name. */
    private final Map<String, Map<String, List<AnyOrderAckListener>>> subscriptions =
            new LinkedHashMap<String, Map<String, List<AnyOrderAckListener>>>();
    private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LocalEventRouting");
        t.setDaemon(true);
        return t;
    });
    private int turn;

    public void emit(Event event) throws EventRoutingException {
        if (event == null) {
            throw new EventRoutingException("No event to emit");
        }
        List<AnyOrderAckListener> to = new ArrayList<AnyOrderAckListener>();
        synchronized (subscriptions) {
            Map<String, List<AnyOrderAckListener>> ids = subscriptions.get(event.getTypeDefinition().getFullyQualifiedName());
            if (ids != null) {
                for (List<AnyOrderAckListener> group : ids.values()) {
                    to.add(group.get(turn++ % group.size()));
                }
            }
        }
        for (AnyOrderAckListener l : to) {
            delivery.execute(() -> l.onEvent(event, () -> false, () -> { }));
        }
    }

    public boolean tryEmit(Event event) throws EventRoutingException {
        emit(event);
        return true;
    }

    public InterestList registerSendingObserver(Object observer, EventType[] types) {
        return added -> { };
    }

    public DurableSubscriber subscribeSharedDurable(AnyOrderAckListener listener, SharedDurableParams params)
            throws EventRoutingException {
        String type = params.getEventType().getFullyQualifiedName();
        synchronized (subscriptions) {
            subscriptions.computeIfAbsent(type, k -> new LinkedHashMap<String, List<AnyOrderAckListener>>())
                    .computeIfAbsent(params.getSubscriberId(), k -> new ArrayList<AnyOrderAckListener>()).add(listener);
        }
        if (params.getObserver() != null) {
            params.getObserver().notify(status(SubscriberStatus.Status.CONNECTED, params.getSubscriberId()));
        }
        return new DurableSubscriber() {
            public void close() {
                synchronized (subscriptions) {
                    List<AnyOrderAckListener> group = subscriptions.get(type).get(params.getSubscriberId());
                    group.remove(listener);
                    if (group.isEmpty()) {
                        subscriptions.get(type).remove(params.getSubscriberId());
                    }
                }
            }

            public void closeAndUnsubscribe() {
                close();
            }
        };
    }

    private static SubscriberStatus status(SubscriberStatus.Status s, String id) {
        return new SubscriberStatus() {
            public Status getStatus() { return s; }
            public Exception getException() { return null; }
            public String getServiceId() { return "local"; }
            public String getSubscriberId() { return id; }
        };
    }
}
