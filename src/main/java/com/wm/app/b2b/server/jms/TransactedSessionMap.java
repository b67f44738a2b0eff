package com.wm.app.b2b.server.jms;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The transacted sessions that a service uses, by connection alias name, so that several sends
 * through one alias share one transaction.
 */
public class TransactedSessionMap {

    private final Map<String, TransactedSession> _sessions = new LinkedHashMap<String, TransactedSession>();

    public synchronized void put(String key, TransactedSession session) {
        _sessions.put(key, session);
    }

    public synchronized TransactedSession get(String key) {
        return _sessions.get(key);
    }

    public synchronized TransactedSession remove(String key) {
        return _sessions.remove(key);
    }

    public synchronized boolean isEmpty() {
        return _sessions.isEmpty();
    }

    public synchronized void clear() {
        _sessions.clear();
    }

    /** Iterates over a snapshot of the entries. */
    public synchronized Iterator<Map.Entry<String, TransactedSession>> iterator() {
        return new LinkedHashMap<String, TransactedSession>(_sessions).entrySet().iterator();
    }
}
