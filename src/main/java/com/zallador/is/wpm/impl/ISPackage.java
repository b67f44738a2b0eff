package com.zallador.is.wpm.impl;

import com.zallador.is.wpm.api.IPackage;

/** A package of this server, by name and version. */
public class ISPackage implements IPackage {

    private final String name;
    private final String version;

    public ISPackage(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
