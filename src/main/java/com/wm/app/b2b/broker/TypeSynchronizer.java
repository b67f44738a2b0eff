package com.wm.app.b2b.broker;

/**
 * The synchronization of document types with their provider definitions; verbose() tells whether
 * it traces its work (watt.server.typeSynchronizer.verbose).
 */
public final class TypeSynchronizer {

    private TypeSynchronizer() {
    }

    public static boolean verbose() {
        return com.wm.util.Config.getBooleanProperty(false, "watt.server.typeSynchronizer.verbose");
    }
}
