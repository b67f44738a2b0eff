package com.zallador.security.sin.jaas.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One login module of a login context: its class name, control flag and options.
 */
public class SAGLoginModuleEntry {

    private final String name;
    private final String controlFlag;
    private final List<SAGLoginModuleOption> options = new ArrayList<SAGLoginModuleOption>();

    public SAGLoginModuleEntry(String name, String controlFlag) {
        this.name = name;
        this.controlFlag = controlFlag;
    }

    public String getName() {
        return name;
    }

    /** "required", "requisite", "sufficient" or "optional". */
    public String getControlFlag() {
        return controlFlag;
    }

    public List<SAGLoginModuleOption> getOptions() {
        return options;
    }

    void addOption(SAGLoginModuleOption option) {
        options.add(option);
    }
}
