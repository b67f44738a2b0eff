package com.wm.util.storage;

import com.wm.util.Values;

/** A store of documents by context and key. */
public interface IKVStore {

  boolean put(String context, String key, Values value) throws Exception;

  boolean remove(String context, String key) throws Exception;

  /** Every document of a context, by key. */
  Values getAll(String context) throws Exception;

  Values get(String context, String key) throws Exception;

  boolean contains(String context, String key) throws Exception;
}
