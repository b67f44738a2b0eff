// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.indexing;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * How a cell is indexed.
 */
public final class IndexSettings {

    public static final IndexSettings BTREE = new IndexSettings("BTREE");

    private final String kind;

    private IndexSettings(String kind) {
        this.kind = kind;
    }

    public String toString() {
        return kind;
    }
}
