/*
 * Reads and writes single keyed values of an IData by opening a fresh cursor for each call, doing
 * one lookup or insert, and destroying the cursor in a finally block, so no cursor outlives the
 * call even when the lookup throws. getString and getNonEmptyString build on get. A null IData
 * yields null, 0, false, no change or an empty enumeration rather than an error.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/** The keyed Values calls (get, put, keys) for any IData, done through its cursor. */
public class ValuesEmulator {

  protected ValuesEmulator() {
  }

  public static Object get(IData data, String key) {
    if (data == null) {
      return null;
    }
    IDataCursor c = data.getCursor();
    try {
      return IDataUtil.get(c, key);
    } finally {
      c.destroy();
    }
  }

  public static String getString(IData data, String key) {
    Object o = get(data, key);
    return o == null ? null : o.toString();
  }

  public static String getNonEmptyString(IData data, String key) {
    String s = getString(data, key);
    // A value that is only whitespace, such as "  ", gives null; any other string comes back
    // untrimmed.
    return s == null || s.trim().length() == 0 ? null : s;
  }

  public static int getInt(IData data, String key) {
    if (data == null) {
      return 0;
    }
    IDataCursor c = data.getCursor();
    try {
      // The 0 handed to IDataUtil is the fallback result, matching what a null IData returns.
      return IDataUtil.getInt(c, key, 0);
    } finally {
      c.destroy();
    }
  }

  public static boolean getBoolean(IData data, String key) {
    if (data == null) {
      return false;
    }
    IDataCursor c = data.getCursor();
    try {
      return IDataUtil.getBoolean(c, key, false);
    } finally {
      c.destroy();
    }
  }

  /** Replaces the first value of key or adds the pair at the end. */
  public static void put(IData data, String key, Object value) {
    if (data == null) {
      return;
    }
    IDataCursor c = data.getCursor();
    try {
      IDataUtil.put(c, key, value);
    } finally {
      c.destroy();
    }
  }

  /** The keys in order, taken when called. */
  public static Enumeration<String> keys(IData data) {
    ArrayList<String> l = new ArrayList<String>();
    if (data != null) {
      IDataCursor c = data.getCursor();
      try {
        while (c.next()) {
          l.add(c.getKey());
        }
      } finally {
        c.destroy();
      }
    }
    return Collections.enumeration(l);
  }
}
