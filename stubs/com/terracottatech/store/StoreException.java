// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * A failure of the store client.
 */
public class StoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
