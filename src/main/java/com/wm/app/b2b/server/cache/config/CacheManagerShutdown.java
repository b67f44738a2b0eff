package com.wm.app.b2b.server.cache.config;

import com.wm.util.JournalLogger;

import net.sf.ehcache.CacheManager;

/**
 * Shuts one cache manager down, so that the managers of the server can be shut down side by side.
 */
public class CacheManagerShutdown implements Runnable {

	private final CacheManager cm;

	public CacheManagerShutdown(CacheManager cm) {
		this.cm = cm;
	}

	public void run() {
		try {
			cm.shutdown();
		} catch (Exception e) {
			JournalLogger.logDebugPlus(3, 9999, 17, "Cache manager " + cm.getName() + " failed to shut down: " + e);
		}
	}
}
