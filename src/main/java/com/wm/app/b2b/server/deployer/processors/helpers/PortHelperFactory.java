package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.util.Values;

/**
 * Is a lookup map for <code>PortHelper</code> implementations.
 *
 */
public class PortHelperFactory {
	
	/**
	 * Returns a fresh port helper based on the port type.
	 * @param protocol protocol string, used for port list differentiation
	 * @param port port bean element
	 * @param componentConfig config that will be used by the helper to grab port data
	 * @return a port helper to begin port element extraction, or null for an unknown protocol
	 */
	public static PortHelper getPortHelper(String protocol, Values port, ComponentConfig componentConfig){
		// Protocol matching is case-insensitive. Callers must handle the null returned for any
		// protocol not listed here.
		if ("HTTP".equalsIgnoreCase(protocol))
			return new HttpPortHelper(port, componentConfig);
		else if("HTTPS".equalsIgnoreCase(protocol))
			return new HttpsPortHelper(port, componentConfig);
		else if("FTP".equalsIgnoreCase(protocol))
			return new FtpPortHelper(port, componentConfig);
		else if("FTPS".equalsIgnoreCase(protocol))
			return new FtpsPortHelper(port, componentConfig);
		else if("FilePolling".equalsIgnoreCase(protocol))
			return new FilePollingPortHelper(port, componentConfig);
		else if("Email".equalsIgnoreCase(protocol))
			return new EmailPortHelper(port, componentConfig);
		else if ("WebSocket".equalsIgnoreCase(protocol))
            return new WebSocketPortHelper(port, componentConfig);
		else if ("WebSocketSecure".equalsIgnoreCase(protocol))
            return new WebSocketSecurePortHelper(port, componentConfig);
		
			return null;
	}

}
