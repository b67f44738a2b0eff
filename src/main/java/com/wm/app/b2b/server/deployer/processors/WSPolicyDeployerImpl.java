/*
 * Extracts each .policy file of the WS security policy folder as one component and deploys it by
 * copying the file into the running server's policy folder. Extract stores each file in the bundle
 * under the component's name. Deploy reads that file back and writes it as the display name plus
 * ".policy". The existence check and delete work on that same folder, so the display name must
 * stay equal to the policy name.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Deploys the web service security policies, the .policy files of config/wss/policies, one
 * component per file; deploying writes the file into the target server's policy folder.
 */
public class WSPolicyDeployerImpl extends AbstractDeployerImpl {

	private static final String SUFFIX = ".policy";

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getWssPoliciesDir();
	}

	@Override
	public String getAssetImplementationType() {
		return "iswspolicy";
	}

	@Override
	protected String getOutputFolderName() {
		return "wspolicies";
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		int successCount = 0;
		int failCount = 0;
		// listFiles returns null when the folder is missing or cannot be read, and then nothing is
		// extracted and the summary reports 0 and 0.
		File[] files = getConfigFile(fileHandler).listFiles((dir, name) -> name.endsWith(SUFFIX));
		if (files != null) {
			for (File file : files) {
				// Strips the suffix: "signing.policy" gives the policy name "signing", used for
				// both the component name and the display name.
				String policy = file.getName().substring(0, file.getName().length() - SUFFIX.length());
				ComponentConfig componentConfig = ComponentConfigFactory.createComponentConfig(
						DeployerUtils.formRuntimeComponentName("WSPolicy", policy), getAssetImplementationType());
				componentConfig.setDisplayName(policy);
				// A failure on one file is reported and counted, and the loop goes on with the
				// next file.
				try {
					addDataToZipFile(file, componentConfig.getName(), fileHandler);
					components.add(componentConfig);
					successCount++;
				} catch (Exception ex) {
					handleErrorOnExtract(messages, ex, componentConfig);
					failCount++;
				}
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		int successCount = 0;
		int failCount = 0;
		File dir = Server.getResources().getWssPoliciesDir();
		for (ComponentConfig component : compositeConfig.getComponents(getAssetImplementationType())) {
			// In simulate mode only a message is added, and the component counts as neither
			// success nor failure.
			if (isSimulate) {
				messages.add(new AcdlReportMessage(MessageType.MESSAGE, DeployerUtils.formatMessage("simulateInfoMessage",
						new Object[] { getAssetImplementationType(), component.getDisplayName() }),
						component.getName(), component.getImplementationType()));
				continue;
			}
			// The stream is closed by the try block. mkdirs creates the folder when it is absent,
			// and REPLACE_EXISTING overwrites a policy of the same name.
			try (InputStream in = getFileFromComponent(component, fileHandler, getOutputFolderName())) {
				dir.mkdirs();
				Files.copy(in, new File(dir, component.getDisplayName() + SUFFIX).toPath(), StandardCopyOption.REPLACE_EXISTING);
				successCount++;
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	@Override
	protected boolean assetExists(String assetName) {
		// The asset name is the policy name without the suffix, as in extract.
		return new File(Server.getResources().getWssPoliciesDir(), assetName + SUFFIX).exists();
	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		File file = new File(Server.getResources().getWssPoliciesDir(), assetName + SUFFIX);
		// A file that is already gone is not an error; a failed delete throws before the delete
		// message is added.
		if (file.exists() && !file.delete()) {
			throw new DeployerException("Unable to delete " + file.getAbsolutePath());
		}
		addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", new Object[] { assetId }), assetId);
	}
}
