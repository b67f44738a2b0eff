/*
 * Holds one manifest three ways: its name, its raw text and its parsed content map, whose packages
 * and configurations lists the manifest processor reads.
 */
package com.zallador.is.scaffolding.manifest;

import java.util.Map;

public class ManifestData {

    private final String                manifestName;
    private final String                manifestString;
    private final Map<String, Object>   manifestContent;

    /**
     * The arguments are stored as given, so callers share the same content map and any list inside
     * it.
     */
    public ManifestData(String manifestName, String manifestString, Map<String, Object> manifestContent) {
        this.manifestName = manifestName;
        this.manifestString = manifestString;
        this.manifestContent = manifestContent;
    }

    public String getManifestName() {
        return manifestName;
    }

    public Map<String, Object> getManifestContent() {
        return manifestContent;
    }

    public String getManifestString() {
        return manifestString;
    }
}
