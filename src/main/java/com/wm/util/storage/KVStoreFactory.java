package com.wm.util.storage;

import com.wm.app.b2b.server.util.storage.KVStoreDBISInternal;

/**
 * Gives the server's key/value store: the one kept in the server's internal database, which is
 * loaded from there the first time a store is asked for.
 */
public class KVStoreFactory {

  private static IKVStoreFactory factory;

  protected KVStoreFactory() {
  }

  public static synchronized IKVStore create() {
    if (factory == null) {
      factory = new KVStoreDBISInternal(true);
    }
    return factory.getInstance();
  }
}
