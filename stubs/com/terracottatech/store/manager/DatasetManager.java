// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.manager;

import com.terracottatech.store.Dataset;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * A connection to a store that hands out its datasets.
 */
public interface DatasetManager extends AutoCloseable {

    /** Connects to the store of the configuration; fails, as no store server can be had here. */
    static DatasetManager using(DatasetManagerConfiguration configuration, ConfigurationMode mode) throws StoreException {
        throw new StoreException("No clustered store store server can be reached for " + configuration);
    }

    <K extends Comparable<K>> Dataset<K> getDataset(String name, Type<K> keyType) throws StoreException;

    void close();
}
