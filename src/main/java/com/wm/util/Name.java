package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned name: create gives the same object for equal strings, so names compare quickly and
 * can be used as keys.
 */
public class Name implements java.io.Serializable, Comparable<Name> {

  private static final long serialVersionUID = 1L;
  private static final ConcurrentHashMap<String, Name> NAMES = new ConcurrentHashMap<String, Name>();

  private final String name;

  protected Name(String name) {
    this.name = name;
  }

  /** The Name of s; null for null. */
  public static Name create(String s) {
    if (s == null) {
      return null;
    }
    Name n = NAMES.get(s);
    if (n == null) {
      Name fresh = new Name(s);
      n = NAMES.putIfAbsent(s, fresh);
      if (n == null) {
        n = fresh;
      }
    }
    return n;
  }

  public int length() {
    return name.length();
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o == this || (o instanceof Name && ((Name) o).name.equals(name));
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  public int compareTo(Name o) {
    return name.compareTo(o.name);
  }

  /** Keeps one object per name when names are read back from a stream. */
  protected Object readResolve() {
    return create(name);
  }
}
