package com.wm.app.b2b.server.sftp.client;

/**
 * Prints the messages of the v1 (JSch) SSH library to standard output, like the v2 event logger
 * of SFTPClientManager; it is set while watt.ssh.jsch.logging is true.
 */
public class JSchLogger implements com.jcraft.jsch.Logger {

	private static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR", "FATAL" };

	public boolean isEnabled(int level) {
		return true;
	}

	public void log(int level, String message) {
		String name = level >= 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level);
		System.out.println("JSch " + name + ": " + message);
	}
}
