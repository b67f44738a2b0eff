/*
 * Captures a server's public host key to a file instead of checking it. check reports every host
 * as not included, and add writes the key through SFTPClientUtil.createPublicKeyFile, then
 * replaces pubKeyFile with the path that call returns. A write failure is stored rather than
 * thrown, so after connecting the caller reads getPublicKeyFile and getAddExecption.
 */
package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.UserInfo;
import com.wm.app.b2b.server.sftp.client.common.ISFTPTempRepo;

import java.io.UnsupportedEncodingException;

/**
 * This class provides the functionality of receiving a public key from an SSH2
 * server so that we can write that key to a temporary file and retrieve it
 * later
 */
public class SFTPServerTempRepository implements HostKeyRepository, ISFTPTempRepo {

	private String pubKeyFile;
	private SFTPClientException addExecption;

	/**
	 * Starts as the path handed to createPublicKeyFile; after a successful add it holds the path
	 * that call returned instead.
	 */
	public SFTPServerTempRepository(String pubKeyFile) {
		this.pubKeyFile = pubKeyFile;
	}

	@Override
	public void add(HostKey hostkey, UserInfo userInfo) {
		String pubKey = hostkey.getKey();
		String keyType = hostkey.getType();
		byte[] base64Key = null;
		try {
			// Java always supports UTF-8, so the fallback to the platform charset is not expected
			// to run.
			base64Key = pubKey.getBytes("UTF-8"); // $NON-NLS-1$
		} catch (UnsupportedEncodingException ue) {
			base64Key = pubKey.getBytes();
		}
		try {
			pubKeyFile = SFTPClientUtil.createPublicKeyFile(pubKeyFile, keyType, base64Key);
		} catch (SFTPClientException ex) {
			addExecption = ex;
		}
		return;
	}

	@Override
	public int check(String host, byte[] key) {
		return HostKeyRepository.NOT_INCLUDED;
	}

	@Override
	public HostKey[] getHostKey() {
		return new HostKey[0];
	}

	@Override
	public HostKey[] getHostKey(String host, String type) {
		return new HostKey[0];
	}

	@Override
	public String getKnownHostsRepositoryID() {
		return pubKeyFile;
	}

	@Override
	public void remove(String host, String type) {
	}

	@Override
	public void remove(String host, String type, byte[] key) {
	}

	@Override
	public SFTPClientException getAddExecption() {
		return this.addExecption;
	}

	@Override
	public String getPublicKeyFile() {
		return pubKeyFile;
	}

}
