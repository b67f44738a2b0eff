/*
 * Names the Derby database type by handing the key "derby" to DBCommonType.
 */
package com.wm.app.b2b.server.scheduler;

public class Derby extends DBCommonType {
    public Derby() {
        super("derby");
    }
}
