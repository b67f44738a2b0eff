package com.wm.app.b2b.server;

/**
 * Told before and after the server class loader adds, resets or drops a package's classes.
 * A defunct listener is skipped.
 */
public interface ServerClassLoaderListener {

    boolean isDefunct();

    void preAddPackage(String pkgName);

    void postAddPackage(String pkgName);

    void preDeletePackage(String pkgName);

    void postDeletePackage(String pkgName);

    void preReset(String pkgName);

    void postReset(String pkgName);

    void preReset(String pkgName, boolean fromResetClasses);

    void postReset(String pkgName, boolean fromResetClasses);
}
