/*
 * Gathers each processed asset's inherited ACL group maps of four kinds (the general map from
 * getAuthAclGroupInh, plus browse, read and write) into four Properties maps that persist across
 * calls. It also records every ACL name it finds as a reference on that asset's component config.
 * The constructor starts the user and ACL managers offline if the ACL manager is not running, and
 * gathering is enabled only if it is running afterwards. Callers run generateAcls once per asset
 * and storeAcls at the end, which writes each non-empty map as a package config file; problems are
 * added to the shared report message list.
 */
package com.wm.app.b2b.server.deployer.processors.helpers;

import com.zallador.is.metadata.assets.Asset;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.processors.ACLsDeployerImpl;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * This class stores and imports the ACL dependencies provided by an asset.
 *
 */
public class AclHandler {
	
	/**
	 * Stays false when the ACL manager could not be started; then generateAcls adds no references,
	 * storeAcls writes nothing, and the four maps stay null.
	 */
	private boolean genAclInfo = false;
	private List<AcdlReportMessage> messages;
	private String packageName;
	private Properties aclmap, browseAcl, readAcl, writeAcl ;
	
	/**
	 * Constructor for AclHandler class
	 * @param messages - report messages
	 * @param packageName - package which is being acdl'ed
	 */
	public AclHandler(List<AcdlReportMessage> messages, String packageName) {
		this.messages = messages;
		this.packageName = packageName;

		
		// A failed offline start is reported as a warning, not thrown, and the re-check below
		// decides whether ACL info is gathered.
		if (!ACLManager.isRunning()) {
			try {
				UserManager.initOffline(new File(Server.getConfDir(), "users.cnf"));
				ACLManager.init(true);
			} catch (Exception e) {
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING, DeployerUtils.formatMessage("assetCreateErr", new Object[] { "isacl", packageName, e.getMessage() }), packageName, "ispackage"));
			}
		}

		if (ACLManager.isRunning()) {
			this.genAclInfo = true;
			this.aclmap = new Properties();
			this.browseAcl = new Properties();
			this.readAcl = new Properties();
			this.writeAcl = new Properties();
		} else {
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.WARNING, DeployerUtils.formatMessage("aclConfigMissing", new Object[] { packageName }), packageName, "ispackage"));
		}
	}
	
	/**
	 * Processes the given asset's ACLs, applying them to the configuration
	 * rather than the asset.
	 * @param asset - asset being processed
	 * @param componentConfig - config for ACDL'ed asset
	 */
	public void generateAcls(Asset asset, ComponentConfig componentConfig) {
		
		// The TreeSet sorts and de-duplicates names, so an ACL used by several of the four kinds
		// is referenced once, in alphabetical order.
		TreeSet<String> aclSet = new TreeSet<String>();
		
		if (this.genAclInfo) {
			Map<String, String> acl = ACLManager.getAuthAclGroupInh(asset.getName());
			if (acl != null && acl.size() > 0) {
				// Keys already stored win: if aclmap holds a=X and the asset yields a=Y and b=Z,
				// only b=Z is added, and only Z joins aclSet for this kind.
				this.removeDuplicateKeys(acl, this.aclmap);
				this.aclmap.putAll(acl);
				aclSet.addAll(acl.values());
			}

			acl = ACLManager.getBrowseAuthAclGroupInh(asset.getName());
			if (acl != null && acl.size() > 0) {
				this.removeDuplicateKeys(acl, this.browseAcl);
				this.browseAcl.putAll(acl);
				aclSet.addAll(acl.values());
			}

			acl = ACLManager.getReadAuthAclGroupInh(asset.getName());
			if (acl != null && acl.size() > 0) {
				this.removeDuplicateKeys(acl, this.readAcl);
				this.readAcl.putAll(acl);
				aclSet.addAll(acl.values());
			}

			acl = ACLManager.getWriteAuthAclGroupInh(asset.getName());
			if (acl != null && acl.size() > 0) {
				this.removeDuplicateKeys(acl, this.writeAcl);
				this.writeAcl.putAll(acl);
				aclSet.addAll(acl.values());
			}
		}

		// Also runs when gathering is disabled; the set is then empty and no references are added.
		for (String aclName : aclSet) {
			ACLsDeployerImpl.addAclReference(componentConfig, aclName);
		}
		
	}
	
	/**
	 * Drops each entry of acl whose key already has a non-empty value in aclmap, removing through
	 * the iterator so the map can change during iteration.
	 */
	private void removeDuplicateKeys(Map<String, String> acl, Properties aclmap) {
	    Iterator<Map.Entry<String, String>> itr = acl.entrySet().iterator();
	    while(itr.hasNext()) {
	       Map.Entry<String, String> entry = itr.next();
	       String value = (String)aclmap.get(entry.getKey());
	       if(!Strings.isEmpty(value)){
	           itr.remove();
	       }
	    }
	}
	
	/**
	 * Stores the aggregated ACL configs (if any were found)
	 */
	public void storeAcls() {
		if (this.genAclInfo) {
			try {
				File confDir = Server.getResources().getPackageConfigDir(this.packageName);
				// Creates only the last directory level; the files are then written into it.
				if (!confDir.exists()) {
					confDir.mkdir();
				}

				this.storeAclInfo(this.aclmap, new File(confDir, "aclmap_pkg.cnf"), DeployerUtils.formatMessage("aclMapPropMessage", new Object[] { this.packageName }));
				this.storeAclInfo(this.browseAcl, new File(confDir, "browsemap_pkg.cnf"), DeployerUtils.formatMessage("aclBrowsePropMessage", new Object[] { this.packageName }));
				this.storeAclInfo(this.readAcl, new File(confDir, "readmap_pkg.cnf"), DeployerUtils.formatMessage("aclReadPropMessage", new Object[] { this.packageName }));
				this.storeAclInfo(this.writeAcl, new File(confDir, "writemap_pkg.cnf"), DeployerUtils.formatMessage("aclWritePropMessage", new Object[] { this.packageName }));
			} catch (IOException ioe) {
				// An IOException from any write skips the remaining files and is reported as an
				// error carrying the exception.
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, DeployerUtils.formatMessage("aclWriteErr", new Object[]{packageName, ioe.getMessage()}), packageName, "ispackage", ioe));
			}
		}
	}
	
	private void storeAclInfo(Properties map, File destinationFile, String comments) throws IOException {
		// An empty map produces no file, so a package has only the files for kinds where some
		// asset had ACLs.
		if (map.size() == 0) {
			// don't bother creating a package config file if there's nothing
			// in it.
			return;
		}

		FileOutputStream fos = new FileOutputStream(destinationFile);
		map.store(fos, comments);
		fos.close();
	}
	

}
