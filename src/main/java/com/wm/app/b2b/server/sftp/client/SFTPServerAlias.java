package com.wm.app.b2b.server.sftp.client;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.coder.IDataCodable;

/**
 * 
 *         This class holds the settings of an SFTP server alias.
 */

public class SFTPServerAlias implements IDataCodable {

	/**
	 * Defaults to "v1". The version decides how hostKey is interpreted: a raw key blob for v1,
	 * base64 of a key file for v2.
	 */
	private String version = "v1";
	private String aliasName;
	private String hostName;
	private int port;
	private String preferredKeyExchangeAlgo;
	private String proxyAlias;
	private byte[] hostKey;
	private String preferredMACS2C;
	private String preferredMACC2S;
	private String preferredCiphersS2C;
	private String preferredCiphersC2S;
	/**
	 * -1 means the value is unset. It is also the fallback when the stored data has no entry.
	 */
	private int minDHKeySize = -1;
	private int maxDHKeySize = -1;
	private String fingerprint;
	
	/**
	 * Constructs the SFTPServerAlias object.
	 */

	public SFTPServerAlias() {
	}

	/**
	 * Constructs the SFTPServerAlias object with the specific parameters.
	 * 
	 * @param aliasName
	 *            String
	 * @param hostName
	 *            String
	 * @param port
	 *            int
	 * @param hostKey
	 *            byte[]
	 * @param preferredKeyExchangeAlgo
	 *            String
	 * @param proxyAlias
	 *            String
	 */

	public SFTPServerAlias(String aliasName, String hostName, int port,
			byte[] hostKey, String preferredKeyExchangeAlgo,
			String proxyAlias) {
		this.aliasName = aliasName;
		this.hostName = hostName;
		this.port = port;
		this.hostKey = hostKey;
		this.preferredKeyExchangeAlgo = preferredKeyExchangeAlgo;
		this.proxyAlias = proxyAlias;
	}

	/**
	 * Returns the value of aliasName member.
	 * 
	 * @return String
	 */
	public String getAliasName() {
		return aliasName;
	}

	/**
	 * Set value for the aliasName member.
	 * 
	 * @param aliasName
	 *            String
	 */
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	/**
	 * Return value of the hostName member.
	 * 
	 * @return String
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Set value for the hostName member.
	 * 
	 * @param hostName
	 *            String
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Return value of the port member.
	 * 
	 * @return int
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Set value for the port member.
	 * 
	 * @param port
	 *            int
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Return value of the preferredKeyExchangeAlgo member.
	 * 
	 * @return String
	 */
	public String getPreferredKeyExchangeAlgo() {
		return preferredKeyExchangeAlgo;
	}

	/**
	 * Set value for the preferredKeyExchangeAlgo member.
	 * 
	 * @param algo
	 *            String
	 */
	public void setPreferredKeyExchangeAlgo(String algo) {
		this.preferredKeyExchangeAlgo = algo;
	}

	/**
	 * Return value of the proxyAlias member.
	 * 
	 * @return String
	 */
	public String getProxyAlias() {
		return proxyAlias;
	}

	/**
	 * Set value for the proxyAlias member.
	 * 
	 * @param proxyAlias
	 *            String
	 */
	public void setProxyAlias(String proxyAlias) {
		this.proxyAlias = proxyAlias;
	}

	/**
	 * Return value of the hostKey member.
	 * 
	 * @return byte[]
	 */
	public byte[] getHostKey() {
		return hostKey;
	}

	/**
	 * Set value for the hostKey member.
	 * 
	 * @param key
	 *            byte[]
	 */
	public void setHostKey(byte[] key) {
		this.hostKey = key;
	}
	
	/**
	 * Recomputes the value on every call and overwrites anything set through setFingerprint.
	 */
	public String getHostKeyFingerprint() {
		if ("v2".equals(version))
			fingerprint = SFTPClientUtil.getFingerprintV2(hostKey);
		else
			fingerprint = SFTPClientUtil.getFingerprint(hostKey);

		return fingerprint;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPreferredMACS2C() {
		return preferredMACS2C;
	}

	public void setPreferredMACS2C(String preferredMACS2C) {
		this.preferredMACS2C = preferredMACS2C;
	}

	public String getPreferredMACC2S() {
		return preferredMACC2S;
	}

	public void setPreferredMACC2S(String preferredMACC2S) {
		this.preferredMACC2S = preferredMACC2S;
	}

	public String getPreferredCiphersS2C() {
		return preferredCiphersS2C;
	}

	public void setPreferredCiphersS2C(String preferredCiphersS2C) {
		this.preferredCiphersS2C = preferredCiphersS2C;
	}

	public String getPreferredCiphersC2S() {
		return preferredCiphersC2S;
	}

	public void setPreferredCiphersC2S(String preferredCiphersC2S) {
		this.preferredCiphersC2S = preferredCiphersC2S;
	}

	public int getMinDHKeySize() {
		return minDHKeySize;
	}

	public void setMinDHKeySize(int minDHKeySize) {
		this.minDHKeySize = minDHKeySize;
	}

	public int getMaxDHKeySize() {
		return maxDHKeySize;
	}

	public void setMaxDHKeySize(int maxDHKeySize) {
		this.maxDHKeySize = maxDHKeySize;
	}

	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}
	
	public void setIData(IData idata) {
		IDataMap svrAliasMap = new IDataMap(idata);

		String version = svrAliasMap.getAsString("version");
		// A missing or empty version keeps the current value, so older stored aliases load as v1.
		if (!Strings.isEmpty(version)) {
			this.version = version;
		}
		
		this.aliasName = svrAliasMap.getAsString("alias");
		this.hostName = svrAliasMap.getAsString("hostName");
		// getAsInteger is called without a default here, unlike the DH sizes below.
		this.port = svrAliasMap.getAsInteger("port");
		this.proxyAlias = svrAliasMap.getAsString("proxyAlias");
		String base64Key = (String) (svrAliasMap.getAsString("hostKey"));
		// A missing hostKey entry makes this line throw, so every stored alias must have one.
		this.hostKey = Base64.decode(base64Key.getBytes());
		this.preferredKeyExchangeAlgo = (String) svrAliasMap.getAsString("preferredKeyExchangeAlgorithm");
		this.preferredMACS2C = svrAliasMap.getAsString("preferredMACS2C", "");
		this.preferredMACC2S = svrAliasMap.getAsString("preferredMACC2S", "");
		this.preferredCiphersS2C = svrAliasMap.getAsString("preferredCiphersS2C", "");
		this.preferredCiphersC2S = svrAliasMap.getAsString("preferredCiphersC2S", "");
		this.minDHKeySize = svrAliasMap.getAsInteger("minDHKeySize", -1);
		this.maxDHKeySize = svrAliasMap.getAsInteger("maxDHKeySize", -1);
	}

	@Override
	public IData getIData() {
		IDataMap sftpServerAlias = new IDataMap();

		sftpServerAlias.put("alias", aliasName);
		sftpServerAlias.put("version", version);
		sftpServerAlias.put("hostName", hostName);
		sftpServerAlias.put("port", String.valueOf(port));
		sftpServerAlias.put("preferredKeyExchangeAlgorithm",
				preferredKeyExchangeAlgo);
		sftpServerAlias.put("proxyAlias", proxyAlias);
		// Stored as base64 text; setIData reverses this by decoding back to bytes.
		sftpServerAlias.put("hostKey", new String(Base64.encode(hostKey, false)));
		sftpServerAlias.put("preferredMACS2C", preferredMACS2C);
		sftpServerAlias.put("preferredMACC2S", preferredMACC2S);
		sftpServerAlias.put("preferredCiphersS2C", preferredCiphersS2C);
		sftpServerAlias.put("preferredCiphersC2S", preferredCiphersC2S);
		
		// The DH sizes are written only for v2 aliases; a v1 alias reloads them as -1.
		if("v2".equals(version)) {
			sftpServerAlias.put("minDHKeySize", minDHKeySize);
			sftpServerAlias.put("maxDHKeySize", maxDHKeySize);
		}

		return sftpServerAlias.getIData();

	}
}
