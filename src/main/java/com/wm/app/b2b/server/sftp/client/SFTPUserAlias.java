/*
 * Holds one SFTP user alias's settings and converts them to and from IData under fixed keys,
 * several of which differ from the field names (for example "maximumRetries" and
 * "connectionTimeout"). setIData reads a map and getIData writes one with the same keys, so a
 * round trip keeps every persisted field. Which credential fields travel depends on
 * authenticationType: exactly "password" carries the password handle, while any other value, null
 * included, carries the passphrase handle and the key file location. The private key bytes,
 * password and passphrase are set only through setters and never appear in either IData direction.
 */
package com.wm.app.b2b.server.sftp.client;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.Strings;
import com.wm.util.coder.IDataCodable;

public class SFTPUserAlias implements IDataCodable {

	private String alias;
	private String userName;
	private String authenticationType;
	/**
	 * Persisted under the key "password", which is separate from the runtime password field below.
	 */
	private String passwordHandle;
	private String passPhraseHandle;
	/**
	 * Persisted under the key "privateKeyFileLocation".
	 */
	private String keyFileLocation;
	private String sftpServerAlias;
	/**
	 * Persisted under "maximumRetries"; connTimeout below uses "connectionTimeout".
	 */
	private int noOfRetries;
	private int connTimeout;
	private int sessionTimeout;
	private String compression;
	private int compressionLevel;
	/**
	 * Starts as "yes" and stays so unless setIData reads a non-empty stored value, so aliases
	 * saved without the key keep "yes".
	 */
	private String strictHostKeyChecking = "yes";

	// the following properties are used only during runtime
	// and won't be persisted on the disk
	private byte[] privateKey;
	private String password;
	private String passPhrase;

	public SFTPUserAlias() {

	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getPasswordHandle() {
		return passwordHandle;
	}

	public void setPasswordHandle(String passwordHandle) {
		this.passwordHandle = passwordHandle;
	}

	public String getPassPhraseHandle() {
		return passPhraseHandle;
	}

	public void setPassPhraseHandle(String passPhraseHandle) {
		this.passPhraseHandle = passPhraseHandle;
	}

	public String getKeyFileLocation() {
		return keyFileLocation;
	}

	public void setKeyFileLocation(String keyFileLocation) {
		this.keyFileLocation = keyFileLocation;
	}

	public String getSftpServerAlias() {
		return sftpServerAlias;
	}

	public void setSftpServerAlias(String sftpServerAlias) {
		this.sftpServerAlias = sftpServerAlias;
	}

	public int getNoOfRetries() {
		return noOfRetries;
	}

	public void setNoOfRetries(int noOfRetries) {
		this.noOfRetries = noOfRetries;
	}

	public int getConnTimeout() {
		return connTimeout;
	}

	public void setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getCompression() {
		return compression;
	}

	public void setCompression(String compression) {
		this.compression = compression;
	}

	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public String getStrictHostKeyChecking() {
		return strictHostKeyChecking;
	}

	public void setStrictHostKeyChecking(String strictHostKeyChecking) {
		this.strictHostKeyChecking = strictHostKeyChecking;
	}

	public byte[] getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassPhrase() {
		return passPhrase;
	}

	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	/**
	 * Fills the fields from a stored map; credential fields of the branch not taken are left as
	 * they were, so reusing one object for a second map can carry over earlier handles.
	 */
	public void setIData(IData idata) {
		IDataMap userAliasMap = new IDataMap(idata);
		this.alias = userAliasMap.getAsString("alias");
		this.userName = userAliasMap.getAsString("userName");
		this.authenticationType = userAliasMap.getAsString("authenticationType");
		// Comparing from the literal handles a null authenticationType, which falls into the
		// passphrase and key file branch.
		if ("password".equals(this.authenticationType)) {
			this.passwordHandle = userAliasMap.getAsString("password");
		} else {
			this.passPhraseHandle = userAliasMap.getAsString("passPhrase");
			this.keyFileLocation = userAliasMap.getAsString("privateKeyFileLocation");
		}
		this.noOfRetries = userAliasMap.getAsInteger("maximumRetries");
		this.connTimeout = userAliasMap.getAsInteger("connectionTimeout");
		this.sessionTimeout = userAliasMap.getAsInteger("sessionTimeout");
		this.compressionLevel = userAliasMap.getAsInteger("compressionLevel");
		this.compression = userAliasMap.getAsString("compression");
		this.sftpServerAlias = userAliasMap.getAsString("sftpServerAlias");
		// An empty or missing stored value is ignored so the "yes" default survives.
		String temp = userAliasMap.getAsString("strictHostKeyChecking");
		if (!Strings.isEmpty(temp)) {
			this.strictHostKeyChecking = temp;
		}
	}

	@Override
	public IData getIData() {
		IDataMap userAlias = new IDataMap();
		userAlias.put("alias", this.alias);
		userAlias.put("userName", this.userName);
		userAlias.put("authenticationType", this.authenticationType);
		userAlias.put("sftpServerAlias", this.sftpServerAlias);
		// Same test as in setIData, so a map written here is read back into the same credential
		// fields.
		if ("password".equals(this.authenticationType)) {
			userAlias.put("password", this.passwordHandle);
		} else {
			userAlias.put("privateKeyFileLocation", this.keyFileLocation);
			userAlias.put("passPhrase", this.passPhraseHandle);
		}
		userAlias.put("maximumRetries", this.noOfRetries);
		userAlias.put("connectionTimeout", this.connTimeout);
		userAlias.put("sessionTimeout", this.sessionTimeout);
		userAlias.put("compression", this.compression);
		userAlias.put("compressionLevel", this.compressionLevel);
		userAlias.put("strictHostKeyChecking", this.strictHostKeyChecking);
		return userAlias.getIData();
	}

}
