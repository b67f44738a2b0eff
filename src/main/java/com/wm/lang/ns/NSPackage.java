package com.wm.lang.ns;

import java.io.Serializable;

/**
 * A package: a named unit of the namespace whose nodes are loaded from and saved to its folder.
 */
public abstract class NSPackage implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;

    protected NSPackage(String name) {
        this.name = name;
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
