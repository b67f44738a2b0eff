/*
 * Holds one immutable option name and value; the parser stores quoted values without their quotes.
 */
package com.zallador.security.sin.jaas.util;

/**
 * One option of a login module entry (name=value).
 */
public class SAGLoginModuleOption {

    private final String name;
    private final String value;

    public SAGLoginModuleOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
