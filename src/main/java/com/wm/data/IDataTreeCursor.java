package com.wm.data;

/** A cursor that can step into a nested document and back out of it. */
public interface IDataTreeCursor extends IDataCursor {

  /** Steps into the IData held by the current element; false when it holds none. */
  boolean down();

  /** Returns to the element of the enclosing document that was entered; false at the top. */
  boolean up();
}
