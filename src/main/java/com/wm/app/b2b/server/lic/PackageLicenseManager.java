package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.server.PackageState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides which packages may load under the licence, and keeps the packages' states and
 * dependencies for that decision. A package that the licence key names as unlicensed (the
 * sales component's list) does not load, nor may another package depend on it.
 */
public class PackageLicenseManager {

    private static final Map<String, PackageState> states = new HashMap<String, PackageState>();
    private static final Map<String, Set<String>> dependencies = new HashMap<String, Set<String>>();

    private PackageLicenseManager() {
    }

    private static Set<String> getUnlicensedPackages() {
        Set<String> out = new HashSet<String>();
        String list = LicUtil.getData(LicUtil.getComponentInfo("SalesInfo"), "UnlicensedPackages");
        if (list != null) {
            for (String p : list.split("[,;\\s]+")) {
                if (p.length() > 0) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** Whether the named package may be loaded. */
    public static synchronized boolean loadPackage(String pkgName) {
        return pkgName != null && !getUnlicensedPackages().contains(pkgName);
    }

    public static synchronized void setPackageState(String pkgName, PackageState state) {
        if (pkgName == null) {
            return;
        }
        if (state == null) {
            states.remove(pkgName);
        } else {
            states.put(pkgName, state);
        }
    }

    /** Records that parentPkg requires pkg; refused when pkg may not be loaded. */
    public static synchronized boolean addDependency(String parentPkg, String pkg) {
        if (!loadPackage(pkg)) {
            return false;
        }
        Set<String> deps = dependencies.get(parentPkg);
        if (deps == null) {
            deps = new HashSet<String>();
            dependencies.put(parentPkg, deps);
        }
        deps.add(pkg);
        return true;
    }
}
