// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * The connection to the server was lost and could not be made again.
 */
public class StoreReconnectFailedException extends StoreException {

    private static final long serialVersionUID = 1L;

    public StoreReconnectFailedException(String message) {
        super(message);
    }
}
