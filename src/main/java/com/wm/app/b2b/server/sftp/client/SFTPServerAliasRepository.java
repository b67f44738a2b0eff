package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.UserInfo;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.sftp.client.resources.SFTPClientExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IDataRegistry;
import com.wm.util.codec.Base64;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This a class for the known host repository for the SFTP client. It loads the
 * server aliases from the registry file in the SFTP config directory and keeps
 * a table of alias pointed to a host connection info. This will be used to
 * check the login server key in the <code>check()</code> function.
 */
public class SFTPServerAliasRepository implements HostKeyRepository {
	String configFile = "sftpServerAliases.cnf";

	/**
	 * pool for storing host information for aliases. This will be a set of
	 * information saved in an external file.
	 */
	Map<String, SFTPServerAlias> pool = Collections.synchronizedMap(new LinkedHashMap<String, SFTPServerAlias>());
	/**
	 * Server aliases used for direct logins. These entries are kept in memory
	 * only and are not saved to the config file. They are also consulted in
	 * <code>check()</code>.
	 */
	Map<String, SFTPServerAlias> directLoginpool = Collections.synchronizedMap(new LinkedHashMap<String, SFTPServerAlias>());
	
	/**
	 * This registry contains the serialized serverAliasMap in the IData format
	 * It is deserialized on class instantiation to build the serverAliasMap.
	 */
	private IDataRegistry serverAliasesRegistry = null;

	/**
	 * Constructor for the class. Initializes the configFile and creates a map
	 * from the file.
	 * 
	 * @param sftpConfigDir
	 * @throws IOException
	 */
	public SFTPServerAliasRepository(File sftpConfigDir) throws IOException {
		// The repository is backed by a file named sftpServerAliases.cnf directly under the given
		// directory, and any aliases already stored there are loaded into the pool before the
		// constructor returns.
		this.configFile = sftpConfigDir + SFTPClientConstants.FILE_SEPARATOR + "sftpServerAliases.cnf";
		serverAliasesRegistry = new IDataRegistry(configFile, new IDataXMLCoder());
		createPoolFromIData();
	}

	/**
	 * This method adds the specified SFTPServerAlias to the directLoginpool
	 * 
	 * @param serverAlias
	 */
	public void addServerAliasForDirectLogin(SFTPServerAlias serverAlias) {
		if (serverAlias != null) {
			directLoginpool.put(serverAlias.getAliasName(), serverAlias);
		}
	}

	/**
	 * This method removes the specified alias from the directLoginpool
	 * 
	 * @param alias
	 */
	public void removeServerAliasForDirectLogin(String alias) {
		if (alias != null) {
			directLoginpool.remove(alias);
		}
	}
	
	/**
	 * Checks the key presented by the login server against the host key stored
	 * for the alias, first in the pool and then in the directLoginpool.
	 * 
	 * @param host
	 *            String representation of the host name of the login server
	 * @param key
	 *            byte[] of the host key presented by the login server
	 */
	public int check(String host, byte[] key) {
		// Result rules: a match in either pool returns OK at once. A mismatch in one pool gives
		// CHANGED unless the other pool matches. A host found in neither pool gives NOT_INCLUDED.
		int result = HostKeyRepository.NOT_INCLUDED;
		if(host == null){
			return result;
		}
		
		//Check the pool
		synchronized (pool) {
			// Lookup is by alias name, so the host argument must be the alias, not the real host
			// name.
			if (pool.containsKey(host)) {
				SFTPServerAlias hostInfo = (SFTPServerAlias) pool.get(host);
				byte[] hostkey = hostInfo.getHostKey();
				// Arrays.equals is true when both arrays are null, so a stored null key accepts a
				// null presented key.
				if (Arrays.equals(key, hostkey)) {
					return HostKeyRepository.OK;
				} else {
					result = HostKeyRepository.CHANGED;
				}
			}
		}
		//Now check the directLoginPool
		synchronized (directLoginpool) {
			if (directLoginpool.containsKey(host)) {
				SFTPServerAlias hostInfo = (SFTPServerAlias) directLoginpool.get(host);
				byte[] hostkey = hostInfo.getHostKey();
				if (Arrays.equals(key, hostkey)) {
					return HostKeyRepository.OK;
				} else {
					result = HostKeyRepository.CHANGED;
				}
			}

		}
		return result;
	}

	/**
	 * Implementation of this method is a noop.
	 * 
	 * @param hostKey
	 *            Not used
	 * @param userInfo
	 *            Not used
	 */
	public void add(HostKey hostKey, UserInfo userInfo) {
	}

	/**
	 * Implementation of this method is a noop
	 * 
	 * @param host
	 * @param type
	 */
	public void remove(String host, String type) {
	}

	/**
	 * Implementation of this method is a noop
	 * 
	 * @param host
	 * @param type
	 * @param key
	 */
	public void remove(String host, String type, byte[] key) {
	}

	/**
	 * Returns the name of the configuration file as external known_hosts
	 * repository location
	 * 
	 * @return String
	 */
	public String getKnownHostsRepositoryID() {
		return configFile;
	}

	/**
	 * Noop. Always returns an empty array.
	 */
	public HostKey[] getHostKey() {
		return new HostKey[0];
	}

	/**
	 * Implementation of this method is a noop. Always returns an empty array.
	 * 
	 * @param host
	 *            String representation of the hostname of the login server
	 * @param type
	 *            String representation of the key type
	 */
	public HostKey[] getHostKey(String host, String type) {
		return new HostKey[0];
	}

	/**
	 * Adds an SFTPServerAlias object to the map pool
	 * 
	 * @param serverAlias
	 *            SFTPServerAlias object
	 * @throws IOException
	 * @throws SFTPClientException 
	 */
	public void addSFTPServerAlias(SFTPServerAlias serverAlias) throws IOException, SFTPClientException {
		String aliasName = serverAlias.getAliasName();
		// The containsKey and put calls are separate, so two concurrent adds of the same name can
		// both pass the check. Duplicate names are rejected only between calls.
		if (!pool.containsKey(aliasName)) {
			pool.put(aliasName, serverAlias);
			// The file is rewritten on every change. If the write fails, the in-memory entry stays
			// but the IOException reaches the caller.
			save();
		} else {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_ALREADY_EXISTS, null, new Object[] { aliasName });
		}
	}

	/**
	 * Adds an SFTPServerAlias object to the map pool
	 * 
	 * @param aliasName
	 *            String alias of the server
	 * @param hostName
	 *            String host name
	 * @param port
	 *            int port value
	 * @param hostKey
	 *            byte[] host key bytes
	 * @param preferredKeyExchangeAlgo
	 *            String preferred key exchange algorithm
	 * @throws IOException
	 * @throws SFTPClientException 
	 */
	public void addSFTPServerAlias(String aliasName, String hostName, int port, byte[] hostKey, String preferredKeyExchangeAlgo, String proxyAlias) throws IOException, SFTPClientException {

		// Same duplicate rule as the object overload: an existing name is never overwritten here.
		if (!pool.containsKey(aliasName)) {
			// Add an alias entry to the map
			SFTPServerAlias hostInfo = new SFTPServerAlias(aliasName, hostName, port, hostKey, preferredKeyExchangeAlgo, proxyAlias);
			pool.put(aliasName, hostInfo);
			save();
		} else {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_ALREADY_EXISTS, null, new Object[] { aliasName });
		}
	}

	/**
	 * Deletes the specified server alias from the map pool. Then recreates the
	 * config file.
	 * 
	 * @param aliasName
	 *            name of the alias
	 * @throws IOException
	 * @throws SFTPClientException 
	 */
	public void deleteSFTPServerAlias(String aliasName) throws IOException, SFTPClientException {
		if (pool.containsKey(aliasName)) {
			pool.remove(aliasName);
			save();
		} else {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST, null, new Object[] { aliasName });
		}
	}

	/**
	 * Updates the SFTP server alias information
	 * 
	 * @param hostInfo
	 *            SFTPServerAlias object with the new SFTP server alias
	 *            information
	 * @throws IOException
	 * @throws SFTPClientException 
	 */
	public void updateSFTPServerAlias(SFTPServerAlias hostInfo) throws IOException, SFTPClientException {
		String aliasName = hostInfo.getAliasName();
		if (pool.containsKey(aliasName)) {
			// The whole stored object is replaced, including the host key.
			pool.put(aliasName, hostInfo);
			save();
		} else {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST, null, new Object[] { aliasName });
		}
	}

	/**
	 * Updates the SFTP server alias information
	 * 
	 * @param aliasName
	 *            String name of the alias
	 * @param hostName
	 *            String host name
	 * @param port
	 *            int port value
	 * @param hostKey
	 *            byte[] host key bytes, kept unchanged if null
	 * @param preferredKeyExchangeAlgo
	 *            String preferred key exchange algorithm
	 * @throws IOException
	 * @throws SFTPClientException 
	 */
	public void updateSFTPServerAlias(String aliasName, String hostName, int port, byte[] hostKey, String preferredKeyExchangeAlgo, String proxyAlias) throws IOException, SFTPClientException {

		if (pool.containsKey(aliasName)) {
			// Update the existing SFTPServerAlias
			SFTPServerAlias hostInfo = pool.get(aliasName);
			hostInfo.setHostName(hostName);
			hostInfo.setPort(port);
			hostInfo.setPreferredKeyExchangeAlgo(preferredKeyExchangeAlgo);
			hostInfo.setProxyAlias(proxyAlias);
			// A null key keeps the old one, so the other fields can be edited without fetching the
			// server key again.
			if (hostKey != null) {
				hostInfo.setHostKey(hostKey);
			}
			pool.put(aliasName, hostInfo);
			save();
		} else {
			throw new SFTPClientException(SFTPClientExceptionBundle.class, SFTPClientExceptionBundle.ERROR_SERVER_ALIAS_DOES_NOT_EXIST, null, new Object[] { aliasName });
		}
	}

	/**
	 * Returns the SFTPServerAlias defined for the alias name, or null
	 * 
	 * @param aliasName
	 * @return SFTPServerAlias object
	 */
	public SFTPServerAlias getSFTPServerAliasInfo(String aliasName) {
		SFTPServerAlias retval = null;

		if (pool.containsKey(aliasName)) {
			retval = (SFTPServerAlias) pool.get(aliasName);
			return retval;
		}
		return retval;
	}

	/**
	 * Writes the current server aliases to the registry file.
	 */
	public void save() throws IOException {
		// The whole pool is written under one key, which is the same key createPoolFromIData reads
		// back.
		serverAliasesRegistry.put("SFTPServerAliases", listSFTPServerAliases());
		serverAliasesRegistry.writeToFile();
	}

	/**
	 * Read the SFTPServerAliases from the registry and create the alias pool
	 * 
	 * @throws IOException
	 */
	private void createPoolFromIData() throws IOException {
		IData[] svrAliasList = (IData[]) serverAliasesRegistry.get("SFTPServerAliases");
		// A missing entry, such as a new or empty file, leaves the pool empty.
		if (svrAliasList != null) {
			for (IData serverAlias : svrAliasList) {
				SFTPServerAlias hostInfo = new SFTPServerAlias();
				hostInfo.setIData(serverAlias);
				// Entries with the same alias name overwrite each other, so the last one in the
				// file wins.
				pool.put(hostInfo.getAliasName(), hostInfo);
			}
		}
	}

	/**
	 * Constructs an array of IData objects containing the SFTPServerAlias
	 * information. Each IData object of the array contains SFTPServerAlias
	 * specific information.
	 * 
	 * @return
	 */
	public IData[] listSFTPServerAliases() {
		// The array is sized before the keys are copied. A concurrent add or remove between the
		// two steps can leave a null slot or cause an index error.
		IData[] iDataSFTPServerAlias = new IData[pool.size()];
		String[] keyList = pool.keySet().toArray(new String[] {});

		int i = 0;
		for (String key : keyList) {
			SFTPServerAlias valObj = pool.get(key);
			// Return an IDataCopy of the object to not provide the actual
			// pipeline values
			iDataSFTPServerAlias[i] = IDataFactory.create();
			IDataUtil.copy(valObj.getIData(), iDataSFTPServerAlias[i]);
			i++;
		}
		return iDataSFTPServerAlias;
	}

	/**
	 * Lists the server aliases from the server alias pool along with the key
	 * fingerprint. The complete key is removed from the returned result.
	 * 
	 * @return IData[]
	 */
	public IData[] listServerAliasesWithFingerprints() {
		IData[] svrAliasesList = listSFTPServerAliases();
		if (svrAliasesList != null) {
			for (IData serverAlias : svrAliasesList) {
				IDataMap svrAliasMap = new IDataMap(serverAlias);
				String aliasName = svrAliasMap.getAsString("alias"); // $NON-NLS-1$
				// This lookup expects the copied "alias" field to match the pool key.
				SFTPServerAlias knownHost = (SFTPServerAlias) pool.get(aliasName);
				String fingerprint = knownHost.getHostKeyFingerprint();
				// The full key is dropped so that only the fingerprint leaves this method. This
				// affects only the copies; the stored aliases keep their keys.
				svrAliasMap.remove("hostKey"); // $NON-NLS-1$
				svrAliasMap.put("fingerprint", fingerprint); // $NON-NLS-1$
			}
		}
		return svrAliasesList;
	}

	/**
	 * Returns only the names of the SSH server aliases
	 * 
	 * @return
	 */
	public String[] listServerAliasesNameOnly() {
		return pool.keySet().toArray(new String[] {});
	}

	/**
	 * Clears from memory the pool maintained for server aliases.
	 */
	public void cleanup() {
		pool.clear();
		// After cleanup, pool is null. serverAliasExists tolerates this, but the other pool
		// methods would throw NullPointerException.
		pool = null;
		configFile = null;
	}

	/**
	 * Verifies if an SFTP server alias exists
	 * 
	 * @param aliasName
	 *            Alias of the server
	 * @return boolean true if exists else false
	 */
	public boolean serverAliasExists(String aliasName) {
		if (pool != null) {
			return pool.containsKey(aliasName);
		} else {
			return false;
		}
	}

	/**
	 * Returns IData[] of SFTP server aliases. Each entry additionally contains
	 * the location of a public key file written for the alias.
	 * 
	 * @return
	 */
	public IData[] listSFTPServerAliasesForDeployment() throws IOException, SFTPClientException {
		return listSFTPServerAliasesForDeployment(null);
	}

	/**
	 * Returns IData[] of SFTP server aliases. Each entry additionally contains
	 * the location of a public key file written for the alias.
	 * 
	 * @param tenantID
	 *            ID of the tenant
	 * 
	 * @return
	 */
	public IData[] listSFTPServerAliasesForDeployment(String tenantID) throws IOException, SFTPClientException {
		IData[] svrAliasesList = listSFTPServerAliases();
		SFTPClientManager manager = SFTPClientManager.getInstance();
		
		if (svrAliasesList != null) {

			for (IData serverAlias : svrAliasesList) {

				IDataMap svrAliasMap = new IDataMap(serverAlias);
				String aliasName = svrAliasMap.getAsString("alias"); // $NON-NLS-1$
				SFTPServerAlias knownHost = (SFTPServerAlias) pool.get(aliasName);
				/*
				 * Create a public key file from the buffer stream for this
				 * alias.
				 */
				String tempHostName = knownHost.getHostName().replaceAll("\\.", "_"); // $NON-NLS-1$	// $NON-NLS-2$
				StringBuffer sb = new StringBuffer();
			
				// Example: host a.b.c on port 22 gives <tempDir>/a_b_c_22_<millis>. The timestamp
				// keeps repeated exports apart.
				String pubKeyFile = sb.append(manager.getSFTPTempDir(tenantID)).append(SFTPClientConstants.FILE_SEPARATOR).append(tempHostName).append("_").append(knownHost.getPort()).append("_").append( // $NON-NLS-1$	// $NON-NLS-2$
						Long.toString(System.currentTimeMillis())).toString();
				byte[] hostKey = knownHost.getHostKey();
				
				String version = svrAliasMap.getAsString("version"); // $NON-NLS-1$
				// Entries with version "v2" use the V2 writer. All others infer the type from byte
				// 8 of the key blob.
				if ("v2".equals(version)) { // $NON-NLS-1$
					pubKeyFile = SFTPClientUtil.createPublicKeyFileV2(pubKeyFile, hostKey);
				} else {
					// If byte 8 matches neither case, the type stays empty. A key shorter than 9
					// bytes throws ArrayIndexOutOfBoundsException.
					String type = ""; // $NON-NLS-1$
					if (hostKey[8] == (byte) (100)) {
						type = "ssh-dss"; // $NON-NLS-1$
					} else if (hostKey[8] == (byte) (114)) {
						type = "ssh-rsa"; // $NON-NLS-1$
					}
					pubKeyFile = SFTPClientUtil.createPublicKeyFile(pubKeyFile, type, Base64.encode(knownHost.getHostKey(), false));
				}
				
				File pubFile = new File(pubKeyFile);
				svrAliasMap.put("hostKeyLocation", pubFile.getAbsolutePath()); // $NON-NLS-1$

			}
		}
		return svrAliasesList;
	}

}
