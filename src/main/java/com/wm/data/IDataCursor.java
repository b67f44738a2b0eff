package com.wm.data;

/**
 * A position in an IData. A new cursor stands before the first element; next() then moves to the
 * first one. The keyed moves look for an exact key. Inserts place the new element after (or before)
 * the current one and move onto it; with no current element insertAfter appends at the end and
 * insertBefore puts the element at the front.
 */
public interface IDataCursor {

  void home();

  String getKey();

  void setKey(String key);

  Object getValue();

  Object getValueReference();

  void setValue(Object value);

  boolean delete();

  void insertBefore(String key, Object value);

  void insertAfter(String key, Object value);

  IData insertDataBefore(String key);

  IData insertDataAfter(String key);

  boolean next();

  boolean next(String key);

  boolean previous();

  boolean previous(String key);

  boolean first();

  boolean first(String key);

  boolean last();

  boolean last(String key);

  boolean hasMoreData();

  void destroy();

  IDataCursor getCursorClone();
}
