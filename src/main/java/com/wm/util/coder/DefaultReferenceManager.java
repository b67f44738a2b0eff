package com.wm.util.coder;

/** Keeps no objects: values that can't be written come back as null. */
public class DefaultReferenceManager implements ReferenceManager {

  public int register(Object o) {
    return -1;
  }

  public Object resolve(int handle) {
    return null;
  }
}
