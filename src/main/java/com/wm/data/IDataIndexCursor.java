package com.wm.data;

/** A cursor that can also go to an element by its position. */
public interface IDataIndexCursor extends IDataCursor {

  /** Moves to the element at index (0 is the first); false when there is none. */
  boolean seek(int index);

  /** The number of elements. */
  int count();
}
