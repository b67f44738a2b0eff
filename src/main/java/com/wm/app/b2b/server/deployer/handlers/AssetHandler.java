package com.wm.app.b2b.server.deployer.handlers;

import com.zallador.is.metadata.assets.Asset;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;

import java.util.List;
import java.util.Properties;

/**
 * Contract for per-type handlers that extract, contribute, check, delete and report references of
 * deployable assets.
 */
public interface AssetHandler {

	/**
	 * extract the components from the asset
	 * 
	 * @param asset
	 * @param messages
	 * @return
	 * @throws DeployerException
	 */
	public ComponentConfig extract(Asset asset, List<AcdlReportMessage> messages) throws DeployerException;

	/**
	 * extract the components from none asset
	 * 
	 * @param fileHandler
	 * @param messages
	 * @return
	 * @throws DeployerException
	 */
	public List<ComponentConfig> extractNonNs(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;

	/**
	 * create a composite contribution that represent partial contributions
	 *
	 * @param assetNames
	 * @param compositeConfig
	 * @param partialCompositeConfig
	 * @param fileHandler
	 * @param messages
	 * @throws DeployerException
	 */
	public void createPartialContribution(List<String> assetNames, CompositeConfig compositeConfig, CompositeConfig partialCompositeConfig, FileHandler fileHandler,List<AcdlReportMessage> messages) throws DeployerException ;
	
	/**
	 * pre process the assets
	 * 
	 * @param compositeConfig
	 * @param messages
	 */
	public  void preDeploy(CompositeConfig compositeConfig, List<AcdlReportMessage> messages);
	
	/**
	 * post process the assets
	 * 
	 * @param compositeConfig
	 * @param messages
	 */
	public  void postDeploy(CompositeConfig compositeConfig,List<AcdlReportMessage> messages);
	
	/**
	 * post process the assets
	 * 
	 * @param compositeConfig
	 * @param fileHandler
	 * @param messages
	 */
	public  void postDeploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages);
	
	/**
	 * check if the asset exists
	 * 
	 * @param assets
	 */
	public void checkIfAssetExists(List<IData> assets);
	
	/**
	 * delete the assets
	 * 
	 * @param assets
	 * @param messages
	 */
	public void deleteAssets(List<IData> assets, List<AcdlReportMessage> messages);
	
	/**
	 * get the references of the assets
	 * 
	 * @param assets
	 * @param messages
	 * @return
	 */
	public List<IData> getAssetReferences(List<IData> assets, List<AcdlReportMessage> messages);
		
	/**
	 * Add the none asset components
	 * @param changedComponents
	 * @param fileHandler
	 * @param messages
	 * @return
	 * @throws DeployerException
	 */
	public List<ComponentConfig> addComponents(List<ComponentConfig> changedComponents, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException;

	/**
	 * Remove the none asset components
	 * @param changedComponents
	 * @param fileHandler
	 * @param messages
	 * @return
	 * @throws DeployerException
	 */
	public List<ComponentConfig> removeComponents(List<ComponentConfig> changedComponents, FileHandler fileHandler,List<AcdlReportMessage> messages) throws DeployerException;

	/**
	 * pre process the properties before extract
	 * 
	 * @param assetProperties
	 * @param type implementation type
	 */
	public default List<AcdlReportMessage> preProcessProperties(Properties assetProperties, String type) {
		// A null result means there are no messages; callers must check for null rather than
		// empty.
		return null;
	}
	
	/**
	 *post process the properties after extract
	 * 
	 * @param assetProperties
	 * @param type implementation type
	 * @return
	 */
	public default List<AcdlReportMessage> postProcessProperties(Properties assetProperties, String type) {
		// As with preProcessProperties, null stands for no messages.
		return null;
	}

}
