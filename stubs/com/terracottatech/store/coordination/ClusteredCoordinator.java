// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.coordination;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.terracotta.connection.ConnectionException;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * Keeps the members of a cluster of servers: build() fails its connect, as no store server can
 * be had here.
 */
public interface ClusteredCoordinator extends AutoCloseable {

    static Builder coordinator(URI uri, String clusterName, String memberName, ExecutorService executor) {
        return () -> {
            throw new ConnectionException(new java.io.IOException("No clustered store store server can be reached at " + uri));
        };
    }

    Set<String> getMembers();

    interface Builder {
        ClusteredCoordinator build() throws ConnectionException;
    }
}
