package com.zallador.is.oauth.cache.db;

/**
 * Takes each record that the persistor reads while it loads a table, to put it into a cache.
 */
public interface CacheCallbackHandler<T> {

    void process(T record);
}
