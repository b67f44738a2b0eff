package com.wm.app.b2b.server.deployer.auto;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.packageLoader.SerialPackageLoader;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Generates load order (using SerialPackageLoader) of package candidates for installation
 * by reading manifests of each of the package to determine dependencies.
 *
 * This is used by AutoPackageDeployer to generate a load order for all the successful packages,
 * installed from replicate/autodeploy folder for the current run & activate them in order.
 */
class LoadOrderGenerator {

    /**
     * Generates load order (using SerialPackageLoader) of package candidates for installation
     * by reading manifests of each of the package to determine dependencies.
     */
    String[] generate(Collection<String> activationCandidates) {
        Hashtable<String, Manifest> gManifests = new Hashtable<>();
        for (String activationCandidate : activationCandidates) {
            Manifest manifest = PackageManager.getManifest(activationCandidate);
            gManifests.put(activationCandidate, manifest);
        }

        // Get the load order using the serial package loader.
        SerialPackageLoader loader = new SerialPackageLoader();
        // The loader orders names so that dependencies come before their dependents.
        return loader.getLoadOrder(gManifests);
    }


}
