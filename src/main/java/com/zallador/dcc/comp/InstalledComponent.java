package com.zallador.dcc.comp;

/**
 * A component whose schema is installed in a database, and its version: the name of the last
 * script that was run for it.
 */
public class InstalledComponent {

    private final String name;
    private final String version;

    public InstalledComponent(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String toString() {
        return name + " " + version;
    }
}
