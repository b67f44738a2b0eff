package com.wm.data;

/** Administrative view of a document kept in a store. */
public interface IDataAdmin {

  /** The number of elements. */
  int size() throws DataException;
}
