/*
 * Holds a login context's name and its module entries in the order they were added; equality and
 * hash use the name alone, so a set keeps one entry per name.
 */
package com.zallador.security.sin.jaas.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A named login context of a JAAS configuration file with its login modules in order.
 */
public class SAGLoginContextEntry {

    private final String name;
    private final List<SAGLoginModuleEntry> modules = new ArrayList<SAGLoginModuleEntry>();

    public SAGLoginContextEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show in this entry.
     */
    public List<SAGLoginModuleEntry> getModules() {
        return modules;
    }

    public SAGLoginModuleEntry getModule(int i) {
        return modules.get(i);
    }

    /**
     * Package-private: only code in this package can add modules.
     */
    void addModule(SAGLoginModuleEntry module) {
        modules.add(module);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SAGLoginContextEntry && name.equals(((SAGLoginContextEntry) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
