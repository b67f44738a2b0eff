package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.PackageManager;

/**
 * Picks the package loader: the parallel one when watt.server.package.parallel.load is true (on
 * watt.server.package.parallel.threads threads), else the serial one.
 */
public class PackageLoaderFactory {

    public static final String KEY_PACKAGE_PARALLEL_THREADS = "watt.server.package.parallel.threads";
    public static final String DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS = "1";

    private PackageLoaderFactory() {
    }

    public static AbstractPackageLoader createPackageLoader() {
        return Boolean.getBoolean(PackageManager.KEY_PACKAGE_PARALLEL_LOAD) ? new ParallelPackageLoader() : new SerialPackageLoader();
    }
}
