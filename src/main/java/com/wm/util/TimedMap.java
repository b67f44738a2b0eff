package com.wm.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map whose entries expire a fixed time after they were put. Expired entries are dropped
 * whenever the map is used, so the scheduler clock it is given needs to run no sweeper for it.
 */
public class TimedMap<K, V> {

  private final long ttl;
  private final Object cron;
  private final LinkedHashMap<K, Object[]> map = new LinkedHashMap<K, Object[]>();

  /** ttl: the lifetime of an entry in milliseconds. */
  public TimedMap(Object cron, long ttl) {
    this.cron = cron;
    this.ttl = ttl;
  }

  public Object getCron() {
    return cron;
  }

  private void purge() {
    long now = System.currentTimeMillis();
    Iterator<Map.Entry<K, Object[]>> it = map.entrySet().iterator();
    while (it.hasNext()) {
      if (((Long) it.next().getValue()[1]).longValue() <= now) {
        it.remove();
      } else {
        break;
      }
    }
  }

  @SuppressWarnings("unchecked")
  public synchronized V get(Object key) {
    purge();
    Object[] e = map.get(key);
    return e == null ? null : (V) e[0];
  }

  @SuppressWarnings("unchecked")
  public synchronized V put(K key, V value) {
    purge();
    Object[] old = map.remove(key);
    map.put(key, new Object[] {value, Long.valueOf(System.currentTimeMillis() + ttl)});
    return old == null ? null : (V) old[0];
  }

  @SuppressWarnings("unchecked")
  public synchronized V remove(Object key) {
    purge();
    Object[] old = map.remove(key);
    return old == null ? null : (V) old[0];
  }

  public synchronized int size() {
    purge();
    return map.size();
  }
}
