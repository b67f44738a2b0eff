package com.talrero.deployer.common.acdl;

/**
 * Helpers for asset composite descriptors.
 */
public final class AcdlUtils {

    private AcdlUtils() {
    }

    /**
     * Tells whether the named asset ships with the runtime of the given namespace (so that it is
     * never deployed as a dependency). Component names use '.' in place of ':'.
     */
    public static boolean isNativeAsset(String assetName, AcdlConstants.SAGApplicationNs ns) {
        if (assetName == null || ns == null) {
            return false;
        }
        String name = assetName.replace(':', '.');
        for (String prefix : ns.getNativePrefixes()) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
