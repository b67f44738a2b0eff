package com.wm.util;

import java.util.HashMap;

/** Names for int constants, both ways, with a fallback for names and values it doesn't know. */
public class IntEnum {

  private final int unknown;
  private final HashMap<String, Integer> byName = new HashMap<String, Integer>();
  private final HashMap<Integer, String> byValue = new HashMap<Integer, String>();

  /** unknown: the value that unknown names get from getInt(name). */
  public IntEnum(int unknown) {
    this.unknown = unknown;
  }

  public synchronized void addInt(String name, int value) {
    byName.put(name, Integer.valueOf(value));
    if (!byValue.containsKey(Integer.valueOf(value))) {
      byValue.put(Integer.valueOf(value), name);
    }
  }

  public synchronized int getInt(String name) {
    return getInt(name, unknown);
  }

  /** The value of name (case is ignored when there is no exact match), else def. */
  public synchronized int getInt(String name, int def) {
    if (name == null) {
      return def;
    }
    Integer i = byName.get(name);
    if (i == null) {
      for (java.util.Map.Entry<String, Integer> e : byName.entrySet()) {
        if (e.getKey().equalsIgnoreCase(name)) {
          return e.getValue().intValue();
        }
      }
      return def;
    }
    return i.intValue();
  }

  /** The name first added for value, else def. */
  public synchronized String getString(int value, String def) {
    String s = byValue.get(Integer.valueOf(value));
    return s == null ? def : s;
  }
}
