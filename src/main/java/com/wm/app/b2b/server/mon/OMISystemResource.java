package com.wm.app.b2b.server.mon;

/**
 * A monitored object that can be started, stopped and restarted from the console.
 */
public abstract class OMISystemResource extends OMIManagedObject {

    OMISystemResource(MessageKey displayName, MessageKey objectDescription, MessageKey contactInfo,
            MessageKey implementationVendor, MessageKey implementationVersion, MessageKey objectStatus,
            long lastStatusChange, String systemName) {
        super(displayName, objectDescription, contactInfo, implementationVendor, implementationVersion,
                objectStatus, lastStatusChange, systemName);
    }

    /** @return true when the resource was started */
    public abstract boolean start() throws ISMException;

    /** @return true when the resource was stopped */
    public abstract boolean stop() throws ISMException;

    /** @return true when the resource was restarted */
    public abstract boolean restart() throws ISMException;
}
