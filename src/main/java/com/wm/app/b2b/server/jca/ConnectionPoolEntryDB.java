package com.wm.app.b2b.server.jca;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

/**
 * The entries of one connection pool: every managed connection that the pool created, with the
 * subject and request info it was created for, whether it is handed out (busy) and when it was
 * last returned. The pools synchronize on this object around compound steps.
 */
public class ConnectionPoolEntryDB {

    private final String _poolName;
    private final Map<ManagedConnection, Entry> _entries = new LinkedHashMap<ManagedConnection, Entry>();

    private static class Entry {
        final Subject subject;
        final ConnectionRequestInfo cri;
        boolean busy;
        long lastUsed = System.currentTimeMillis();

        Entry(Subject subject, ConnectionRequestInfo cri) {
            this.subject = subject;
            this.cri = cri;
        }
    }

    public ConnectionPoolEntryDB(String poolName) {
        _poolName = poolName;
    }

    /** Adds a newly created connection as available; the pool marks it busy when it hands it out. */
    public synchronized void addPoolEntry(Subject subject, ConnectionRequestInfo cri, ManagedConnection mc) {
        _entries.put(mc, new Entry(subject, cri));
    }

    /** Removes an available connection; a busy one stays, since its user still holds it. */
    public synchronized void removePoolEntry(ManagedConnection mc) throws ResourceException {
        Entry e = _entries.get(mc);
        if (e == null) {
            return;
        }
        if (e.busy) {
            throw new ResourceException("Connection " + WmConnectionLogger.getConnectionName(mc)
                    + " of pool " + _poolName + " is busy and cannot be removed");
        }
        _entries.remove(mc);
    }

    /** Removes the connection whether it is busy or not. */
    public synchronized void removePoolEntryForced(ManagedConnection mc) {
        _entries.remove(mc);
    }

    public synchronized void markBusy(ManagedConnection mc) throws ResourceException {
        entry(mc).busy = true;
    }

    public synchronized void markAvailable(ManagedConnection mc) throws ResourceException {
        Entry e = entry(mc);
        e.busy = false;
        e.lastUsed = System.currentTimeMillis();
    }

    private Entry entry(ManagedConnection mc) throws ResourceException {
        Entry e = _entries.get(mc);
        if (e == null) {
            throw new ResourceException("Connection " + WmConnectionLogger.getConnectionName(mc)
                    + " is not in pool " + _poolName);
        }
        return e;
    }

    public synchronized boolean contains(ManagedConnection mc) {
        return mc != null && _entries.containsKey(mc);
    }

    public synchronized int getEntryCount() {
        return _entries.size();
    }

    public synchronized int getAvailableCount() {
        int n = 0;
        for (Entry e : _entries.values()) {
            if (!e.busy) {
                n++;
            }
        }
        return n;
    }

    public synchronized List<ManagedConnection> getAllConnections() {
        return new ArrayList<ManagedConnection>(_entries.keySet());
    }

    /**
     * The available connections created for the same subject and request info (an imprecise
     * choice: the adapter's matchManagedConnections decides which one fits).
     */
    public synchronized List<ManagedConnection> getAvailableConnections(Subject subject, ConnectionRequestInfo cri) {
        List<ManagedConnection> list = new ArrayList<ManagedConnection>();
        for (Map.Entry<ManagedConnection, Entry> me : _entries.entrySet()) {
            Entry e = me.getValue();
            if (!e.busy && same(e.subject, subject) && same(e.cri, cri)) {
                list.add(me.getKey());
            }
        }
        return list;
    }

    /**
     * At most count available connections (all of them when count is 0 or less) that were last
     * used before cutoffTime (any time when cutoffTime is 0 or less), least recently used first.
     */
    public synchronized List<ManagedConnection> getAvailableConnections(int count, long cutoffTime) {
        List<Map.Entry<ManagedConnection, Entry>> idle = new ArrayList<Map.Entry<ManagedConnection, Entry>>();
        for (Map.Entry<ManagedConnection, Entry> me : _entries.entrySet()) {
            Entry e = me.getValue();
            if (!e.busy && (cutoffTime <= 0 || e.lastUsed < cutoffTime)) {
                idle.add(me);
            }
        }
        idle.sort((a, b) -> Long.compare(a.getValue().lastUsed, b.getValue().lastUsed));
        List<ManagedConnection> list = new ArrayList<ManagedConnection>();
        for (Map.Entry<ManagedConnection, Entry> me : idle) {
            if (count > 0 && list.size() >= count) {
                break;
            }
            list.add(me.getKey());
        }
        return list;
    }

    public synchronized void reset() {
        _entries.clear();
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
