/*
 * Copies the eight string values of one release registry entry, read under PackageReleaseManager's
 * key constants, into final fields when it is built, and serves them through getters. Nothing is
 * read from the entry after the constructor returns, so later changes to that IData are not seen.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * One release of a package as its release registry entry records it: the source package, the
 * version, build and patches, the server and JVM it was made on, when and why.
 */
public class ReleaseEntryInfo {

    private final String sourcePkgName;
    private final String releaseVersion;
    private final String buildNumber;
    private final String patchNumbers;
    private final String timeStamp;
    private final String serverVersion;
    private final String jvmVersion;
    private final String description;

    public ReleaseEntryInfo(IData entry) {
        // A null entry gives a null cursor, and get then returns null for every field, so all
        // getters return null instead of the constructor failing.
        IDataCursor c = entry == null ? null : entry.getCursor();
        sourcePkgName = get(c, PackageReleaseManager.SOURCE_PKG_NAME_KEY);
        releaseVersion = get(c, PackageReleaseManager.RELEASE_VERSION_KEY);
        buildNumber = get(c, PackageReleaseManager.BUILD_KEY);
        patchNumbers = get(c, PackageReleaseManager.PATCH_NUMS_KEY);
        timeStamp = get(c, PackageReleaseManager.TIMESTAMP_KEY);
        serverVersion = get(c, PackageReleaseManager.B2B_SERVER_VERSION);
        jvmVersion = get(c, PackageReleaseManager.JVM_VERSION_KEY);
        description = get(c, PackageReleaseManager.DESCRIPTION_KEY);
        // The cursor is released once all values are read; no field keeps it.
        if (c != null) {
            c.destroy();
        }
    }

    /**
     * A key missing from the entry gives null through IDataUtil.getString, the same as a null
     * cursor does.
     */
    private static String get(IDataCursor c, String key) {
        return c == null ? null : IDataUtil.getString(c, key);
    }

    public String getSourcePkgName() {
        return sourcePkgName;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getPatchNumbers() {
        return patchNumbers;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getJVMVersion() {
        return jvmVersion;
    }

    public String getDescription() {
        return description;
    }
}
