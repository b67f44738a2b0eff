package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Map view of an IData: reads and writes go straight to the document, on the first element of a
 * key, and the getAs methods convert values to the type asked for.
 */
public class IDataMap extends AbstractMap<String, Object> {

  private final IData data;

  public IDataMap() {
    this(IDataFactory.create());
  }

  /** A view of data; a null document gets a new empty one. */
  public IDataMap(IData data) {
    this.data = data == null ? IDataFactory.create() : data;
  }

  /** A new document with the keys and values of map (the grants start their token records from the pipeline so). */
  public IDataMap(IDataMap map) {
    this(IDataUtil.clone(map.getIData()));
  }

  /** A new document holding the given keys and values, in pairs. */
  public IDataMap(Object... keysAndValues) {
    this(IDataFactory.create());
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
    }
  }

  public IData getIData() {
    return data;
  }

  public IDataCursor getCursor() {
    return data.getCursor();
  }

  @Override
  public Object get(Object key) {
    IDataCursor c = data.getCursor();
    try {
      return c.first(String.valueOf(key)) ? c.getValue() : null;
    } finally {
      c.destroy();
    }
  }

  @Override
  public boolean containsKey(Object key) {
    IDataCursor c = data.getCursor();
    try {
      return c.first(String.valueOf(key));
    } finally {
      c.destroy();
    }
  }

  /** Replaces the first value of key or adds the pair; returns the value replaced. */
  @Override
  public Object put(String key, Object value) {
    if (value instanceof IDataMap) {
      // a nested map is stored as the document it stands for
      value = ((IDataMap) value).getIData();
    }
    IDataCursor c = data.getCursor();
    try {
      Object old = null;
      if (c.first(key)) {
        old = c.getValue();
        c.setValue(value);
      } else {
        c.last();
        c.insertAfter(key, value);
      }
      return old;
    } finally {
      c.destroy();
    }
  }

  @Override
  public Object remove(Object key) {
    IDataCursor c = data.getCursor();
    try {
      if (!c.first(String.valueOf(key))) {
        return null;
      }
      Object old = c.getValue();
      c.delete();
      return old;
    } finally {
      c.destroy();
    }
  }

  @Override
  public void clear() {
    IDataCursor c = data.getCursor();
    try {
      while (c.first()) {
        c.delete();
      }
    } finally {
      c.destroy();
    }
  }

  @Override
  public int size() {
    IDataCursor c = data.getCursor();
    try {
      return IDataUtil.size(c);
    } finally {
      c.destroy();
    }
  }

  /** The pairs as they are when called; setValue on an entry writes through to the document. */
  @Override
  public Set<Map.Entry<String, Object>> entrySet() {
    final ArrayList<Map.Entry<String, Object>> l = new ArrayList<Map.Entry<String, Object>>();
    IDataCursor c = data.getCursor();
    try {
      while (c.next()) {
        final String k = c.getKey();
        l.add(new SimpleEntry<String, Object>(k, c.getValue()) {
          private static final long serialVersionUID = 1L;

          @Override
          public Object setValue(Object v) {
            IDataMap.this.put(k, v);
            return super.setValue(v);
          }
        });
      }
    } finally {
      c.destroy();
    }
    return new AbstractSet<Map.Entry<String, Object>>() {
      @Override
      public Iterator<Map.Entry<String, Object>> iterator() {
        return l.iterator();
      }

      @Override
      public int size() {
        return l.size();
      }
    };
  }

  /** Adds the pairs, as entrySet gives them, to set and returns it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Set<Map.Entry<String, Object>> entrySet(Set set) {
    set.addAll(entrySet());
    return set;
  }

  // ------------------------------------------------------------------ typed reads

  public String getAsString(String key) {
    Object o = get(key);
    return o == null ? null : o.toString();
  }

  public String getAsString(String key, String def) {
    String s = getAsString(key);
    return s == null ? def : s;
  }

  /** The string of key, or null when it is missing or blank. */
  public String getAsNonEmptyString(String key) {
    String s = getAsString(key);
    return s == null || s.trim().length() == 0 ? null : s;
  }

  public String getAsNonEmptyString(String key, String def) {
    String s = getAsNonEmptyString(key);
    return s == null ? def : s;
  }

  public Boolean getAsBoolean(String key) {
    return getAsBoolean(key, null);
  }

  /** Boolean values as they are, strings "true"/"false" (any case) converted, else def. */
  public Boolean getAsBoolean(String key, Boolean def) {
    Object o = get(key);
    if (o instanceof Boolean) {
      return (Boolean) o;
    }
    if (o != null) {
      String s = o.toString().trim();
      if (s.equalsIgnoreCase("true")) {
        return Boolean.TRUE;
      }
      if (s.equalsIgnoreCase("false")) {
        return Boolean.FALSE;
      }
    }
    return def;
  }

  public Integer getAsInteger(String key) {
    return getAsInteger(key, null);
  }

  /** Numbers and numeric strings as Integer, else def. */
  public Integer getAsInteger(String key, Integer def) {
    Object o = get(key);
    if (o instanceof Number) {
      return Integer.valueOf(((Number) o).intValue());
    }
    if (o != null) {
      try {
        return Integer.valueOf(o.toString().trim());
      } catch (NumberFormatException e) {
        // the default below
      }
    }
    return def;
  }

  public Long getAsLong(String key) {
    return getAsLong(key, null);
  }

  public Long getAsLong(String key, Long def) {
    Object o = get(key);
    if (o instanceof Number) {
      return Long.valueOf(((Number) o).longValue());
    }
    if (o != null) {
      try {
        return Long.valueOf(o.toString().trim());
      } catch (NumberFormatException e) {
        // the default below
      }
    }
    return def;
  }

  public Long getAsLong(String key, long def) {
    return getAsLong(key, Long.valueOf(def));
  }

  public IData getAsIData(String key) {
    Object o = get(key);
    return o instanceof IData ? (IData) o : null;
  }

  public IData getAsIData(String key, IData def) {
    IData d = getAsIData(key);
    return d == null ? def : d;
  }

  public IDataMap getAsIDataMap(String key) {
    IData d = getAsIData(key);
    return d == null ? null : new IDataMap(d);
  }

  /** The documents of key; a single document comes back as an array of one. */
  public IData[] getAsIDataArray(String key) {
    Object o = get(key);
    if (o instanceof IData[]) {
      return (IData[]) o;
    }
    return o instanceof IData ? new IData[] {(IData) o} : null;
  }

  /** The strings of key; a single string comes back as an array of one. */
  public String[] getAsStringArray(String key) {
    Object o = get(key);
    if (o instanceof String[]) {
      return (String[]) o;
    }
    if (o instanceof Object[]) {
      Object[] a = (Object[]) o;
      String[] r = new String[a.length];
      for (int i = 0; i < a.length; i++) {
        r[i] = a[i] == null ? null : a[i].toString();
      }
      return r;
    }
    return o == null ? null : new String[] {o.toString()};
  }

  /**
   * The value at a path of keys through nested documents; an Integer in the path picks an item
   * of an array. Null when any step is missing.
   */
  public Object getNested(Object... path) {
    Object cur = data;
    for (Object step : path) {
      if (cur == null) {
        return null;
      }
      if (step instanceof Integer) {
        int i = ((Integer) step).intValue();
        cur = cur instanceof Object[] && i >= 0 && i < ((Object[]) cur).length
            ? ((Object[]) cur)[i] : null;
      } else if (cur instanceof IData) {
        IDataCursor c = ((IData) cur).getCursor();
        try {
          cur = c.first(String.valueOf(step)) ? c.getValue() : null;
        } finally {
          c.destroy();
        }
      } else {
        return null;
      }
    }
    return cur;
  }

  @Override
  public String toString() {
    return data.toString();
  }
}
