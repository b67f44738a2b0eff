// Stand-in for the event routing service of the Digital Event Services library, which no package registry serves.
package com.zallador.events.impl;

import com.zallador.events.Event;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.InterestList;
import com.zallador.events.routing.SendingObserver;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.DurableSubscriber;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.SubscriberObserver;
import com.zallador.events.routing.subscriber.SubscriberStatus;
import com.zallador.events.type.EventType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Routes the events emitted in this process to the shared durable subscriptions of their event
 * type, in memory. A subscription keeps its events while no subscriber is attached; its
 * subscribers take turns, each event waits for its acknowledgement, and at most the window's
 * count of events is unacknowledged at once. The events that a closed subscriber left
 * unacknowledged are delivered again.
 */
public class MemoryEventRouting implements EventRouting {

    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final List<Interest> observers = new CopyOnWriteArrayList<>();

    public void emit(Event event) throws EventRoutingException {
        route(event);
    }

    /** The routes are queues in memory, so they always take the event now. */
    public boolean tryEmit(Event event) throws EventRoutingException {
        route(event);
        return true;
    }

    private void route(Event event) throws EventRoutingException {
        if (event == null || event.getTypeDefinition() == null) {
            throw new EventRoutingException("An event with an event type is required");
        }
        String type = event.getTypeDefinition().getFullyQualifiedName();
        for (Subscription s : subscriptions.values()) {
            if (s.type.equals(type)) {
                s.offer(event, false);
            }
        }
        for (Interest i : observers) {
            if (i.types.contains(type)) {
                i.observer.sent(event);
            }
        }
    }

    public InterestList registerSendingObserver(SendingObserver observer, EventType[] types) throws EventRoutingException {
        if (observer == null) {
            throw new EventRoutingException("An observer is required");
        }
        Interest interest = new Interest(observer);
        interest.addEventTypes(types);
        observers.add(interest);
        return interest;
    }

    public DurableSubscriber subscribeSharedDurable(AnyOrderAckListener listener, SharedDurableParams params)
            throws EventRoutingException {
        if (listener == null) {
            throw new EventRoutingException("A listener is required");
        }
        String type = params.getEventType().getFullyQualifiedName();
        Subscription s = subscriptions.computeIfAbsent(params.getSubscriberId(),
                id -> new Subscription(id, type, params.getClientWindowSize()));
        if (!s.type.equals(type)) {
            throw new EventRoutingException("Subscriber id " + params.getSubscriberId() + " is subscribed to event type " + s.type
                    + ", not " + type);
        }
        return s.attach(listener, params.getObserver());
    }

    /** Ends every subscription and its delivery thread. */
    public void close() {
        for (Subscription s : new ArrayList<>(subscriptions.values())) {
            s.end();
        }
        observers.clear();
    }

    static class Interest implements InterestList {
        final SendingObserver observer;
        final Set<String> types = ConcurrentHashMap.newKeySet();

        Interest(SendingObserver observer) {
            this.observer = observer;
        }

        public void addEventTypes(EventType[] types) {
            for (EventType t : types) {
                this.types.add(t.getFullyQualifiedName());
            }
        }
    }

    static class Delivery {
        final Event event;
        final boolean redelivered;

        Delivery(Event event, boolean redelivered) {
            this.event = event;
            this.redelivered = redelivered;
        }
    }

    /** A subscriber attached to a subscription. */
    class Member implements DurableSubscriber {
        final Subscription subscription;
        final AnyOrderAckListener listener;
        final SubscriberObserver observer;

        Member(Subscription subscription, AnyOrderAckListener listener, SubscriberObserver observer) {
            this.subscription = subscription;
            this.listener = listener;
            this.observer = observer;
        }

        public void close() throws EventRoutingException {
            if (!subscription.detach(this)) {
                throw new EventRoutingException("The subscriber of " + subscription.id + " is closed");
            }
        }

        public void closeAndUnsubscribe() throws EventRoutingException {
            if (!subscription.end()) {
                throw new EventRoutingException("Subscription " + subscription.id + " does not exist");
            }
        }

        void tell(SubscriberStatus.Status status, Exception e) {
            if (observer != null) {
                observer.notify(new Status(status, e, subscription.id));
            }
        }
    }

    class Subscription implements Runnable {
        final String id;
        final String type;
        private final int window;
        private final Deque<Delivery> pending = new ArrayDeque<>();
        private final Map<Delivery, Member> unacked = new IdentityHashMap<>();
        private final List<Member> members = new ArrayList<>();
        private int next;
        private boolean ended;
        private Thread thread;

        Subscription(String id, String type, int window) {
            this.id = id;
            this.type = type;
            this.window = (window > 0) ? window : Integer.MAX_VALUE;
        }

        synchronized void offer(Event event, boolean redelivered) {
            pending.add(new Delivery(event, redelivered));
            notifyAll();
        }

        synchronized Member attach(AnyOrderAckListener listener, SubscriberObserver observer) throws EventRoutingException {
            if (ended) {
                throw new EventRoutingException("Subscription " + id + " has ended");
            }
            Member m = new Member(this, listener, observer);
            members.add(m);
            if (thread == null) {
                thread = new Thread(this, "event routing " + id);
                thread.setDaemon(true);
                thread.start();
            }
            notifyAll();
            m.tell(SubscriberStatus.Status.CONNECTED, null);
            return m;
        }

        /** The member's unacknowledged events go back to the front, marked as redelivered. */
        synchronized boolean detach(Member m) {
            if (!members.remove(m)) {
                return false;
            }
            List<Delivery> back = new ArrayList<>();
            unacked.entrySet().removeIf(e -> e.getValue() == m && back.add(e.getKey()));
            for (int i = back.size() - 1; i >= 0; i--) {
                pending.addFirst(new Delivery(back.get(i).event, true));
            }
            notifyAll();
            return true;
        }

        boolean end() {
            if (!subscriptions.remove(id, this)) {
                return false;
            }
            List<Member> left;
            synchronized (this) {
                ended = true;
                left = new ArrayList<>(members);
                members.clear();
                pending.clear();
                unacked.clear();
                notifyAll();
            }
            for (Member m : left) {
                m.tell(SubscriberStatus.Status.DISCONNECTED, null);
            }
            return true;
        }

        synchronized void ack(Delivery d) {
            if (unacked.remove(d) != null) {
                notifyAll();
            }
        }

        public void run() {
            while (true) {
                Delivery d;
                Member m;
                synchronized (this) {
                    while (!ended && (members.isEmpty() || pending.isEmpty() || unacked.size() >= window)) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (ended) {
                        return;
                    }
                    d = pending.poll();
                    m = members.get(next++ % members.size());
                    unacked.put(d, m);
                }
                try {
                    m.listener.onEvent(d.event, () -> d.redelivered, () -> ack(d));
                } catch (RuntimeException e) {
                    m.tell(SubscriberStatus.Status.CONNECTED, e);
                }
            }
        }
    }

    static class Status implements SubscriberStatus {
        private final SubscriberStatus.Status status;
        private final Exception exception;
        private final String subscriberId;

        Status(SubscriberStatus.Status status, Exception exception, String subscriberId) {
            this.status = status;
            this.exception = exception;
            this.subscriberId = subscriberId;
        }

        public SubscriberStatus.Status getStatus() {
            return status;
        }

        public Exception getException() {
            return exception;
        }

        public String getServiceId() {
            return "event routing";
        }

        public String getSubscriberId() {
            return subscriberId;
        }
    }
}
