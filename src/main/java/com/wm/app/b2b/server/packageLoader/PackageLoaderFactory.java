package com.wm.app.b2b.server.packageLoader;

/**
 * Picks the package loader: the parallel one when watt.server.package.parallel.threads asks for
 * more than one thread, else the serial one.
 */
public class PackageLoaderFactory {

    public static final String KEY_PACKAGE_PARALLEL_THREADS = "watt.server.package.parallel.threads";
    public static final String DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS = "1";

    private PackageLoaderFactory() {
    }

    public static AbstractPackageLoader createPackageLoader() {
        int threads;
        try {
            threads = Integer.parseInt(System.getProperty(KEY_PACKAGE_PARALLEL_THREADS,
                    DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS).trim());
        } catch (NumberFormatException e) {
            threads = 1;
        }
        return threads > 1 ? new ParallelPackageLoader() : new SerialPackageLoader();
    }
}
