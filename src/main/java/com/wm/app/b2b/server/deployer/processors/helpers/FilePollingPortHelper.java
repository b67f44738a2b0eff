package com.wm.app.b2b.server.deployer.processors.helpers;

import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.processors.UsersDeployerImpl;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Values;

import java.util.List;

/**
 * Port helper for file polling listeners. Its key is the file name filter plus the monitor
 * directory.
 */
public class FilePollingPortHelper extends PortHelper{

	
	/** 
	 * Constructs the helper object
	 * @param data port data
	 * @param componentConfig in progress destination configuration
	 */
	public FilePollingPortHelper(Values data, ComponentConfig componentConfig) {
		super(data, componentConfig);
	}

	/**
	 * Adds the following references if not null : processingService, cleanUpService<br>
	 * Calls the UsersDeployerImpl to add run user reference
	 */
	@Override
	public void addReferences() {
		String processingService = data.getNonEmptyString("processingService");
		if(processingService != null && processingService.length() > 0) {
			componentConfig.addReference(processingService,
					DeployerUtils.formComponentName(processingService),
					processingService, "design");
		}
		
		String cleanupService = data.getNonEmptyString("cleanUpService");
		//If cleanUpService is not null
		if(cleanupService != null && cleanupService.length() > 0) {
			componentConfig.addReference(cleanupService,
					DeployerUtils.formComponentName(cleanupService),
					cleanupService, "design");
		}
		
		String user= data.getNonEmptyString("runUser");
		if(user != null && user.length() > 0) {
			UsersDeployerImpl.addUserReference(componentConfig, user);
		}
	}
	
	/**
	 * Uses stored values for <code>NFSDirectories</code>, <code>clusterEnabled</code>,
	 * <code>runUser</code>, <code>monitorDir</code>, <code>workDir</code>, <code>completionDir</code>, 
	 * <code>errorDir</code>, and <code>fileNameFilter</code>
	 */
	@Override
	public void substituteParameters() {
		super.substituteParameters();
		substituteParameter("monitorDir");
		substituteParameter("workDir", true);
		substituteParameter("completionDir", true);
		substituteParameter("errorDir", true);
		// clusterEnabled and NFSDirectories are lowercased when they are written back. workDir,
		// completionDir, errorDir and fileNameFilter may be substituted with an empty value, so
		// the deployer can clear them.
		substituteParameter("clusterEnabled", false, true);
		substituteParameter("runUser");
		substituteParameter("NFSDirectories", false, true);
		substituteParameter("fileNameFilter", true);
	}

	/**
	 * Iterate over fields/parameters and decide which of them are allowed to be dynamic
	 * and which can't be dynamic. 
	 */
	private void processDynamicVariablesProperties() {
		
		// Only the four directory properties stay dynamic; all others are fixed. This is called at
		// the end of extractParameters so every property already exists.
		List<PropertyConfig> props = componentConfig.getProperties(); 
		for (PropertyConfig cfg : props) {
			String name = cfg.getName();
			//set to false all properties except specified
			if(!(
					name.equals("monitorDir") 
						|| name.equals("workDir")
						|| name.equals("completionDir")
						|| name.equals("errorDir")  )) {
				cfg.setDynamic(false);
			}
		}
	}
	
	/**
	 * Extracts the following properties: monitorDir, workDir, completionDir, errorDir,
	 * clusterEnabled, runUser, NFSDirectories, fileNameFilter
	 */
	@Override
	public void extractParameters() {
		super.extractParameters();
		extractParameter("monitorDir");
		extractParameter("workDir");
		extractParameter("completionDir");
		extractParameter("errorDir");
		extractParameter("clusterEnabled");
		extractParameter("runUser");
		extractParameter("NFSDirectories");
		extractParameter("fileNameFilter");
		processDynamicVariablesProperties();
	}

	/**
	 * Returns the IS specific port key based on <code>fileNameFilter</code>
	 * and <code>monitorDir</code>
	 * 
	 * @see com.wm.app.b2b.server.ListenerKeyGenerator#getFilePollingPortKey(String, String)
	 */
	@Override
	public String getKey() {
		return ListenerKeyGenerator.getFilePollingPortKey(
				data.getNonEmptyString("fileNameFilter"),
				getValueFromComponentOrData("monitorDir"));
	}
	
}
