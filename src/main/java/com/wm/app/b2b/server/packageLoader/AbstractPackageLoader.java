package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;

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

    /**
     * Whether the required package is there, enabled, and of a version the requirement accepts.
     */
    protected boolean properRequiredManifest(Manifest.Requires requires, Manifest required) {
        if (required == null || !required.isEnabled()) {
            return false;
        }
        String version = requires == null ? null : requires.getVersion();
        if (version == null || version.trim().length() == 0) {
            return true;
        }
        return PackageManager.checkDependencyVersion(version.trim(), required.getVersion());
    }
}
