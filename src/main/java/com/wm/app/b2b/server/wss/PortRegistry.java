package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;

import java.util.ArrayList;

/**
 * Holds the HTTP and HTTPS listener port keys used by web services.
 */
public class PortRegistry {
	/**
	 * Explicitly configured port keys; null or empty means fall back to discovering listeners.
	 */
	protected static String[] httpPortKey;
	protected static String[] httpsPortKey;

	/**
	 * Set the port key of the HTTP protocol transport.
	 */
	public synchronized static void setHttpPortKey(String... key) {
		httpPortKey = key;
	}

	/**
	 * Return the port key of the HTTP protocol transport that is currently active.
	 */
	public synchronized static String[] getHttpPortKey() {
		return getHttpPortKey(false);
	}

	/**
	 * Configured HTTP keys are used only when wsdExists is false and either protocol has keys;
	 * this can return null or empty when only HTTPS keys are set.
	 */
	public synchronized static String[] getHttpPortKey(boolean wsdExists) {
		// Otherwise the primary listener wins if it is HTTP, else all HTTP listeners are returned.
		if (!wsdExists && ((httpPortKey != null && httpPortKey.length != 0) || (httpsPortKey != null && httpsPortKey.length != 0)))
			return httpPortKey;
		else {
			// Locate the primary listener. If the primary listener is an HTTP listener, return its key.
			ServerListenerIf listener = ListenerAdmin.getPrimaryListener();
			if (listener != null && listener.getProtocol().equals("HTTP"))
				return new String[]{listener.getKey()};

			// If we get here, the primary listener is not an HTTP listener, so find the HTTP listeners and return
			// their listener keys.
			return findListeners("HTTP");
		}
	}

	/**
	 * Return the configured HTTP port keys, or the keys of all HTTP listeners if none are set.
	 */
	public synchronized static String[] getAllHttpPortKeys() {
		if (httpPortKey != null && httpPortKey.length != 0)
			return httpPortKey;
		else {
			return findListeners("HTTP");
		}
	}

	/**
	 * Return the configured HTTPS port keys, or the keys of all HTTPS listeners if none are set.
	 */
	public synchronized static String[] getAllHttpsPortKeys() {
		if (httpsPortKey != null && httpsPortKey.length != 0)
			return httpsPortKey;
		else {
			return findListeners("HTTPS");
		}
	}

	/**
	 * Get the listener instances for those HTTP listeners that are used by web services.
	 *
	 */
	public synchronized static ServerListenerIf[] getHttpListener() {
		return getHttpListener(false);
	}

	/**
	 * Keys that resolve to no listener, or to the primary one, add the primary listener once at
	 * the end, so it is never duplicated.
	 */
	public synchronized static ServerListenerIf[] getHttpListener(boolean wsdExists) {
		ArrayList<ServerListenerIf> retval = new ArrayList<ServerListenerIf>();

		boolean containsPrimaryListener = false;

		String[] keys = getHttpPortKey(wsdExists);
		if (keys == null)
			keys = new String[0];
		for(String key : keys) {
			ServerListenerIf listener = ListenerAdmin.getListener(key);

			if (listener != null && !ListenerAdmin.isPrimaryListener(listener))
				retval.add(listener);
			else
				containsPrimaryListener = true;
		}

		if (containsPrimaryListener)
			retval.add(ListenerAdmin.getPrimaryListener());

		return retval.toArray(new ServerListenerIf[retval.size()]);
	}


	
	/**
	 * Set the port key of the HTTPS protocol transport.
	 */
	public synchronized static void setHttpsPortKey(String... key) {
		httpsPortKey = key;
	}

	/**
	 * Return the port key of the HTTPS protocol transport that is currently active.
	 */
	public synchronized static String[] getHttpsPortKey() {
		return getHttpsPortKey(false);
	}

	public synchronized static String[] getHttpsPortKey(boolean wsdExists) {
		// Unlike the HTTP version, a set but empty HTTPS array is returned as is.
		if (!wsdExists && httpsPortKey != null) {
			return httpsPortKey;
		} else {
			// Locate the primary listener. If the primary listener is an HTTPS listener, return its key.
			ServerListenerIf listener = ListenerAdmin.getPrimaryListener();
			if (listener != null && listener.getProtocol().equals("HTTPS"))
				return new String[]{listener.getKey()};

			// If we get here, the primary listener is not an HTTPS listener, so find the HTTPS listeners and return
			// their listener keys.
			return findListeners("HTTPS");
		}
	}

	public synchronized static ServerListenerIf[] getHttpsListener() {
		return getHttpsListener(false);
	}

	public synchronized static ServerListenerIf[] getHttpsListener(boolean wsdExists) {
		ArrayList<ServerListenerIf> retval = new ArrayList<ServerListenerIf>();

		boolean containsPrimaryListener = false;

		String[] keys = getHttpsPortKey(wsdExists);
		for(String key : keys) {
			ServerListenerIf listener = ListenerAdmin.getListener(key);

			if (listener != null && !ListenerAdmin.isPrimaryListener(listener))
				retval.add(listener);
			else
				containsPrimaryListener = true;
		}

		if (containsPrimaryListener)
			retval.add(ListenerAdmin.getPrimaryListener());

		return retval.toArray(new ServerListenerIf[retval.size()]);
	}

	/**
	 * Never returns an empty array: with no match it returns a single null key, so callers looping
	 * over keys see one null entry.
	 */
	private static String[] findListeners(String protocol) {
		ArrayList<String> matchingListeners = new ArrayList<String>();
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();
		for(ServerListenerIf l : listeners) {
			if (protocol.equals(l.getProtocol()))
				matchingListeners.add(l.getKey());
		}

		if (matchingListeners.size() > 0)
			return matchingListeners.toArray(new String[matchingListeners.size()]);
		else
			return new String[]{null};
	}
}
