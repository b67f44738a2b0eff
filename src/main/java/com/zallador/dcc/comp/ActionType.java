package com.zallador.dcc.comp;

/**
 * What the configurator does with a component's schema.
 */
public enum ActionType {
    /** Creates the schema in a database that does not have it. */
    CREATE,
    /** Brings an existing schema up to a newer version. */
    MIGRATE
}
