/*
 * Builds the monitoring object for one Socket listener from its key, its package and its property
 * record. create works out the descriptive texts and the status, and the constructor passes them
 * to ISPort as they are.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;

/**
 * A monitored Socket listener, described by the administrative properties of the listener.
 */
public class SocketPort extends ISPort
{
	/**
	 * The key is both the system name and the display name, and version becomes the implementation
	 * version. The last status change is set to the current time.
	 */
	static SocketPort create(String key, String pkg, IData props, String version)
	{
		MessageKey displayName = new MessageKey(key);
		MessageKey objectDescription = new MessageKey("Socket Listener");
		// The contact and vendor texts keep their bundle key, so MessageKey.getValue can look them
		// up again and use this text as the fallback when the lookup gives null or the key.
		MessageKey contactInfo = new MessageKey(
			Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
			ISMExceptionBundle.CONTACT_LOCATION);
		MessageKey implementationVendor = new MessageKey(
			Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
			ISMExceptionBundle.IMPL_VENDOR);
		MessageKey implementationVersion = new MessageKey(version);
		// The status comes from the listener's property record, through the inherited
		// getPortStatus.
		MessageKey objectStatus = getPortStatus(props);
		return new SocketPort(key, displayName, objectDescription, contactInfo,
			implementationVendor, implementationVersion, objectStatus,
			System.currentTimeMillis(), pkg);
	}

	SocketPort(String systemName, MessageKey displayName, MessageKey objectDescription,
		MessageKey contactInfo, MessageKey implementationVendor,
		MessageKey implementationVersion, MessageKey objectStatus,
		long lastStatusChange, String packageName)
	{
		super(systemName, displayName, objectDescription, contactInfo,
			implementationVendor, implementationVersion, objectStatus,
			lastStatusChange, packageName);
	}
}
