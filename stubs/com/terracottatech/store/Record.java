// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;

import java.util.Optional;
import java.util.function.Function;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * A record of a dataset: its key and its cells.
 */
public interface Record<K extends Comparable<K>> {

    K getKey();

    <T> Optional<T> get(CellDefinition<T> definition);

    static <K extends Comparable<K>> Function<Record<K>, K> keyFunction() {
        return Record::getKey;
    }
}
