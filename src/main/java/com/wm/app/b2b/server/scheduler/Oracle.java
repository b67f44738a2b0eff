/*
 * Names the Oracle database type by handing the key "oracle" to DBCommonType.
 */
package com.wm.app.b2b.server.scheduler;

public class Oracle extends DBCommonType {
    public Oracle() {
        super("oracle");
    }
}
