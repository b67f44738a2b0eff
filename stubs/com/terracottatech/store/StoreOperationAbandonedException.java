// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * An operation was given up; it may or may not have been applied.
 */
public class StoreOperationAbandonedException extends StoreException {

    private static final long serialVersionUID = 1L;

    public StoreOperationAbandonedException(String message) {
        super(message);
    }
}
