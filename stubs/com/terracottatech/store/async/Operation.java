// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.async;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * The result of an operation that runs in the background.
 */
public interface Operation<T> {

    T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;
}
