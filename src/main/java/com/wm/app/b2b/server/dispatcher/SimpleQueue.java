package com.wm.app.b2b.server.dispatcher;

import com.wm.app.store.ITSFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A volatile FIFO of messages kept in memory for a trigger (or the default inbound queue). A
 * message that could not be processed is put back at its head.
 */
public class SimpleQueue {

    private final ITSFactory _factory;
    private final String _name;
    private final int _type;
    private final LinkedList<Object> _queue = new LinkedList<Object>();
    private boolean _destroyed;

    public SimpleQueue(ITSFactory factory, String name, int type) {
        _factory = factory;
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public ITSFactory getFactory() {
        return _factory;
    }

    public int getType() {
        return _type;
    }

    public synchronized void put(Object msg) {
        check();
        _queue.addLast(msg);
        notifyAll();
    }

    /** Returns a message to the head of the queue. */
    public synchronized void putBack(Object msg) {
        check();
        _queue.addFirst(msg);
        notifyAll();
    }

    /** Takes up to max messages from the head of the queue; an empty array when there are none. */
    public synchronized Object[] get(int max) {
        check();
        List<Object> out = new ArrayList<Object>();
        while (out.size() < max && !_queue.isEmpty()) {
            out.add(_queue.removeFirst());
        }
        return out.toArray();
    }

    public synchronized int size() {
        return _queue.size();
    }

    public synchronized void destroy() {
        _queue.clear();
        _destroyed = true;
        notifyAll();
    }

    private void check() {
        if (_destroyed) {
            throw new IllegalStateException("queue " + _name + " is destroyed");
        }
    }
}
