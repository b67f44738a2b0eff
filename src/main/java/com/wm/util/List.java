package com.wm.util;

import java.util.Vector;

/** A growable list of objects (a Vector) that the coders write as an array. */
public class List extends Vector<Object> {

  private static final long serialVersionUID = 1L;

  public List() {
    super();
  }

  public List(int size) {
    super(size);
  }
}
