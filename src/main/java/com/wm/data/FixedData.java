package com.wm.data;

import com.wm.txn.ITransaction;

/**
 * A document with a fixed layout: a schema of rows {key, default value} decides its keys and their
 * order once, and subclasses reach each value by the slot id that nextID() handed out in
 * declaration order. Through a cursor it reads like any IData; values can be replaced, but keys
 * can't be added, renamed or removed.
 */
public class FixedData implements IData, Cloneable {

  private String[] keys;
  private Object[] values;
  private transient int ids;

  public FixedData(Object[][] schema) {
    int n = schema == null ? 0 : schema.length;
    keys = new String[n];
    values = new Object[n];
    for (int i = 0; i < n; i++) {
      keys[i] = (String) schema[i][0];
      values[i] = schema[i].length > 1 ? schema[i][1] : null;
    }
  }

  /** The next slot id; field initializers call it in the order of the schema rows. */
  protected int nextID() {
    return ids++;
  }

  /** The rows of a followed by those of b. */
  protected static Object[][] merge(Object[][] a, Object[][] b) {
    int na = a == null ? 0 : a.length;
    int nb = b == null ? 0 : b.length;
    Object[][] r = new Object[na + nb][];
    if (na > 0) {
      System.arraycopy(a, 0, r, 0, na);
    }
    if (nb > 0) {
      System.arraycopy(b, 0, r, na, nb);
    }
    return r;
  }

  public Object get(int id) {
    return values[id];
  }

  public void set(int id, Object value) {
    values[id] = value;
  }

  public int size() {
    return values.length;
  }

  /** A copy with its own slots; the values are shared. */
  @Override
  public Object clone() {
    try {
      FixedData d = (FixedData) super.clone();
      d.values = values.clone();
      return d;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public IDataCursor getCursor() {
    return new Cursor();
  }

  public IDataSharedCursor getSharedCursor() {
    return new Cursor();
  }

  public IDataIndexCursor getIndexCursor() {
    return new Cursor();
  }

  public IDataHashCursor getHashCursor() {
    return new Cursor();
  }

  public IDataTreeCursor getTreeCursor() {
    throw new UnsupportedOperationException("IDataTreeCursor not supported");
  }

  private static UnsupportedOperationException fixed() {
    return new UnsupportedOperationException("the keys of a FixedData can't be changed");
  }

  /** Cursor over the slots; pos -1 stands before the first one. */
  private final class Cursor implements IDataIndexCursor, IDataHashCursor, IDataSharedCursor {

    private int pos = -1;

    private boolean valid() {
      return pos >= 0 && pos < keys.length;
    }

    private int find(String key, int from, int step) {
      for (int i = from; i >= 0 && i < keys.length; i += step) {
        if (keys[i].equals(key)) {
          return i;
        }
      }
      return -1;
    }

    public void home() {
      pos = -1;
    }

    public String getKey() {
      return valid() ? keys[pos] : null;
    }

    public void setKey(String key) {
      throw fixed();
    }

    public Object getValue() {
      return valid() ? values[pos] : null;
    }

    public Object getValueReference() {
      return getValue();
    }

    public void setValue(Object value) {
      if (valid()) {
        values[pos] = value;
      }
    }

    public boolean delete() {
      throw fixed();
    }

    public void insertBefore(String key, Object value) {
      throw fixed();
    }

    public void insertAfter(String key, Object value) {
      throw fixed();
    }

    public IData insertDataBefore(String key) {
      throw fixed();
    }

    public IData insertDataAfter(String key) {
      throw fixed();
    }

    public boolean next() {
      if (pos + 1 < keys.length) {
        pos++;
        return true;
      }
      return false;
    }

    public boolean next(String key) {
      int i = find(key, pos + 1, 1);
      if (i >= 0) {
        pos = i;
      }
      return i >= 0;
    }

    public boolean previous() {
      if (pos > 0) {
        pos--;
        return true;
      }
      return false;
    }

    public boolean previous(String key) {
      int i = pos > 0 ? find(key, pos - 1, -1) : -1;
      if (i >= 0) {
        pos = i;
      }
      return i >= 0;
    }

    public boolean first() {
      pos = keys.length > 0 ? 0 : -1;
      return pos == 0;
    }

    public boolean first(String key) {
      pos = find(key, 0, 1);
      return pos >= 0;
    }

    public boolean last() {
      pos = keys.length - 1;
      return pos >= 0;
    }

    public boolean last(String key) {
      pos = find(key, keys.length - 1, -1);
      return pos >= 0;
    }

    public boolean hasMoreData() {
      return pos + 1 < keys.length;
    }

    public void destroy() {
      pos = -1;
    }

    public Cursor getCursorClone() {
      Cursor c = new Cursor();
      c.pos = pos;
      return c;
    }

    public boolean seek(int index) {
      if (index < 0 || index >= keys.length) {
        return false;
      }
      pos = index;
      return true;
    }

    public int count() {
      return keys.length;
    }

    public boolean seek(String key) {
      return first(key);
    }

    public boolean isTXNSupported() {
      return false;
    }

    public ITransaction startTXN() {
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
