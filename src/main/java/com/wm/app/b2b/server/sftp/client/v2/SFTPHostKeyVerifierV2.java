/*
 * Decides whether a server's host key is accepted during connection. With strict checking, the
 * constructor decodes the alias's stored Base64 host key, parses it as a public key file, and
 * keeps its algorithm and fingerprint. verifyHost then accepts only a key that matches both
 * exactly. Without strict checking, nothing is parsed and every key is accepted.
 */
package com.wm.app.b2b.server.sftp.client.v2;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;
import com.wm.app.b2b.server.sftp.client.SFTPClientException;
import com.wm.app.b2b.server.sftp.client.SFTPServerAlias;
import com.wm.util.Base64;

/**
 * SFTPHostKeyVerifierV2 manages host key verification for V2 configurations
 */
public class SFTPHostKeyVerifierV2 implements HostKeyVerification
{
	private String algorithm;
	private String fingerprint;
	private boolean strictHostKeyChecking;
	
	public SFTPHostKeyVerifierV2(SFTPServerAlias serverAlias, boolean strictHostKeyChecking)
		throws SFTPClientException
	{
		// Parsing happens only when checking is strict; otherwise algorithm and fingerprint stay
		// null, and verifyHost returns before reading them.
		if(strictHostKeyChecking)
		{
			SecurityParameters(serverAlias);
		}
		this.strictHostKeyChecking = strictHostKeyChecking;
	}

	@SuppressWarnings("deprecation")
	private void SecurityParameters(SFTPServerAlias serverAlias)
		throws SFTPClientException
	{
		try
		{
			byte[] hostKey = serverAlias.getHostKey();
			SshPublicKeyFile pubKeyFile = SshPublicKeyFileFactory.parse(Base64.decode(
					hostKey));
		
			SshPublicKey hostKeyV2 = pubKeyFile.toPublicKey();
			algorithm =  hostKeyV2.getAlgorithm();
			fingerprint = hostKeyV2.getFingerprint();
		}
		catch(Exception e)
		{
			// Any decode or parse failure makes construction fail with an SFTPClientException that
			// carries only the original message.
			throw new SFTPClientException(e.getMessage());	
		}
	}
	
	public boolean verifyHost(String host, SshPublicKey key) throws SshException 
	{
		if(!strictHostKeyChecking)
		{
			return true;
		}
		if (!key.getAlgorithm().equals(algorithm))
		{
			return false;
		}
		if (!key.getFingerprint().equals(fingerprint))
		{
			return false;
		}
		return true;
	}

}
