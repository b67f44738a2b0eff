// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.manager;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * How a dataset manager treats the datasets of its configuration.
 */
public enum ConfigurationMode {
    /** Creates the datasets that are missing and validates the others. */
    AUTO,
    CREATE,
    VALIDATE
}
