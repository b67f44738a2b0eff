package com.wm.app.b2b.server.ostore;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Objects;
import java.util.UUID;

/**
 * One cached result of a service: the input it was called with, the output it gave and the time
 * the result expires. An entry is kept in a cache store as Values (see getValues); an entry made
 * from those Values again has the same id.
 */
public class CacheEntry {

    static final String ID = "id";
    static final String INPUT = "input";
    static final String OUTPUT = "output";
    static final String TTL = "ttl";
    static final String EXPIRES = "expires";

    private final String id;
    private Values input;
    private Values output;
    private long ttl;
    private long expires;

    /**
     * @param ttl time to live in milliseconds
     * @throws NotPersistenceCapableException when the cache store keeps entries beyond memory and
     *         the input or output can't be serialized
     */
    public CacheEntry(Values input, Values output, long ttl) throws NotPersistenceCapableException {
        checkPersistable(input);
        checkPersistable(output);
        this.id = UUID.randomUUID().toString();
        this.input = input;
        this.output = output;
        this.ttl = ttl;
        this.expires = System.currentTimeMillis() + ttl;
    }

    /** Makes the entry again from the Values that getValues gave. */
    public CacheEntry(Values v) {
        this.id = v.getString(ID);
        this.input = (Values) v.get(INPUT);
        this.output = (Values) v.get(OUTPUT);
        this.ttl = v.getLong(TTL);
        this.expires = v.getLong(EXPIRES);
    }

    public String getId() {
        return id;
    }

    public Values getInput() {
        return input;
    }

    public Values getOutput() {
        return output;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }

    /** Whether the entry has been asked for often enough to be fetched again before it goes. */
    public boolean triggerPrefetch(int threshold, long invokes) {
        return threshold >= 0 && invokes >= threshold;
    }

    /** Puts a fresh output in the entry and starts its time to live again. */
    public void reset(Values output, long ttl) throws NotPersistenceCapableException {
        checkPersistable(output);
        this.output = output;
        this.ttl = ttl;
        this.expires = System.currentTimeMillis() + ttl;
    }

    public Values getValues() {
        Values v = new Values();
        v.put(ID, id);
        v.put(INPUT, input);
        v.put(OUTPUT, output);
        v.put(TTL, ttl);
        v.put(EXPIRES, expires);
        return v;
    }

    /** An entry equals another entry with the same id, and the input it was made for. */
    public boolean equals(Object o) {
        if (o instanceof CacheEntry)
            return id != null && id.equals(((CacheEntry) o).id);
        if (o instanceof IData)
            return sameData(input, o);
        return false;
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return id + " " + input;
    }

    private static void checkPersistable(Values v) throws NotPersistenceCapableException {
        CacheStore store = ServerCache.getCacheStore();
        if (v == null || store == null || !(store.isPersistent() || store.isDistributed()))
            return;
        try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream())) {
            out.writeObject(v);
        } catch (IOException e) {
            throw new NotPersistenceCapableException(e.toString());
        }
    }

    /** Compares two values, records and arrays by their contents, keys in order. */
    static boolean sameData(Object a, Object b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a instanceof IData && b instanceof IData) {
            IDataCursor ca = ((IData) a).getCursor();
            IDataCursor cb = ((IData) b).getCursor();
            try {
                while (true) {
                    boolean na = ca.next();
                    boolean nb = cb.next();
                    if (na != nb)
                        return false;
                    if (!na)
                        return true;
                    if (!Objects.equals(ca.getKey(), cb.getKey()) || !sameData(ca.getValue(), cb.getValue()))
                        return false;
                }
            } finally {
                ca.destroy();
                cb.destroy();
            }
        }
        if (a.getClass().isArray() && b.getClass().isArray()) {
            int n = Array.getLength(a);
            if (n != Array.getLength(b))
                return false;
            for (int i = 0; i < n; i++)
                if (!sameData(Array.get(a, i), Array.get(b, i)))
                    return false;
            return true;
        }
        return a.equals(b);
    }
}
