package com.wm.lang.ns.rsd;

/**
 * How an array parameter is written in one value: comma, space, tab or pipe separated (csv,
 * ssv, tsv, pipes), or as the parameter repeated (multi). getValue is the separator as a regular
 * expression.
 */
public enum CollectionFormat {
    csv(","), ssv(" "), tsv("\t"), pipes("\\|"), multi(",");

    private final String value;

    CollectionFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
