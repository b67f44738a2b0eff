package com.wm.app.b2b.server.sftp.client;

import java.io.File;

/** Constants shared by the SFTP client classes. */
public final class SFTPClientConstants {

	/** Separator of the paths of the SFTP configuration and temp files. */
	public static final String FILE_SEPARATOR = File.separator;

	private SFTPClientConstants() {
	}
}
