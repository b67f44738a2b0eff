package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;

import java.util.Hashtable;
import java.util.List;

/**
 * Puts the packages in the order their requirements give and loads them.
 */
public abstract class AbstractPackageLoader {

    /**
     * The names of the loadable packages, each after the packages it requires.
     */
    public abstract String[] getLoadOrder(Hashtable<String, Manifest> gManifests);

    /**
     * The dependency graph of the packages by name; the packages that require nothing are added to
     * gNodesWithNoDeps.
     */
    public abstract Hashtable<String, GraphNode> makeGraph(Hashtable<String, Manifest> gManifests,
            List<GraphNode> gNodesWithNoDeps);

    public abstract void loadPackages(Hashtable<String, Manifest> gManifests, boolean isSafeBoot, boolean offline);
}
