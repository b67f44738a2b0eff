package com.zallador.security.identity.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A thread-safe map whose entries expire a fixed time after they were put; expired entries are
 * dropped when the cache is next used (no background thread).
 */
public class SynchronizedPassiveExpiringCache {

    private final long timeToLiveMillis;
    private final Map<Object, Object[]> entries = new HashMap<>();

    public SynchronizedPassiveExpiringCache(long timeToLiveMillis) {
        this.timeToLiveMillis = timeToLiveMillis;
    }

    private void expire(long now) {
        for (Iterator<Object[]> it = entries.values().iterator(); it.hasNext();) {
            if ((Long) it.next()[1] <= now) {
                it.remove();
            }
        }
    }

    public synchronized Object put(Object key, Object value) {
        long now = System.currentTimeMillis();
        expire(now);
        Object[] old = entries.put(key, new Object[] { value, now + timeToLiveMillis });
        return old == null ? null : old[0];
    }

    public synchronized Object get(Object key) {
        expire(System.currentTimeMillis());
        Object[] e = entries.get(key);
        return e == null ? null : e[0];
    }

    public synchronized boolean containsKey(Object key) {
        return get(key) != null;
    }
}
