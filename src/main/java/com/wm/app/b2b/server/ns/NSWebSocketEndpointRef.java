/*
 * Repoints each WebSocket endpoint handler bound to oldName at newName, then re-registers the
 * endpoint so its current handler names take effect.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWebSocketEndpoint;

public class NSWebSocketEndpointRef {

    public static boolean changeReferences(NSWebSocketEndpoint nsWebSocketEndpoint, NSName oldName, NSName newName) {
        // Each handler holds a service name as a string; unset handlers are null and are skipped
        // by the checks below.
        String onConnectSvc = nsWebSocketEndpoint.getOnConnect();
        String onCloseSvc = nsWebSocketEndpoint.getOnClose();
        String onTextSvc = nsWebSocketEndpoint.getOnText();
        String onBinarySvc = nsWebSocketEndpoint.getOnBinary();
        String onErrorSvc = nsWebSocketEndpoint.getOnError();

        // The same service may be bound to several handlers, so each one is checked
        if (onConnectSvc != null && (onConnectSvc.equals(oldName.toString()))) {
            nsWebSocketEndpoint.setOnConnect(newName.toString());
        }
        if (onCloseSvc != null && (onCloseSvc.equals(oldName.toString()))) {
            nsWebSocketEndpoint.setOnClose(newName.toString());
        }
        if (onTextSvc != null && (onTextSvc.equals(oldName.toString()))) {
            nsWebSocketEndpoint.setOnText(newName.toString());
        }
        if (onBinarySvc != null && (onBinarySvc.equals(oldName.toString()))) {
            nsWebSocketEndpoint.setOnBinary(newName.toString());
        }
        if (onErrorSvc != null && (onErrorSvc.equals(oldName.toString()))) {
            nsWebSocketEndpoint.setOnError(newName.toString());
        }

        // Re-registration runs even when no handler matched, and the method returns true either
        // way, so callers learn nothing about whether anything changed.
        nsWebSocketEndpoint.unregister();
        nsWebSocketEndpoint.register();
        return true;
    }
}
