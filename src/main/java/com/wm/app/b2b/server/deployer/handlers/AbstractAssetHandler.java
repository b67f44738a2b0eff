/*
 * Default AssetHandler behaviour shared by concrete handlers, with addAsset deciding which
 * implementation types a handler owns. createPartialContribution copies the matching components of
 * an input composite into an output composite and adds their files through the FileHandler.
 * checkIfAssetExists, deleteAssets and getAssetReferences read "type", "id" and "name" from each
 * IData asset and pass them to protected hooks. By default those hooks check the current
 * namespace, do nothing, or return an empty list.
 */
package com.wm.app.b2b.server.deployer.handlers;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAssetHandler implements AssetHandler {

	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig,
			CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {

		String packageName = inCompositeConfig.getName();

		// This list is shared by every component in the loop, so addFiles sees the folders
		// recorded for earlier components.
		List<String> addedFolders = new ArrayList<String>();

		for (String assetName : assetNames) {

			ComponentConfig component = inCompositeConfig.getComponent(assetName);
			// Asset names that have no component in the input composite are skipped without a
			// message.
			if (component != null) {
				String implementationType = component.getImplementation().getType();
				if (addAsset(implementationType)) {
					try {
					// A DeployerException from addFiles becomes an ERROR message, and the loop
					// moves on to the next asset name.
					DeployerUtils.addFiles(component, fileHandler, packageName, addedFolders);
					} catch (DeployerException ex) {
						AcdlReportMessage message = new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
								ex.getMessage(), component.getName(), component.getImplementationType(), ex);
						messages.add(message);
					}
					// This runs even after a failed addFiles, so the output composite still gets
					// the component.
					outCompositeConfig.addComponent(component);
				}
			}
		}
	}

	/**
	 * Filter used by createPartialContribution and checkIfAssetExists; deleteAssets and
	 * getAssetReferences do not call it.
	 */
	protected abstract boolean addAsset(String assetType);

	
	@Override
	public void checkIfAssetExists(List<IData> assets) {
		for (IData asset : assets) {
			String type = IDataUtil.getString(asset.getCursor(), "type");
			String id = IDataUtil.getString(asset.getCursor(), "id");
			// Assets of other types get no existence property at all.
			if (addAsset(type)) {
				DeployerUtils.addPropertyForCheckIfAssetExists(asset, assetExists(id));
			}
		}
	}

	protected boolean assetExists(String id) {
		// The asset id becomes an NSName and is looked up in the current namespace; subclasses
		// override this for assets kept elsewhere.
		NSName nsName = DeployerUtils.formNSNameFromAssetName(id);
		return Namespace.current().nodeExists(nsName);
	}

	@Override
	public void deleteAssets(List<IData> assets, List<AcdlReportMessage> messages) {
		for (IData asset : assets) {
			String type = IDataUtil.getString(asset.getCursor(), "type");
			String id = IDataUtil.getString(asset.getCursor(), "id");
			// The type is passed on unfiltered, so an override of deleteAsset must check it
			// itself.
			deleteAsset(type, id, messages);	
		}
		
	}

	protected void deleteAsset(String type, String id, List<AcdlReportMessage> messages) {
		//By default do nothing
	}

	
	@Override
	public List<IData> getAssetReferences(List<IData> assets, List<AcdlReportMessage> messages) {
		List<IData> references = new ArrayList<IData>();
		for (IData asset : assets) {
			String type = IDataUtil.getString(asset.getCursor(), "type");
			String id = IDataUtil.getString(asset.getCursor(), "id");
			String name = IDataUtil.getString(asset.getCursor(), "name");
			// Results are joined in asset order; a hook that returns null makes addAll throw a
			// NullPointerException.
			references.addAll(getAssetReferences(id, name, type, messages));	
		}
		
		return references;
	}

	/* By default do nothing */
	protected List<IData> getAssetReferences(String id, String name, String type, List<AcdlReportMessage> messages) { 
		return new ArrayList<IData>();
	}
	
	@Override
	public List<ComponentConfig> extractNonNs(FileHandler fileHandler, List<AcdlReportMessage> messages) {
		return  new ArrayList<ComponentConfig>();	
	}
	
	@Override
	public void postDeploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) {
	}
	
	@Override
	public List<ComponentConfig> addComponents(List<ComponentConfig> existingComponents, FileHandler fileHandler,
			List<AcdlReportMessage> messages) throws DeployerException {
		return new ArrayList<ComponentConfig>();
	}

	@Override
	public List<ComponentConfig> removeComponents(List<ComponentConfig> existingComponents, FileHandler fileHandler,
			List<AcdlReportMessage> messages) throws DeployerException {
		return new ArrayList<ComponentConfig>();
	}
}
