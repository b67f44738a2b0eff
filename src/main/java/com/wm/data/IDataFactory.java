package com.wm.data;

import com.wm.util.Values;

/** Makes the in-memory IData documents. */
public class IDataFactory {

  protected IDataFactory() {
  }

  public static IData create() {
    return new Values();
  }

  public static IData create(int size) {
    return new Values(size);
  }

  /** A document holding the given rows of key and value, in order. */
  public static IData create(Object[][] pairs) {
    return new Values(pairs);
  }
}
