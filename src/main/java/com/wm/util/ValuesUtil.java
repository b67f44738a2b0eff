package com.wm.util;

import java.util.HashMap;
import java.util.Map;

/** Converts between Values and maps. */
public class ValuesUtil {

  protected ValuesUtil() {
  }

  /** The first value of each key of v (nothing for null). */
  public static HashMap<String, Object> getHashMap(Values v) {
    HashMap<String, Object> m = new HashMap<String, Object>();
    return v == null ? m : valuesToMap(v, m);
  }

  /** Puts the first value of each key of v into map and returns the map. */
  public static <M extends Map> M valuesToMap(Values v, M map) {
    if (v != null) {
      Object[][] a = v.getValueArray();
      for (int i = a.length - 1; i >= 0; i--) {
        if (a[i][0] != null && a[i][1] != null) {
          map.put(a[i][0], a[i][1]);
        }
      }
    }
    return map;
  }

  /** The entries of a map as a Values, keys as their strings (nothing for null). */
  public static Values getValues(Map<?, ?> map) {
    Values v = new Values();
    if (map != null) {
      for (Map.Entry<?, ?> e : map.entrySet()) {
        v.put(String.valueOf(e.getKey()), e.getValue());
      }
    }
    return v;
  }
}
