package com.wm.lang.schema;

/**
 * The keys of the W3C XML Schema names that classes mapping schema simple types implement to
 * share; the type registries here name their types themselves, so it declares none.
 */
public interface W3CKeys {
}
