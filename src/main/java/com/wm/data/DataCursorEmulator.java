/*
 * Lets code written against IDataCursor walk a document that only offers an IDataSharedCursor.
 * Each move is forwarded unchanged to the wrapped cursor, which holds the position and every
 * change; the emulator keeps no state of its own. IDataCursor has no transaction calls, so the
 * transaction methods of the wrapped cursor can't be reached through this class.
 */
package com.wm.data;

/**
 * An IDataCursor that works through an IDataSharedCursor. A DataException of the shared cursor
 * comes out as an IllegalStateException carrying it.
 */
public class DataCursorEmulator implements IDataCursor {

  private final IDataSharedCursor cursor;

  protected DataCursorEmulator(IDataSharedCursor cursor) {
    this.cursor = cursor;
  }

  /**
   * Hands the argument back unwrapped when it already is an IDataCursor; FixedData's cursor, for
   * one, implements IDataIndexCursor too, so it comes back as is. Anything else is wrapped, null
   * included, and a null one fails with NullPointerException on first use.
   */
  public static IDataCursor create(IDataSharedCursor cursor) {
    if (cursor instanceof IDataCursor) {
      return (IDataCursor) cursor;
    }
    return new DataCursorEmulator(cursor);
  }

  /**
   * Returns rather than throws, so each caller writes throw fail(e), which the compiler accepts as
   * leaving even a method that must return a value. The DataException is kept as the cause, so its
   * stack trace survives.
   */
  private static RuntimeException fail(DataException e) {
    return new IllegalStateException(e.getMessage(), e);
  }

  public void home() {
    try {
      cursor.home();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public String getKey() {
    try {
      return cursor.getKey();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public void setKey(String key) {
    try {
      cursor.setKey(key);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public Object getValue() {
    try {
      return cursor.getValue();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public Object getValueReference() {
    try {
      return cursor.getValueReference();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public void setValue(Object value) {
    try {
      cursor.setValue(value);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean delete() {
    try {
      return cursor.delete();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public void insertBefore(String key, Object value) {
    try {
      cursor.insertBefore(key, value);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public void insertAfter(String key, Object value) {
    try {
      cursor.insertAfter(key, value);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public IData insertDataBefore(String key) {
    try {
      return cursor.insertDataBefore(key);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public IData insertDataAfter(String key) {
    try {
      return cursor.insertDataAfter(key);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean next() {
    try {
      return cursor.next();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean next(String key) {
    try {
      return cursor.next(key);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean previous() {
    try {
      return cursor.previous();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean previous(String key) {
    try {
      return cursor.previous(key);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean first() {
    try {
      return cursor.first();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean first(String key) {
    try {
      return cursor.first(key);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean last() {
    try {
      return cursor.last();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean last(String key) {
    try {
      return cursor.last(key);
    } catch (DataException e) {
      throw fail(e);
    }
  }

  public boolean hasMoreData() {
    try {
      return cursor.hasMoreData();
    } catch (DataException e) {
      throw fail(e);
    }
  }

  /**
   * No try here: destroy of the shared cursor declares no DataException.
   */
  public void destroy() {
    cursor.destroy();
  }

  /**
   * Wraps the clone directly rather than through create, so the result is always a new emulator,
   * even when the clone is itself an IDataCursor.
   */
  public IDataCursor getCursorClone() {
    try {
      return new DataCursorEmulator(cursor.getCursorClone());
    } catch (DataException e) {
      throw fail(e);
    }
  }
}
