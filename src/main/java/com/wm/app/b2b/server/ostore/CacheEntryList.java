package com.wm.app.b2b.server.ostore;

import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The cache entries of one service for one input id, kept in the cache store under a key made of
 * the service name and the id. Between access and release the caller holds the list's lock; access
 * reads the entries from the store and release writes them back when they were changed. In the
 * store the list is Values with the entries in order, under the keys "0", "1" and so on.
 */
public class CacheEntryList {

    private final String key;
    private final List<CacheEntry> entries = new ArrayList<CacheEntry>();
    private final ReentrantLock lock = new ReentrantLock();
    private boolean dirty;

    /** A new list; it is stored on its first release. */
    public CacheEntryList(String key) {
        this(key, true);
    }

    /**
     * @param create when false the list only stands for what the store holds under the key; when
     *        true an empty list is stored on the first release even without entries
     */
    public CacheEntryList(String key, boolean create) {
        this.key = key;
        this.dirty = create;
    }

    /** A list restored from the Values that the store held under the key. */
    public CacheEntryList(String key, Values v) {
        this.key = key;
        readFrom(v);
    }

    /** Makes a cache entry from the Values that the store held for it. */
    public static CacheEntry createCacheEntry(Values values) {
        return new CacheEntry(values);
    }

    /** Takes the list's lock and reads the entries that the store holds now. */
    public void access() {
        lock.lock();
        CacheStore store = ServerCache.getCacheStore();
        Values v = store == null ? null : store.load(key);
        if (v != null)
            readFrom(v);
    }

    /** Writes changed entries back to the store and lets go of the lock, if this thread holds it. */
    public void release() {
        try {
            if (dirty) {
                CacheStore store = ServerCache.getCacheStore();
                if (store != null)
                    store.store(key, toValues());
                dirty = false;
            }
        } finally {
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    /** Marks the list as changed, so that release writes it to the store. */
    public void dirty() {
        dirty = true;
    }

    /** Removes the list from the store. */
    public void delete() {
        CacheStore store = ServerCache.getCacheStore();
        if (store != null)
            store.delete(key);
        entries.clear();
        dirty = false;
    }

    public int size() {
        return entries.size();
    }

    public CacheEntry getAt(int i) {
        return entries.get(i);
    }

    public void setAt(CacheEntry entry, int i) {
        entries.set(i, entry);
        dirty = true;
    }

    public void add(CacheEntry entry) {
        entries.add(entry);
        dirty = true;
    }

    /** Removes the entry with the same id. */
    public void removeCacheEntry(CacheEntry entry) {
        if (entries.remove(entry))
            dirty = true;
    }

    public String getKey() {
        return key;
    }

    private void readFrom(Values v) {
        entries.clear();
        for (int i = 0; ; i++) {
            Object o = v.get(Integer.toString(i));
            if (!(o instanceof Values))
                break;
            entries.add(new CacheEntry((Values) o));
        }
    }

    private Values toValues() {
        Values v = new Values();
        for (int i = 0; i < entries.size(); i++)
            v.put(Integer.toString(i), entries.get(i).getValues());
        return v;
    }

    public String toString() {
        return key + entries;
    }
}
