package com.zallador.dcc.version;

/**
 * The version of a component's schema that the configurator is to bring a database to.
 */
public final class DCCVersion {

    /** The newest version for which scripts are installed. */
    public static final DCCVersion LATEST = new DCCVersion("latest");

    private final String name;

    private DCCVersion(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
