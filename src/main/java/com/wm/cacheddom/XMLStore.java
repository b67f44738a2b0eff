package com.wm.cacheddom;

/**
 * Where cached XML documents keep the partitions that are not held on the heap: a store of
 * payloads by id.
 */
public interface XMLStore {

  /** A new id for a payload. */
  Object getXMLStoreId();

  void put(Object xstoreId, Object payload);

  /** The payload of the id, which the store then forgets. */
  Object getAndRemove(Object xstoreId);

  void remove(Object xstoreId);

  /** The payload of the id, which the store keeps. */
  Object peek(Object xstoreId);

  boolean isCacheEnabled();

  void shutdown(boolean wait);
}
