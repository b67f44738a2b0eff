package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.coder.Codable;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;
import com.wm.util.sort.Sortable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * The in-memory pipeline document: an ordered list of key/value pairs in which a key may repeat.
 * It is the IData that IDataFactory makes, and it offers the older keyed API (get, put, remove)
 * which always works on the first element of a key.
 */
public class Values implements IData, Codable, Sortable, Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  String[] keys;
  Object[] vals;
  int count;
  /** Values kept with the pipeline but not among its keys (not listed, merged or encoded). */
  private transient Hashtable<String, Object> privates;

  public Values() {
    this(8);
  }

  public Values(int size) {
    if (size < 1) {
      size = 1;
    }
    keys = new String[size];
    vals = new Object[size];
  }

  /** Each row is one key and its value. */
  public Values(Object[][] pairs) {
    this(pairs == null ? 8 : pairs.length + 4);
    if (pairs != null) {
      for (Object[] p : pairs) {
        if (p != null && p.length > 1) {
          add(count, (String) p[0], p[1]);
        }
      }
    }
  }

  /**
   * The given document as a Values: the same object when it already is one, otherwise a Values
   * holding the same keys and values in the same order.
   */
  public static Values use(IData data) {
    if (data == null) {
      return null;
    }
    if (data instanceof Values) {
      return (Values) data;
    }
    Values v = new Values();
    IDataCursor c = data.getCursor();
    try {
      while (c.next()) {
        v.add(v.count, c.getKey(), c.getValue());
      }
    } finally {
      c.destroy();
    }
    return v;
  }

  public static Values use(Object[][] pairs) {
    return new Values(pairs);
  }

  // ------------------------------------------------------------------ storage

  final void add(int at, String key, Object value) {
    if (count == keys.length) {
      int n = Math.max(8, count * 2);
      String[] nk = new String[n];
      Object[] nv = new Object[n];
      System.arraycopy(keys, 0, nk, 0, count);
      System.arraycopy(vals, 0, nv, 0, count);
      keys = nk;
      vals = nv;
    }
    if (at < count) {
      System.arraycopy(keys, at, keys, at + 1, count - at);
      System.arraycopy(vals, at, vals, at + 1, count - at);
    }
    keys[at] = key;
    vals[at] = value;
    count++;
  }

  final void removeAt(int at) {
    int n = count - at - 1;
    if (n > 0) {
      System.arraycopy(keys, at + 1, keys, at, n);
      System.arraycopy(vals, at + 1, vals, at, n);
    }
    count--;
    keys[count] = null;
    vals[count] = null;
  }

  final int indexOf(String key, int from, boolean forward) {
    if (forward) {
      for (int i = Math.max(from, 0); i < count; i++) {
        if (key == null ? keys[i] == null : key.equals(keys[i])) {
          return i;
        }
      }
    } else {
      for (int i = Math.min(from, count - 1); i >= 0; i--) {
        if (key == null ? keys[i] == null : key.equals(keys[i])) {
          return i;
        }
      }
    }
    return -1;
  }

  // ------------------------------------------------------------------ keyed API

  public synchronized Object get(String key) {
    int i = indexOf(key, 0, true);
    return i < 0 ? null : vals[i];
  }

  /** The value under the key that is the number i ("0", "1", ...), as lists of entries use. */
  public Object get(int i) {
    return get(Integer.toString(i));
  }

  public Object getValue(String key) {
    return get(key);
  }

  public String getString(String key) {
    Object o = get(key);
    return o == null ? null : o.toString();
  }

  public String getNonEmptyString(String key) {
    String s = getString(key);
    return s == null || s.trim().length() == 0 ? null : s;
  }

  public int getInt(String key) {
    return getInt(key, 0);
  }

  public int getInt(String key, int defaultValue) {
    Object o = get(key);
    if (o instanceof Number) {
      return ((Number) o).intValue();
    }
    if (o != null) {
      try {
        return Integer.parseInt(o.toString().trim());
      } catch (NumberFormatException e) {
        // the default below
      }
    }
    return defaultValue;
  }

  public long getLong(String key) {
    Object o = get(key);
    if (o instanceof Number) {
      return ((Number) o).longValue();
    }
    if (o != null) {
      try {
        return Long.parseLong(o.toString().trim());
      } catch (NumberFormatException e) {
        // zero below
      }
    }
    return 0L;
  }

  /** True for a Boolean true and for the strings "true" and "yes" in any case. */
  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object o = get(key);
    if (o instanceof Boolean) {
      return ((Boolean) o).booleanValue();
    }
    if (o == null) {
      return defaultValue;
    }
    String s = o.toString().trim();
    return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
  }

  /** The document under key; a codable value gives the document it is written as. */
  public Values getValues(String key) {
    Object o = get(key);
    if (o instanceof ValuesCodable) {
      return ((ValuesCodable) o).getValues();
    }
    if (o instanceof IDataCodable) {
      return use(((IDataCodable) o).getIData());
    }
    return o instanceof IData ? use((IData) o) : null;
  }

  public Values[] getValuesArray(String key) {
    Object o = get(key);
    if (o instanceof Values[]) {
      return (Values[]) o;
    }
    if (o instanceof IData[]) {
      IData[] d = (IData[]) o;
      Values[] r = new Values[d.length];
      for (int i = 0; i < d.length; i++) {
        r[i] = use(d[i]);
      }
      return r;
    }
    return null;
  }

  /** This pipeline as an IData (it is one). */
  public IData getIData() {
    return this;
  }

  public IData getIData(String key) {
    Object o = get(key);
    return o instanceof IData ? (IData) o : null;
  }

  public IData[] getIDataArray(String key) {
    Object o = get(key);
    return o instanceof IData[] ? (IData[]) o : null;
  }

  public String[] getStringArray(String key) {
    Object o = get(key);
    if (o instanceof String[]) {
      return (String[]) o;
    }
    if (o instanceof String) {
      return new String[] {(String) o};
    }
    return null;
  }

  public String[][] getStringTable(String key) {
    Object o = get(key);
    return o instanceof String[][] ? (String[][]) o : null;
  }

  /** Replaces the first value of key, or appends the pair; returns the value replaced. */
  public synchronized Object put(String key, Object value) {
    int i = indexOf(key, 0, true);
    if (i < 0) {
      add(count, key, value);
      return null;
    }
    Object old = vals[i];
    vals[i] = value;
    return old;
  }

  public Object put(String key, int value) {
    return put(key, Integer.valueOf(value));
  }

  public Object put(String key, long value) {
    return put(key, Long.valueOf(value));
  }

  public Object put(String key, boolean value) {
    return put(key, Boolean.valueOf(value));
  }

  /**
   * Copies every pair of a document, or of what a codable object is written as, into this one;
   * any other value goes under its class name.
   */
  public Object put(Object value) {
    if (value instanceof IData) {
      return copyFrom(use((IData) value));
    }
    if (value instanceof ValuesCodable) {
      return copyFrom(((ValuesCodable) value).getValues());
    }
    if (value instanceof IDataCodable) {
      return copyFrom(use(((IDataCodable) value).getIData()));
    }
    if (value instanceof Codable) {
      Codable c = (Codable) value;
      String[] k = c.getValueKeys();
      for (int i = 0; k != null && i < k.length; i++) {
        put(k[i], c.getValue(k[i]));
      }
      return this;
    }
    if (value == null) {
      return null;
    }
    return put(value.getClass().getName(), value);
  }

  /** Codable: same as put. */
  public void setValue(String key, Object value) {
    put(key, value);
  }

  /** Keeps a value with this pipeline without making it one of its keys. */
  public synchronized void setPrivate(String key, Object value) {
    if (privates == null) {
      privates = new Hashtable<String, Object>();
    }
    if (value == null) {
      privates.remove(key);
    } else {
      privates.put(key, value);
    }
  }

  public synchronized Object getPrivate(String key) {
    return privates == null ? null : privates.get(key);
  }

  /** Adds the pair at the end even when the key is there already. */
  public synchronized void append(String key, Object value) {
    add(count, key, value);
  }

  public synchronized Object remove(String key) {
    int i = indexOf(key, 0, true);
    if (i < 0) {
      return null;
    }
    Object old = vals[i];
    removeAt(i);
    return old;
  }

  public synchronized void renameKey(String oldKey, String newKey) {
    int i = indexOf(oldKey, 0, true);
    if (i >= 0) {
      keys[i] = newKey;
    }
  }

  public synchronized boolean containsKey(String key) {
    return indexOf(key, 0, true) >= 0;
  }

  /** Same as containsKey. */
  public boolean contains(String key) {
    return containsKey(key);
  }

  public synchronized int size() {
    return count;
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public synchronized void clear() {
    for (int i = 0; i < count; i++) {
      keys[i] = null;
      vals[i] = null;
    }
    count = 0;
  }

  /**
   * Puts every pair of v into this one (replacing the first value of each key). The pairs of v
   * are taken first, so no two documents are locked at once.
   */
  public Values copyFrom(Values v) {
    if (v != null && v != this) {
      for (Object[] kv : v.getValueArray()) {
        put((String) kv[0], kv[1]);
      }
    }
    return this;
  }

  public synchronized Values copyFrom(Hashtable v) {
    if (v != null) {
      for (Object e : v.entrySet()) {
        Map.Entry me = (Map.Entry) e;
        put(String.valueOf(me.getKey()), me.getValue());
      }
    }
    return this;
  }

  /** The keys in order, taken when called, so the document may change while they are read. */
  public synchronized Enumeration<String> keys() {
    ArrayList<String> l = new ArrayList<String>(count);
    for (int i = 0; i < count; i++) {
      l.add(keys[i]);
    }
    return java.util.Collections.enumeration(l);
  }

  /** The distinct keys in sorted order, taken when called. */
  public synchronized Enumeration<String> sortedKeys() {
    java.util.TreeSet<String> t = new java.util.TreeSet<String>();
    for (int i = 0; i < count; i++) {
      if (keys[i] != null) {
        t.add(keys[i]);
      }
    }
    return java.util.Collections.enumeration(t);
  }

  /** A new Values with the same pairs in the same order (the values are shared). */
  public synchronized Values copy() {
    Values v = new Values(count + 4);
    for (int i = 0; i < count; i++) {
      v.add(i, keys[i], vals[i]);
    }
    return v;
  }

  public synchronized Enumeration<Object> elements() {
    ArrayList<Object> l = new ArrayList<Object>(count);
    for (int i = 0; i < count; i++) {
      l.add(vals[i]);
    }
    return java.util.Collections.enumeration(l);
  }

  public synchronized String[] getValueKeys() {
    String[] r = new String[count];
    System.arraycopy(keys, 0, r, 0, count);
    return r;
  }

  /** The pairs as rows of key and value. */
  public synchronized Object[][] getValueArray() {
    Object[][] r = new Object[count][];
    for (int i = 0; i < count; i++) {
      r[i] = new Object[] {keys[i], vals[i]};
    }
    return r;
  }

  public synchronized Hashtable<String, Object> toHashtable() {
    Hashtable<String, Object> h = new Hashtable<String, Object>();
    for (int i = 0; i < count; i++) {
      if (keys[i] != null && vals[i] != null && !h.containsKey(keys[i])) {
        h.put(keys[i], vals[i]);
      }
    }
    return h;
  }

  /**
   * Sortable: orders by the string forms of the values, first value first (a missing or null
   * value sorts before any other).
   */
  public int compare(Sortable other) {
    if (!(other instanceof Values)) {
      return other == null ? 1 : 0;
    }
    Object[][] a = getValueArray();
    Object[][] b = ((Values) other).getValueArray();
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      Object x = a[i][1];
      Object y = b[i][1];
      int r = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.toString().compareTo(y.toString());
      if (r != 0) {
        return r;
      }
    }
    return Integer.compare(a.length, b.length);
  }

  /** A shallow copy: a new list holding the same values. */
  @Override
  public synchronized Object clone() {
    try {
      Values v = (Values) super.clone();
      v.keys = keys.clone();
      v.vals = vals.clone();
      v.privates = privates == null ? null : new Hashtable<String, Object>(privates);
      return v;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  @Override
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < count; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(keys[i]).append('=');
      Object o = vals[i];
      if (o == this) {
        sb.append("(this)");
      } else if (o instanceof Object[]) {
        sb.append(java.util.Arrays.deepToString((Object[]) o));
      } else {
        sb.append(o);
      }
    }
    return sb.append('}').toString();
  }

  // ------------------------------------------------------------------ IData

  public IDataCursor getCursor() {
    return new Cursor(this);
  }

  public IDataSharedCursor getSharedCursor() {
    return new Cursor(this);
  }

  public IDataIndexCursor getIndexCursor() {
    return new Cursor(this);
  }

  public IDataHashCursor getHashCursor() {
    return new Cursor(this);
  }

  public IDataTreeCursor getTreeCursor() {
    return new Cursor(this);
  }

  /**
   * The one cursor of a Values. pos is -1 before the first element; moves that find nothing leave
   * the position on the element where they started, and a failed keyed search from first or last
   * leaves the cursor before the first element.
   */
  static final class Cursor
      implements IDataIndexCursor, IDataHashCursor, IDataTreeCursor, IDataSharedCursor {

    private Values data;
    private int pos = -1;
    /** Documents and positions that down() left, for up(). */
    private ArrayList<Object[]> stack;

    Cursor(Values data) {
      this.data = data;
    }

    private boolean valid() {
      return data != null && pos >= 0 && pos < data.count;
    }

    public void home() {
      pos = -1;
    }

    public String getKey() {
      synchronized (data) {
        return valid() ? data.keys[pos] : null;
      }
    }

    public void setKey(String key) {
      synchronized (data) {
        if (valid()) {
          data.keys[pos] = key;
        }
      }
    }

    public Object getValue() {
      synchronized (data) {
        return valid() ? data.vals[pos] : null;
      }
    }

    public Object getValueReference() {
      return getValue();
    }

    public void setValue(Object value) {
      synchronized (data) {
        if (valid()) {
          data.vals[pos] = value;
        }
      }
    }

    /** Removes the current element; the cursor then stands on the one before it. */
    public boolean delete() {
      synchronized (data) {
        if (!valid()) {
          return false;
        }
        data.removeAt(pos);
        pos--;
        return true;
      }
    }

    public void insertBefore(String key, Object value) {
      synchronized (data) {
        int at = valid() ? pos : 0;
        data.add(at, key, value);
        pos = at;
      }
    }

    public void insertAfter(String key, Object value) {
      synchronized (data) {
        int at = valid() ? pos + 1 : data.count;
        data.add(at, key, value);
        pos = at;
      }
    }

    public IData insertDataBefore(String key) {
      Values v = new Values();
      insertBefore(key, v);
      return v;
    }

    public IData insertDataAfter(String key) {
      Values v = new Values();
      insertAfter(key, v);
      return v;
    }

    public boolean next() {
      synchronized (data) {
        if (pos + 1 < data.count) {
          pos++;
          return true;
        }
        return false;
      }
    }

    public boolean next(String key) {
      synchronized (data) {
        int i = data.indexOf(key, pos + 1, true);
        if (i < 0) {
          return false;
        }
        pos = i;
        return true;
      }
    }

    public boolean previous() {
      synchronized (data) {
        if (pos > 0 && pos <= data.count) {
          pos--;
          return true;
        }
        return false;
      }
    }

    public boolean previous(String key) {
      synchronized (data) {
        if (pos <= 0) {
          return false;
        }
        int i = data.indexOf(key, pos - 1, false);
        if (i < 0) {
          return false;
        }
        pos = i;
        return true;
      }
    }

    public boolean first() {
      synchronized (data) {
        pos = data.count > 0 ? 0 : -1;
        return pos == 0;
      }
    }

    public boolean first(String key) {
      synchronized (data) {
        pos = data.indexOf(key, 0, true);
        return pos >= 0;
      }
    }

    public boolean last() {
      synchronized (data) {
        pos = data.count - 1;
        return pos >= 0;
      }
    }

    public boolean last(String key) {
      synchronized (data) {
        pos = data.indexOf(key, data.count - 1, false);
        return pos >= 0;
      }
    }

    public boolean hasMoreData() {
      synchronized (data) {
        return pos + 1 < data.count;
      }
    }

    public void destroy() {
      // A destroyed cursor keeps no position; the document stays as it is.
      pos = -1;
      stack = null;
    }

    public Cursor getCursorClone() {
      Cursor c = new Cursor(data);
      c.pos = pos;
      return c;
    }

    public boolean seek(int index) {
      synchronized (data) {
        if (index < 0 || index >= data.count) {
          return false;
        }
        pos = index;
        return true;
      }
    }

    public int count() {
      return data.size();
    }

    public boolean seek(String key) {
      return first(key);
    }

    public boolean down() {
      Object o = getValue();
      if (!(o instanceof IData)) {
        return false;
      }
      if (stack == null) {
        stack = new ArrayList<Object[]>();
      }
      stack.add(new Object[] {data, Integer.valueOf(pos)});
      data = use((IData) o);
      pos = -1;
      return true;
    }

    public boolean up() {
      if (stack == null || stack.isEmpty()) {
        return false;
      }
      Object[] top = stack.remove(stack.size() - 1);
      data = (Values) top[0];
      pos = ((Integer) top[1]).intValue();
      return true;
    }

    public boolean isTXNSupported() {
      return false;
    }

    /** An in-memory document keeps no transactions. */
    public ITransaction startTXN() throws TransactionException {
      return null;
    }

    public void txnJoin(ITransaction txn) {
    }

    public void txnAborted() {
    }

    public void txnCommitted() {
    }
  }
}
