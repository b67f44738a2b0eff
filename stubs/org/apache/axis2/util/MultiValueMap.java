/*
 * Stand-in for the multi-valued header map of a later web services stack release
 * (org.apache.axis2.util.MultiValueMap), which the 1.6 line on Maven Central does not hold: a map
 * whose put keeps every value of a key, getAll answering them in order.
 */
package org.apache.axis2.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiValueMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final Map<K, List<V>> all = new LinkedHashMap<K, List<V>>();

    @Override
    public V put(K key, V value) {
        all.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
        return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        all.remove(key);
        return super.remove(key);
    }

    /** Every value put under key, first first. */
    public List<V> getAll(Object key) {
        List<V> values = all.get(key);
        return values == null ? Collections.<V>emptyList() : values;
    }
}
