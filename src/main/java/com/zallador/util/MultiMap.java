package com.zallador.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

/** A map from each key to a collection of values; put adds to what the key has. */
public class MultiMap<K, V> {

  private final LinkedHashMap<K, Collection<V>> map = new LinkedHashMap<K, Collection<V>>();

  public MultiMap() {
  }

  public synchronized void put(K key, V value) {
    map.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
  }

  public synchronized void put(K key, V[] values) {
    map.computeIfAbsent(key, k -> new ArrayList<V>()).addAll(Arrays.asList(values));
  }

  /** The values of key; null when it has none. */
  public synchronized Collection<V> get(K key) {
    return map.get(key);
  }

  public synchronized Collection<V> remove(K key) {
    return map.remove(key);
  }

  public synchronized boolean containsKey(K key) {
    return map.containsKey(key);
  }

  public synchronized java.util.Set<K> keySet() {
    return new java.util.LinkedHashSet<K>(map.keySet());
  }
}
