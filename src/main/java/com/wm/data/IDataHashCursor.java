package com.wm.data;

/** A cursor that goes straight to the first element of a key. */
public interface IDataHashCursor extends IDataCursor {

  boolean seek(String key);
}
