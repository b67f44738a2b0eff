/*
 * Keeps one process-wide pool of open SFTP sessions, keyed by user alias plus creation time, and
 * closes them. addSession wraps a JSch Session or an SshClient in an SFTPSession. getSession and
 * getSessionForAlias look sessions up, and deleteSession and deleteAllSessions disconnect and drop
 * them. run makes a single sweep per call, so whatever schedules it sets how often expired
 * sessions are closed.
 */
package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.maverick.ssh.SshClient;
import com.wm.util.JournalLogger;
import com.wm.util.StackTrace;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SFTPSessionManager implements Runnable {

	
	/* 
	 * Key into the sessionPool Map is in the form <userAlias> +
	 * delimiter + session creation timestamp.
	 */
	Map<String, SFTPSession> sessionPool = new ConcurrentHashMap<String, SFTPSession>();
	/**
	 * Created eagerly, so every caller of getInstance shares this one pool.
	 */
	private static SFTPSessionManager instance = new SFTPSessionManager();
	private static final int ERROR_CLOSING_SESSION = 6;
	private static final int ERROR_SWEEPER_THREAD = 7;
	private static final int SESSION_EXPIRED = 8;
	public static final String WATT_NET_SFTP_SWEEPINTERVAL = "watt.net.sftpSweepInterval";

	public static SFTPSessionManager getInstance(){
		return instance;
	}
	
	/**
	 * Loop through the sessionPool Map and check all the entries. If any of the
	 * entries are expired and if the last call ended. close the Session and
	 * remove an entry from the Map
	 */
	@Override
	public void run() {
		try {
			SFTPSession sftpSession = null;
			// ConcurrentHashMap iterators are weakly consistent: sessions added during the sweep
			// may or may not be seen, and removing through the iterator does not throw
			// ConcurrentModificationException.
			Iterator<Map.Entry<String, SFTPSession>> mapIterator = sessionPool.entrySet().iterator();
			while (mapIterator.hasNext()) {
				Map.Entry<String, SFTPSession> entry = mapIterator.next(); // Get
																			// the
																			// session
				String sessionID = entry.getKey();
				sftpSession = entry.getValue();
				// isExpired is false for a busy session or for a timeout of zero or less, so such
				// sessions stay in the pool.
				if (sftpSession != null && sftpSession.isExpired()) {
					try {
						sftpSession.disconnect();
					} catch (Exception th) {
						logError(ERROR_CLOSING_SESSION, th);
					}
					// The entry is removed even when disconnect threw, so a broken session is not
					// tried again on the next sweep.
					mapIterator.remove();
					if (JournalLogger.isLogEnabled(147, 5)) {
						JournalLogger.logDebug(SESSION_EXPIRED, 147, new Object[] { sessionID });
					}
				}
			}
		} catch (Exception th) {
			logError(ERROR_SWEEPER_THREAD, th);
		}
	}

	public SFTPSession getSession(String sessionKey) {
		SFTPSession sftpSession = this.sessionPool.get(sessionKey);
		return sftpSession;
	}

	public String getSessionForAlias(String alias) {
		String sessionKey = null;
		SFTPSession sftpSession = null;
		Set<Map.Entry<String, SFTPSession>> entrySet = this.sessionPool.entrySet();
		Iterator<Map.Entry<String, SFTPSession>> iter = entrySet.iterator();
		while(iter.hasNext()){
			Map.Entry<String, SFTPSession> entry = iter.next();
			sessionKey = entry.getKey();
			sftpSession = entry.getValue();
			// Cutting at the last separator keeps an alias that itself contains ':' whole; for
			// example, key "a:b:1700" yields alias "a:b". The first unexpired match in iteration
			// order is returned, and it may be busy.
			int index = sessionKey.lastIndexOf(SFTPSession.SESSION_KEY_SEPARATOR);
			String sessionUserAlias = sessionKey.substring(0,index);
			
			if(alias.equals(sessionUserAlias) && !sftpSession.isExpired()){
				return sessionKey;
			} else {
				continue;
			}
			
		}
		return null;
	}
	
	public synchronized String addSession(Session jschSession, int sessionTimeout, String userAlias) throws JSchException {
		// sessionTimeout is in minutes, so 5 becomes 300000 ms. The product is computed in int, so
		// values above 35791 overflow before widening to long. Two sessions for one alias created
		// in the same millisecond share a key, and put replaces the earlier one without
		// disconnecting it.
		SFTPSession sftpSession = new SFTPSession(jschSession, userAlias, (sessionTimeout * 60 * 1000));
		String sessionkey = sftpSession.getSessionKey();
		this.sessionPool.put(sessionkey, sftpSession);
		return sessionkey;
	}
	
	public synchronized String addSession(SshClient sshClient, int sessionTimeout, String userAlias) throws Exception {
		SFTPSession sftpSession = new SFTPSession(sshClient, userAlias, (sessionTimeout * 60 * 1000));
		String sessionkey = sftpSession.getSessionKey();
		this.sessionPool.put(sessionkey, sftpSession);
		return sessionkey;
	}

	
	public void deleteSession(String sessionId) {
		if(sessionId != null){
			// Unknown or already removed ids are ignored. The entry is removed even if disconnect
			// fails.
			SFTPSession session = this.sessionPool.get(sessionId);
			if(session != null){
				try {
					session.disconnect();
				} catch (Exception th) {
					logError(ERROR_CLOSING_SESSION, th);
				}
				this.sessionPool.remove(sessionId);
				
			}
		}

	}
	
	private void logError(int errorCode, Exception th) {
		String trace = StackTrace.getStackTrace(th);
		JournalLogger.logError(errorCode, 147, new Object[] { trace });
	}

	
	public void deleteAllSessions() {
		SFTPSession sftpSession = null;
		Iterator<Map.Entry<String, SFTPSession>> mapIterator = sessionPool.entrySet().iterator();
		while (mapIterator.hasNext()) {
			Map.Entry<String, SFTPSession> entry = mapIterator.next(); // Get the session
			sftpSession = entry.getValue();
			if (sftpSession != null) {
				try {
					sftpSession.disconnect();
				} catch (Exception th) {
					logError(ERROR_CLOSING_SESSION, th);
				}
			mapIterator.remove();
			}
		}		
	}

}
