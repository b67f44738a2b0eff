package com.wm.util.storage;

/** Gives a store to work with. */
public interface IKVStoreFactory {

  IKVStore getInstance();
}
