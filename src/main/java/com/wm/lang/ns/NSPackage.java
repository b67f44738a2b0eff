package com.wm.lang.ns;

import java.io.Serializable;

/**
 * A package: a named unit of the namespace whose nodes are loaded from and saved to its folder.
 */
public abstract class NSPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    /** 1 a plain package, 2 one with its own libraries folder. */
    protected int packageType = 1;

    protected NSPackage(String name) {
        this.name = name;
    }

    public int getPackageType() {
        return packageType;
    }

    public void setPackageType(int packageType) {
        this.packageType = packageType;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }
}
