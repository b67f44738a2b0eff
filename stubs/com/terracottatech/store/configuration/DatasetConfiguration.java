// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.configuration;

import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.indexing.IndexSettings;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * The configuration of a dataset: its indexed cells.
 */
public class DatasetConfiguration {

    private final Map<CellDefinition<?>, IndexSettings> indexes;

    public DatasetConfiguration(Map<CellDefinition<?>, IndexSettings> indexes) {
        this.indexes = indexes == null ? Collections.<CellDefinition<?>, IndexSettings>emptyMap() : indexes;
    }

    public Map<CellDefinition<?>, IndexSettings> getIndexes() {
        return indexes;
    }
}
