package com.wm.app.b2b.server.mon;

/**
 * Base of the objects that a management console monitors: a server, package, service, port or
 * cluster. It keeps the descriptive texts given at creation; what may be read or changed is
 * decided by each kind of object.
 */
public abstract class OMIManagedObject {

    MessageKey gDisplayName;
    MessageKey gObjectDescription;
    MessageKey gContactInfo;
    MessageKey gImplementationVendor;
    MessageKey gImplementationVersion;
    MessageKey gObjectStatus;
    long gLastStatusChange;
    String gSystemName;

    OMIManagedObject(MessageKey displayName, MessageKey objectDescription, MessageKey contactInfo,
            MessageKey implementationVendor, MessageKey implementationVersion, MessageKey objectStatus,
            long lastStatusChange, String systemName) {
        gDisplayName = displayName;
        gObjectDescription = objectDescription;
        gContactInfo = contactInfo;
        gImplementationVendor = implementationVendor;
        gImplementationVersion = implementationVersion;
        gObjectStatus = objectStatus;
        gLastStatusChange = lastStatusChange;
        gSystemName = systemName;
    }

    /** The name under which the console shows the object. */
    public LString getDisplayName() throws ISMException {
        if (!permitGet())
            throw new ResourceAccessException(getResourceName());
        return gDisplayName == null ? null : gDisplayName.toLString();
    }

    /** The object's current status, one of OPERATIONAL, INACTIVE, FAILED or UNKNOWN. */
    public abstract String getObjectStatus() throws ISMException;

    /** Time of the last change of status, in milliseconds since 1970. */
    public long getLastStatusChange() throws ISMException {
        if (!permitGet())
            throw new ResourceAccessException(getResourceName());
        return gLastStatusChange;
    }

    /** Whether the caller may read the object's attributes. */
    abstract boolean permitGet();

    /** Whether the caller may change the object's attributes. */
    abstract boolean permitSet();

    /** The name of the resource that access is checked against, for access errors. */
    abstract String getResourceName();
}
