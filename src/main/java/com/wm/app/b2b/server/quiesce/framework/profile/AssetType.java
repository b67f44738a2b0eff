/*
 * Kinds of asset an Asset can have; Asset's static block gives each constant a display label.
 */
package com.wm.app.b2b.server.quiesce.framework.profile;

/**
 * Enum Type for Asset.
 */

public enum AssetType {
    PORT, 
    SCHEDULED_TASK, 
    GD, 
    PACKAGE,
    JMS_CONNECTION_ALIAS,
    WM_MESSAGING_ALIAS,
    COMMON_MESSAGING_ALIAS,
    CLUSTER,
    ALERTING,
    STATISTICS_DATA_COLLECTOR,
    SYSTEM_TASKS,
    AUDIT_LOGGING; 
}
