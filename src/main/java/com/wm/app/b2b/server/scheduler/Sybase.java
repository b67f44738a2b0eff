/*
 * Names the Sybase database type by handing the key "sybase" to DBCommonType.
 */
package com.wm.app.b2b.server.scheduler;

public class Sybase extends DBCommonType {
    public Sybase() {
        super("sybase");
    }
}
