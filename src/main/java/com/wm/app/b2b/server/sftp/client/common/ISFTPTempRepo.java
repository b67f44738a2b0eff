/*
 * Exposes a stored SFTPClientException and a public key file path.
 */
package com.wm.app.b2b.server.sftp.client.common;

import com.wm.app.b2b.server.sftp.client.SFTPClientException;

public interface ISFTPTempRepo {

	SFTPClientException getAddExecption();

	String getPublicKeyFile();

}
