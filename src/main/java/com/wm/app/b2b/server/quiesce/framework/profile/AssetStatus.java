package com.wm.app.b2b.server.quiesce.framework.profile;

/**
 * The state of an asset: physically, whether it runs now; logically, whether it is meant to run
 * once the server is active again.
 */
public enum AssetStatus {
    PHYSICALLY_ENABLED,
    PHYSICALLY_DISABLED,
    LOGICALLY_ENABLED,
    LOGICALLY_DISABLED
}
