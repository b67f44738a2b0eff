package com.wm.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Typed reads and writes through a cursor. The keyed helpers work on the first element of a key;
 * the ones without a key read the cursor's current element.
 */
public class IDataUtil {

  /** sortIDataArrayByKey: compare the values as strings. */
  public static final int COMPARE_TYPE_COLLATION = 0;
  /** sortIDataArrayByKey: compare the values as times, in the given SimpleDateFormat pattern. */
  public static final int COMPARE_TYPE_TIME = 1;
  /** sortIDataArrayByKey: compare the values as numbers. */
  public static final int COMPARE_TYPE_NUMERIC = 2;

  protected IDataUtil() {
  }

  public static Object get(IDataCursor cursor, String key) {
    if (cursor == null || !cursor.first(key)) {
      return null;
    }
    return cursor.getValue();
  }

  /** Replaces the first value of key, or adds the pair at the end. A null value removes nothing. */
  public static void put(IDataCursor cursor, String key, Object value) {
    if (cursor == null) {
      return;
    }
    if (cursor.first(key)) {
      cursor.setValue(value);
    } else {
      cursor.last();
      cursor.insertAfter(key, value);
    }
  }

  public static void remove(IDataCursor cursor, String key) {
    if (cursor != null && cursor.first(key)) {
      cursor.delete();
    }
  }

  public static String getString(IDataCursor cursor, String key) {
    return asString(get(cursor, key));
  }

  public static String getString(IDataCursor cursor) {
    return cursor == null ? null : asString(cursor.getValue());
  }

  /** The string value of key, or null when it is missing or blank. */
  public static String getNonEmptyString(IDataCursor cursor, String key) {
    String s = getString(cursor, key);
    return s == null || s.trim().length() == 0 ? null : s;
  }

  public static String getNonEmptyString(IDataCursor cursor) {
    String s = getString(cursor);
    return s == null || s.trim().length() == 0 ? null : s;
  }

  public static String[] getStringArray(IDataCursor cursor, String key) {
    return asStringArray(get(cursor, key));
  }

  public static String[] getStringArray(IDataCursor cursor) {
    return cursor == null ? null : asStringArray(cursor.getValue());
  }

  public static String[][] getStringTable(IDataCursor cursor, String key) {
    Object o = get(cursor, key);
    return o instanceof String[][] ? (String[][]) o : null;
  }

  public static Object[] getObjectArray(IDataCursor cursor, String key) {
    Object o = get(cursor, key);
    if (o instanceof Object[]) {
      return (Object[]) o;
    }
    return o == null ? null : new Object[] {o};
  }

  public static IData getIData(IDataCursor cursor, String key) {
    Object o = get(cursor, key);
    return o instanceof IData ? (IData) o : null;
  }

  public static IData getIData(IDataCursor cursor) {
    Object o = cursor == null ? null : cursor.getValue();
    return o instanceof IData ? (IData) o : null;
  }

  /** The documents of key; a single document comes back as an array of one. */
  public static IData[] getIDataArray(IDataCursor cursor, String key) {
    return asIDataArray(get(cursor, key));
  }

  public static IData[] getIDataArray(IDataCursor cursor) {
    return cursor == null ? null : asIDataArray(cursor.getValue());
  }

  public static boolean getBoolean(IDataCursor cursor, String key) {
    return getBoolean(cursor, key, false);
  }

  public static boolean getBoolean(IDataCursor cursor, String key, boolean defaultValue) {
    return asBoolean(get(cursor, key), defaultValue);
  }

  public static boolean getBoolean(IDataCursor cursor) {
    return cursor != null && asBoolean(cursor.getValue(), false);
  }

  public static int getInt(IDataCursor cursor, String key, int defaultValue) {
    return (int) asLong(get(cursor, key), defaultValue);
  }

  public static int getInt(IDataCursor cursor) {
    return getInt(cursor, 0);
  }

  /** The int at the cursor's current element, or defaultValue. */
  public static int getInt(IDataCursor cursor, int defaultValue) {
    return cursor == null ? defaultValue : (int) asLong(cursor.getValue(), defaultValue);
  }

  public static long getLong(IDataCursor cursor, String key, long defaultValue) {
    return asLong(get(cursor, key), defaultValue);
  }

  public static long getLong(IDataCursor cursor) {
    return cursor == null ? 0 : asLong(cursor.getValue(), 0);
  }

  /** The number of elements from the first one on; the cursor ends on the last element. */
  public static int size(IDataCursor cursor) {
    if (cursor == null || !cursor.first()) {
      return 0;
    }
    int n = 1;
    while (cursor.next()) {
      n++;
    }
    return n;
  }

  /** Copies every pair of src into dst, replacing the first value of keys dst already has. */
  public static void merge(IData src, IData dst) {
    if (src == null || dst == null || src == dst) {
      return;
    }
    IDataCursor sc = src.getCursor();
    IDataCursor dc = dst.getCursor();
    try {
      while (sc.next()) {
        put(dc, sc.getKey(), sc.getValue());
      }
    } finally {
      sc.destroy();
      dc.destroy();
    }
  }

  /** Same as merge: dst gets every pair of src. */
  public static void copy(IData src, IData dst) {
    merge(src, dst);
  }

  /** Adds every pair of src at the end of dst, keeping pairs with the same key. */
  public static void append(IData src, IData dst) {
    if (src == null || dst == null || src == dst) {
      return;
    }
    IDataCursor sc = src.getCursor();
    IDataCursor dc = dst.getCursor();
    try {
      dc.last();
      while (sc.next()) {
        dc.insertAfter(sc.getKey(), sc.getValue());
      }
    } finally {
      sc.destroy();
      dc.destroy();
    }
  }

  /** A new document with the same pairs; the values themselves are shared. */
  public static IData clone(IData src) {
    if (src == null) {
      return null;
    }
    IData dst = IDataFactory.create();
    append(src, dst);
    return dst;
  }

  /**
   * A copy in which everything that can be written is copied too: nested documents, document
   * lists, arrays, strings, numbers, dates, byte arrays and serializable objects. Objects that
   * can't be written are shared.
   */
  public static IData deepClone(IData src) throws IOException {
    if (src == null) {
      return null;
    }
    com.wm.util.coder.IDataBinCoder coder =
        new com.wm.util.coder.IDataBinCoder(new com.wm.util.coder.DeepCloneReferenceManager());
    try {
      return coder.decodeFromBytes(coder.encodeToBytes(src));
    } catch (com.wm.util.coder.InvalidDatatypeException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /** True when both hold the same keys in the same order with equal values (nested included). */
  public static boolean equals(IData a, IData b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    IDataCursor ca = a.getCursor();
    IDataCursor cb = b.getCursor();
    try {
      while (true) {
        boolean na = ca.next();
        boolean nb = cb.next();
        if (na != nb) {
          return false;
        }
        if (!na) {
          return true;
        }
        String ka = ca.getKey();
        if (ka == null ? cb.getKey() != null : !ka.equals(cb.getKey())) {
          return false;
        }
        if (!valueEquals(ca.getValue(), cb.getValue())) {
          return false;
        }
      }
    } finally {
      ca.destroy();
      cb.destroy();
    }
  }

  private static boolean valueEquals(Object x, Object y) {
    if (x == y) {
      return true;
    }
    if (x == null || y == null) {
      return false;
    }
    if (x instanceof IData && y instanceof IData) {
      return equals((IData) x, (IData) y);
    }
    if (x instanceof Object[] && y instanceof Object[]) {
      Object[] p = (Object[]) x;
      Object[] q = (Object[]) y;
      if (p.length != q.length) {
        return false;
      }
      for (int i = 0; i < p.length; i++) {
        if (!valueEquals(p[i], q[i])) {
          return false;
        }
      }
      return true;
    }
    if (x instanceof byte[] && y instanceof byte[]) {
      return Arrays.equals((byte[]) x, (byte[]) y);
    }
    return x.equals(y);
  }

  public static IData[] sortIDataArrayByKey(IData[] array, String key, int compareType,
      boolean descending) {
    return sortIDataArrayByKey(array, key, compareType, null, descending);
  }

  /**
   * Sorts the documents by the value of key (in place) and returns the array. compareType
   * COMPARE_TYPE_NUMERIC compares the values as numbers, COMPARE_TYPE_TIME as times (Dates, or
   * strings in the pattern), anything else as strings; documents without the key come first.
   */
  public static IData[] sortIDataArrayByKey(IData[] array, final String key, final int compareType,
      final String pattern, final boolean descending) {
    if (array == null || array.length < 2) {
      return array;
    }
    Arrays.sort(array, new Comparator<IData>() {
      public int compare(IData a, IData b) {
        Object x = value(a);
        Object y = value(b);
        int r;
        if (x == null || y == null) {
          r = x == null ? (y == null ? 0 : -1) : 1;
        } else if (compareType == COMPARE_TYPE_NUMERIC) {
          r = Double.compare(asDouble(x), asDouble(y));
        } else if (compareType == COMPARE_TYPE_TIME) {
          r = Long.compare(asTime(x, pattern), asTime(y, pattern));
        } else {
          r = x.toString().compareTo(y.toString());
        }
        return descending ? -r : r;
      }

      private Object value(IData d) {
        if (d == null) {
          return null;
        }
        IDataCursor c = d.getCursor();
        try {
          return get(c, key);
        } finally {
          c.destroy();
        }
      }
    });
    return array;
  }

  // ------------------------------------------------------------------ conversions

  private static String asString(Object o) {
    return o == null ? null : o.toString();
  }

  private static String[] asStringArray(Object o) {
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
    if (o instanceof String) {
      return new String[] {(String) o};
    }
    return null;
  }

  private static IData[] asIDataArray(Object o) {
    if (o instanceof IData[]) {
      return (IData[]) o;
    }
    if (o instanceof IData) {
      return new IData[] {(IData) o};
    }
    if (o instanceof Object[]) {
      ArrayList<IData> l = new ArrayList<IData>();
      for (Object e : (Object[]) o) {
        if (e instanceof IData) {
          l.add((IData) e);
        }
      }
      return l.toArray(new IData[l.size()]);
    }
    return null;
  }

  private static boolean asBoolean(Object o, boolean defaultValue) {
    if (o instanceof Boolean) {
      return ((Boolean) o).booleanValue();
    }
    if (o == null) {
      return defaultValue;
    }
    String s = o.toString().trim();
    if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
      return true;
    }
    if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
      return false;
    }
    return defaultValue;
  }

  private static long asLong(Object o, long defaultValue) {
    if (o instanceof Number) {
      return ((Number) o).longValue();
    }
    if (o != null) {
      try {
        return Long.parseLong(o.toString().trim());
      } catch (NumberFormatException e) {
        // the default below
      }
    }
    return defaultValue;
  }

  private static long asTime(Object o, String pattern) {
    if (o instanceof java.util.Date) {
      return ((java.util.Date) o).getTime();
    }
    try {
      return pattern == null ? Long.parseLong(o.toString().trim())
          : new java.text.SimpleDateFormat(pattern).parse(o.toString()).getTime();
    } catch (java.text.ParseException | RuntimeException e) {
      return 0;
    }
  }

  private static double asDouble(Object o) {
    if (o instanceof Number) {
      return ((Number) o).doubleValue();
    }
    try {
      return Double.parseDouble(o.toString().trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
