/*
 * Singleton task run by the scheduler that removes cached entries whose last access is at least
 * expiryTime old, so their sessions are logged again on next use. It iterates SSLSessionLogger's
 * concurrent map directly, so removals can overlap with log calls.
 */
package com.wm.app.b2b.server.ssllog;

import java.util.Iterator;
import java.util.Map;

public class SSLSessionSweeper implements Runnable {

    private static SSLSessionSweeper instance = new SSLSessionSweeper();

    public static SSLSessionSweeper getInstance() {
	return instance;
    }

    private SSLSessionSweeper() {
    }

    @Override
    public void run() {
	Map<String, SSLSessionLogEntry> sessions = SSLSessionLogger
		.getSessions();
	int expiryTime = SSLSessionLogger.getExpiryTime();
	if (sessions != null && !sessions.isEmpty()) {
	    Iterator<Map.Entry<String, SSLSessionLogEntry>> itr = sessions
		    .entrySet().iterator();
	    while (itr.hasNext()) {
		Map.Entry<String, SSLSessionLogEntry> entry = itr.next();
		SSLSessionLogEntry val = entry.getValue();
		if (System.currentTimeMillis() - val.getLastAccessTime() >= expiryTime) {
		    itr.remove();
		}
	    }
	}

    }

}
