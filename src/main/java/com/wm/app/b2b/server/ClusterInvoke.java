package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cluster.ClusterManager;

/**
 * Cluster invoke: whether a change (such as suspending a trigger) is applied across the
 * servers of the cluster. It is on only on a cluster-aware server.
 */
public class ClusterInvoke {

    private ClusterInvoke() {
    }

    public static boolean isFeatureEnabled() {
        return ClusterManager.isClusterAware();
    }
}
