package com.wm.app.b2b.server;

/**
 * Told before and after a package is loaded or unloaded.
 */
public interface PackageListener {

    void preload(String pkgName);

    void postload(String pkgName);

    void preunload(String pkgName);

    void postunload(String pkgName);
}
