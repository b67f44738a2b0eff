/*
 * Copies the properties into a map sorted by key text, then stores them through a Properties whose
 * entrySet hands back the entries in that order.
 */
package com.wm.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/** Writes properties in the format of Properties.store, with the keys in sorted order. */
public class SortedPropertiesWriter {

  private final Properties props;

  public SortedPropertiesWriter(Properties props) {
    this.props = props;
  }

  public void store(OutputStream out, String comments) throws IOException {
    // Keys compare by their string form, so "10" sorts before "9".
    final TreeMap<Object, Object> sorted = new TreeMap<Object, Object>(
        Comparator.comparing(String::valueOf));
    // The lock of props keeps its synchronized methods from changing it during the copy.
    synchronized (props) {
      sorted.putAll(props);
    }
    Properties p = new Properties() {
      private static final long serialVersionUID = 1L;

      @Override
      public Set<Map.Entry<Object, Object>> entrySet() {
        // Sorted output rests on store reading the entries through entrySet.
        return Collections.synchronizedSet(new LinkedHashSet<Map.Entry<Object, Object>>(
            sorted.entrySet()));
      }
    };
    p.putAll(sorted);
    p.store(out, comments);
  }
}
