/*
 * Captures whatever host key a server presents by writing it to a public key file, and accepts the
 * connection regardless. verifyHost converts the key to a key file and writes it to a path derived
 * from the configured name and the key's algorithm. Any failure is stored rather than thrown.
 * After the connection attempt, a caller reads getAddExecption to learn whether the write failed
 * and getPublicKeyFile to learn the path used.
 */
package com.wm.app.b2b.server.sftp.client.v2;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;
import com.wm.app.b2b.server.sftp.client.SFTPClientException;
import com.wm.app.b2b.server.sftp.client.SFTPClientUtil;
import com.wm.app.b2b.server.sftp.client.common.ISFTPTempRepo;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * SFTPTempHostVerifierV2 stores the temporary host key in a public key file. 
 */
public class SFTPTempHostVerifierV2 implements HostKeyVerification,ISFTPTempRepo
{
	private String pubKeyFile;
	private SFTPClientException addExecption;
	
	public SFTPTempHostVerifierV2(String pubKeyFile) {
		this.pubKeyFile = pubKeyFile;
	}
	
	public boolean verifyHost(String hostPort, SshPublicKey sshPublicKey) throws SshException {
		try 
		{
			SshPublicKeyFile sshPublicKeyFile = SshPublicKeyFileFactory.create(sshPublicKey, null, 0);
			writeToFile(sshPublicKeyFile, sshPublicKey.getAlgorithm());
		} 
		catch (Exception e) 
		{
			if(e instanceof SFTPClientException)
				this.addExecption = (SFTPClientException) e;
			else
				this.addExecption = new SFTPClientException(e.getMessage());
		}		
		// Returns true even when the write failed, so the handshake is never rejected here; only
		// the most recent failure is kept.
		return true;
	}


	private void writeToFile(SshPublicKeyFile sshPublicKeyFile, String algorithm) throws SFTPClientException 
	{
		FileWriter fileWriter = null;
		try 
		{
			// Reassigns the field to the suffixed path, so getPublicKeyFile reports the file
			// actually written and the error below names that same path.
			pubKeyFile = SFTPClientUtil.getPublicKeyFileWithTypeSuffixV2(pubKeyFile, algorithm);
			File file = new File(pubKeyFile);
			fileWriter = new FileWriter(file);
			fileWriter.write(sshPublicKeyFile.toString());
			fileWriter.flush();
		} 
		catch (IOException e) 
		{
			throw new SFTPClientException(SFTPClientExceptionBundle.class,
					SFTPClientExceptionBundle.ERROR_CANNOT_WRITE_PUBLIC_KEY_FILE, null,
					new Object[] { pubKeyFile });
		} 
		finally 
		{
			if (fileWriter != null) 
			{
				try 
				{ 
					fileWriter.close(); 
				} 
				catch (Exception ignore) 
				{}
			}
		}
	}

	public SFTPClientException getAddExecption() 
	{
		return addExecption;
	}
	
	public String getPublicKeyFile()
	{
		return pubKeyFile;
	}
}
