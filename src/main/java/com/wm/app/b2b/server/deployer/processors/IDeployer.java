package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerExportParams;
import com.wm.data.IData;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * All the ACDL handler classes should implement this interface
 *
 */
public interface IDeployer {
	/**
	 * Tells whether the assets can be extracted with the given file handler
	 */
	boolean canExtractAssets(FileHandler fileHandler);

	/**
	 * Extract the assets and return their component configurations
	 */
	List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;
	
	/**
	 * Deploy the specified asset from the to be deployed ComponentConfig
	 */
	void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;
	
	/**
     * Create a partial snapshot ACDL
     */
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;
	
	/**
	 * Get the asset implementation type of the IDeployer implementation class
	 * @return asset implementation type
	 */
	String getAssetImplementationType();

	/**
	 * This method checks whether the assets are already in server 
	 */	
	void checkIfAssetExists(IData[] assetName);

	/**
	 * Deletes the assets in the server specified in the given list
	 */
	void deleteAssets(List<Map<String, String>> assetsToDelete, List<AcdlReportMessage> messages, boolean simulate) throws DeployerException;
    
    /**
	 * @param simulate the simulate to set
	 */
	void setSimulate(boolean simulate);
	
	/**
	 * @return the simulate
	 */
	boolean isSimulate();
	
	/**
	 * To check if the referred user/group are present in the server
	 */
	List<IData> getAssetReferences(IData[] assetReferences, List<AcdlReportMessage> messages)throws DeployerException;

	/**
	 * Returns the extraction used for dynamic variables, or null if there is none.
	 */
	default Function<DeployerExportParams, List<ComponentConfig>> extractForDynamicVariables() throws Exception {
		// Returning null means this asset type has no separate dynamic-variable extraction.
		return null;
	}
}
