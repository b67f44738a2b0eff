/*
 * Per-tenant SFTP client state built entirely in the constructor: it resolves the tenant's sftp
 * config directory and its identities and temp subdirectories, runs cleanupDir on the temp
 * directory, creates a server alias repository over the config directory, opens the
 * sftpUserAliases.cnf registry and loads user aliases from it, then runs the self migrator for
 * this tenant. The directory getters recreate their directory if it has gone missing. The setters
 * only replace the held references and do not reload or rewrite anything.
 */
package com.wm.app.b2b.server.sftp.client;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.sftp.client.common.SFTPClientSelfMigrator;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TenantData {

	// This File variable is a directory; it is created lazily when
	// first requested through its getter
	private File identitiesDir;
	private File sftpTempDir;

	/**
	 * Holds all SFTP server alias details.
	 */
	private SFTPServerAliasRepository sftpSvrAliasManager;

	private IDataRegistry userAliasesRegistry = null;
	/**
	 * This initial synchronized map is replaced in the constructor by whatever loadUserAliases
	 * returns.
	 */
	private Map<String, SFTPUserAlias> userAliases = Collections.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());
	private String tenantID;
	private Resources resources;

	public TenantData(String tenantID, Resources resources) throws IOException {
		this.tenantID = tenantID;
		this.resources = resources;
		File tenantConfigDir = resources.getPackageConfigDir(tenantID);
		File sftpConfigDir = resources.getDir(tenantConfigDir, "sftp");
		this.identitiesDir = resources.getDir(sftpConfigDir, "identities");
		this.sftpTempDir = resources.getDir(sftpConfigDir, "temp");
		// Runs on every construction, before the alias repository and registry are opened.
		SFTPClientUtil.cleanupDir(this.sftpTempDir);
		String sftpUserAliasesConfigFile = sftpConfigDir + SFTPClientConstants.FILE_SEPARATOR + "sftpUserAliases.cnf";
		this.sftpSvrAliasManager = new SFTPServerAliasRepository(sftpConfigDir);
		this.userAliasesRegistry = new IDataRegistry(sftpUserAliasesConfigFile, new IDataXMLCoder());
		this.userAliases = SFTPClientUtil.loadUserAliases(this.userAliasesRegistry);
		// A null root makes the migrator use the server home directory; it logs its own errors and
		// never throws, so a failed migration does not stop construction.
		SFTPClientSelfMigrator.migrate(null, tenantID);
	}

	public Map<String, SFTPUserAlias> getUserAliases() {
		return this.userAliases;
	}

	/**
	 * Replaces the map wholesale; the registry file is not rewritten by this call.
	 */
	public void setUserAliases(Map<String, SFTPUserAlias> userAliases) {
		this.userAliases = userAliases;
	}

	/**
	 * Recreates the directory with mkdirs if it is missing and throws IllegalStateException when
	 * that call reports failure.
	 */
	public File getIdentitiesDir() {
		if (!this.identitiesDir.exists()) {
			boolean created = this.identitiesDir.mkdirs();
			if (!created) {
				throw new java.lang.IllegalStateException("SFTP identities dir does not exist.");
			}
		}
		return identitiesDir;
	}

	public void setIdentitiesDir(File identitiesDir) {
		this.identitiesDir = identitiesDir;
	}

	public SFTPServerAliasRepository getSftpSvrAliasManager() {
		return sftpSvrAliasManager;
	}

	public void setSftpSvrAliasManager(SFTPServerAliasRepository sftpSvrAliasManager) {
		this.sftpSvrAliasManager = sftpSvrAliasManager;
	}

	public IDataRegistry getUserAliasesRegistry() {
		return userAliasesRegistry;
	}

	public void setUserAliasesRegistry(IDataRegistry userAliasesRegistry) {
		this.userAliasesRegistry = userAliasesRegistry;
	}

	/**
	 * Same recreate-or-throw rule as getIdentitiesDir.
	 */
	public File getSftpTempDir() {
		if (!this.sftpTempDir.exists()) {
			boolean created = this.sftpTempDir.mkdirs();
			if (!created) {
				throw new java.lang.IllegalStateException("SFTP temp dir does not exist.");
			}
		}
		return sftpTempDir;
	}

	public void setSftpTempDir(File sftpTempDir) {
		this.sftpTempDir = sftpTempDir;
	}

	public String getTenantID() {
		return tenantID;
	}

	public void setTenantID(String tenantID) {
		this.tenantID = tenantID;
	}

	public Resources getResources() {
		return resources;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}
}
