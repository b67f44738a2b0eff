package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.maverick.ssh.SshClient;
import com.sshtools.sftp.SftpClient;

public class SFTPSession {


	/*
	 * Timeout attribute stores the session timeout interval in milliseconds.
	 * lastCall stores the timestamp in milliseconds when this session was last
	 * called. If the difference between (now - lastCall >= timeout) the session
	 * is eligible for deletion.
	 */
	private long lastCall;
	private long timeout;
	
	private Channel sftpChannel;
	private String sessionKey;

	private SftpClient sftpClient;
	private SshClient sshClient;
	private String sftpVersion = "v1";

	/**
	 * isBusy flag controls if a particular session is currently in use. It is
	 * assumed that only 1 request at a time will use an SFTPSession object.
	 */
	private boolean isBusy;

	static final String SESSION_KEY_SEPARATOR = ":";

	public SFTPSession(Session jschSession, String userAlias, long sessionTimeout) throws JSchException {
		// The channel is opened and connected while the session is created, so a failure throws
		// before the object exists.
		sftpChannel = jschSession.openChannel("sftp");
		this.timeout = sessionTimeout;
		int connectTimeout = jschSession.getTimeout();
		sftpChannel.connect(connectTimeout);
		this.lastCall = System.currentTimeMillis();
		// With a count of 1 and the interval set to the session timeout, one unanswered keep-alive
		// ends the underlying session. The cast to int overflows for timeouts above about 24.8
		// days.
		jschSession.setServerAliveCountMax(1); // max number of alive messages
		jschSession.setServerAliveInterval((int) sessionTimeout); // interval between two alive messages is the session timeout
		// The key is the user alias, then ":", then the creation millis. SFTPSessionManager splits
		// it at the last ":", so an alias that itself contains ":" still parses.
		this.sessionKey = userAlias + SESSION_KEY_SEPARATOR + lastCall;
	}

	public SFTPSession(SshClient sshClient, String userAlias, long sessionTimeout) throws Exception {
		this.sftpVersion = "v2";
		this.sftpClient = new SftpClient(sshClient);
		this.sshClient = sshClient;
		this.timeout = sessionTimeout;
		this.lastCall = System.currentTimeMillis();
		this.sessionKey = userAlias + SESSION_KEY_SEPARATOR + lastCall;

	}

	public SftpClient getSftpClient() {
		return this.sftpClient;
	}

	public String getSftpVersion() {
		return this.sftpVersion;
	}
	
	public ChannelSftp getSftpChannel() {
		return (ChannelSftp)sftpChannel;
	}

	public long getTimeout() {
		return timeout;
	}

	public synchronized void disconnect() throws Exception {
		// Only the client of the matching version is non-null, so the branch must follow
		// sftpVersion.
		if ("v2".equals(sftpVersion)) {
			this.sftpClient.quit();
			this.sshClient.disconnect();
		} else {
			this.sftpChannel.disconnect();
			this.sftpChannel.getSession().disconnect();
		}
	}

	public synchronized boolean isBusy() {
		return isBusy;
	}

	/**
	 * Returns false if the session is already busy, giving one user at a time. The idle timer
	 * restarts on both start and end.
	 */
	public synchronized boolean startSession() {
		if (!isBusy) {
			this.lastCall = System.currentTimeMillis();
			isBusy = true;
			return true;
		}
		return false;
	}

	public synchronized boolean endSession() {
		if (isBusy) {
			this.lastCall = System.currentTimeMillis();
			isBusy = false;
			return true;
		}
		return false;
	}

	public synchronized boolean isExpired() {
		long now = System.currentTimeMillis();
		long diff = now - lastCall;

		// A timeout of 0 or less means the session never expires. A busy session is never reported
		// as expired.
		if (timeout > 0 && diff >= timeout) {
			if (!isBusy) {
				return true;
			}
		}
		return false;
	}

	public String getSessionKey() {
		return this.sessionKey;
	}

}
