/*
 * Supplies the type name "tibero" to the shared DBCommonType base class.
 */
package com.wm.app.b2b.server.scheduler;

/**
 * Tibero database functions
 */
public class Tibero extends DBCommonType
{
    public Tibero()
    {
        super("tibero");
    }
}
