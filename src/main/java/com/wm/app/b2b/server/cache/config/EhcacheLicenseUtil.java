package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.lic.LicUtil;

/**
 * Licence checks of the caching features.
 */
public final class EhcacheLicenseUtil {

    /** The licence component that grants off-heap (BigMemory) caches. */
    static final String BIG_MEMORY_COMPONENT = "BigMemory";

    private EhcacheLicenseUtil() {
    }

    /** Whether the server's licence key grants BigMemory and has not expired for it. */
    public static boolean isBigMemoryLicensed() {
        // LICcheckExpiration answers true when the component is expired or not licensed
        return !LicUtil.LICcheckExpiration(BIG_MEMORY_COMPONENT);
    }
}
