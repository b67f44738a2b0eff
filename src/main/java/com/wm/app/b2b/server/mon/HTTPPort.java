/*
 * Builds the monitoring object for one HTTP listener. Unlike the property-based ports, it reads
 * its key, package and status from the listener object itself. The constructor forwards every
 * value to ISPort unchanged.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * A monitored HTTP listener.
 */
public class HTTPPort extends ISPort
{
	/**
	 * The listener's key becomes both the system name and the display name, and its package
	 * becomes the package name. The creation time is recorded as the last status change.
	 */
	static HTTPPort create(ServerListenerIf port, String version)
	{
		String systemName = port.getKey();
		MessageKey displayName = new MessageKey(systemName);
		MessageKey objectDescription = new MessageKey("HTTP Listener");
		// These texts keep their bundle key, so MessageKey.getValue can resolve them again later
		// and fall back to the text fetched now if the bundle has no entry.
		MessageKey contactInfo = new MessageKey(
			Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
			ISMExceptionBundle.CONTACT_LOCATION);
		MessageKey implementationVendor = new MessageKey(
			Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
			ISMExceptionBundle.IMPL_VENDOR);
		MessageKey implementationVersion = new MessageKey(version);
		// Here the status is taken from the listener object, through the getPortStatus overload
		// for ServerListenerIf, not from a property record.
		MessageKey objectStatus = getPortStatus(port);
		return new HTTPPort(systemName, displayName, objectDescription, contactInfo,
			implementationVendor, implementationVersion, objectStatus,
			System.currentTimeMillis(), port.getPackage());
	}

	HTTPPort(String systemName, MessageKey displayName, MessageKey objectDescription,
		MessageKey contactInfo, MessageKey implementationVendor,
		MessageKey implementationVersion, MessageKey objectStatus,
		long lastStatusChange, String packageName)
	{
		super(systemName, displayName, objectDescription, contactInfo,
			implementationVendor, implementationVersion, objectStatus,
			lastStatusChange, packageName);
	}
}
