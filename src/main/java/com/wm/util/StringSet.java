package com.wm.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;

/** A set of strings that keeps the order in which they were inserted. */
public class StringSet implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  private final LinkedHashSet<String> set = new LinkedHashSet<String>();

  public StringSet() {
  }

  /** Adds s unless it is there already; true when it was added. */
  public synchronized boolean insert(String s) {
    return set.add(s);
  }

  public synchronized boolean remove(String s) {
    return set.remove(s);
  }

  public synchronized boolean contains(String s) {
    return set.contains(s);
  }

  public synchronized int size() {
    return set.size();
  }

  public synchronized Enumeration<String> elements() {
    return Collections.enumeration(new java.util.ArrayList<String>(set));
  }

  @Override
  public synchronized String toString() {
    return set.toString();
  }
}
