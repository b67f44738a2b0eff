// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * A named, typed value of a record.
 */
public interface Cell<T> {

    CellDefinition<T> definition();

    T value();
}
