/*
 * Holds placeholder values and replaces each ${name} in a script text with its value.
 */
package com.zallador.dcc.sql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values that replace the placeholders ${name} in the configurator's scripts.
 */
public class ScriptSubstitutions {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void put(String name, String value) {
        values.put(name, value);
    }

    public String apply(String script) {
        String s = script;
        // Replacements run in the order the names were first put, each on the previous result, so
        // an earlier value that contains a later placeholder is replaced too.
        for (Map.Entry<String, String> e : values.entrySet())
            s = s.replace("${" + e.getKey() + "}", e.getValue());
        return s;
    }
}
