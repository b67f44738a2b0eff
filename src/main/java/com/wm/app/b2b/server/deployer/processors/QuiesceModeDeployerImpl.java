/*
 * Moves the server's quiesce settings between a running server and a deployment contribution.
 * extract reads quiesce.cnf into an IData. Only when that IData holds a non-blank port alias does
 * it become a single component, whose properties carry the port alias and four disable flags and
 * whose data file is the IData itself. deploy reloads each component's data file, overlays the
 * component's property values and sends the result to the setQuiesceConfig service, counting a
 * returned status of "1" as a failure. assetExists asks QuiesceModeManager for the live state, and
 * deleteAsset clears the port alias through the same service.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.zallador.util.IDataMap;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deployer Implementation for Quiesce Mode
 *
 */
public class QuiesceModeDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Default for each disable flag that quiesce.cnf leaves out, so a missing flag appears in the
	 * contribution as "false" rather than as an empty value.
	 */
	public static final String FALSE = "false";

	/**
	 * Key under which the quiesce services return their text; deploy reads it both for the failure
	 * exception and for the informational report, and deleteAsset reads it for its report.
	 */
	public static final String MESSAGE = "message";

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.IDeployerImpl#extract(com.wm.app.b2b.server.deployer.repository.FileHandler, java.util.List)
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		// Holds at most one component, because the quiesce settings form one configuration rather
		// than a list of named items.
		List<ComponentConfig> quiesceCfgs = new ArrayList<ComponentConfig>();
		ComponentConfig componentConfig = null;
		// add success and failure counts to the messages
		int successCount = 0;
		int failCount = 0;
		// Stays null both when quiesce.cnf is absent and when reading it fails. In the first case
		// the summary reports zero successes and zero failures; in the second it reports one
		// failure.
		IData quiesceIData = null;
		try {
			quiesceIData = getQuiesceSettingsAsIData(fileHandler);
		} catch (Exception e) {
			handleErrorOnExtract(messages, e, null);
			failCount++;
		}
		if (quiesceIData != null) {
			//Quiesce Port should be set on the data model , to process the asset.
			String portAlias = IDataUtil.getString(quiesceIData.getCursor(), "portAlias");
			// A blank or missing port alias means nothing is extracted; for example, a file
			// holding only auditingDisabled=true yields no component and a summary of zero and
			// zero.
			if(portAlias != null && !portAlias.trim().isEmpty()) {
				try {
					// componentConfig is assigned before the calls that can throw, so
					// handleErrorOnExtract can name the component; if creating the component
					// itself fails, it receives null.
					componentConfig = createComponentConfigForQuiesceSettings();
					//Add Substitutable Parameters for Data loaded from quiesce.cnf
					addSubstitutableParameter(componentConfig, quiesceIData);
					// Add the corresponding data file into the contribution
					addDataToZipFile(quiesceIData, componentConfig.getName(), fileHandler);
					quiesceCfgs.add(componentConfig);
					successCount++;
				} catch (Exception e) {
					handleErrorOnExtract(messages, e, componentConfig);
					failCount++;
				}
			}

		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return quiesceCfgs;
	}

	@Override
	public String getOutputFolderName() {
		return "quiesce";
	}

	private void replacePortKey(IData quiesceIData) {
		IDataCursor cursor = quiesceIData.getCursor();
		if (cursor.first("portAlias")) {
			cursor.setKey("portAlias");
		}
		cursor.destroy();
	}

	/**
	 * The component name is built from the fixed strings "Quiesce" and "QuiesceConfiguration", so
	 * every extraction produces a component under the same name.
	 */
	private ComponentConfig createComponentConfigForQuiesceSettings() throws DeployerException {
		String quiescePortConfig = "QuiesceConfiguration";
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("Quiesce", quiescePortConfig),
				getAssetImplementationType());
		componentCfg.setDisplayName(quiescePortConfig);
		return componentCfg;
	}

	/**
	 * Returns null rather than failing when quiesce.cnf does not exist. Any read error is wrapped
	 * in a DeployerException, which extract catches and counts as one failure.
	 */
	private IData getQuiesceSettingsAsIData(FileHandler fileHandler) throws DeployerException {
		IData quiesceIData = null;
		try {
			File quiesceCnfFile = fileHandler.getResources().getConfigFile("quiesce.cnf");
			if (quiesceCnfFile.exists()) {
				quiesceIData = fileHandler.getFileAsIData(quiesceCnfFile);
			}
		} catch (Exception ex) {
			throw new DeployerException(ex);
		}
		return quiesceIData;
	}

	/**
	 * Adds the service's message text to the report only when it is present and not blank, tagged
	 * with the component's name and type; a null result or an empty message adds nothing.
	 */
	private void addMessage(IData data, ComponentConfig component, List<AcdlReportMessage> messages, MessageType messageType) {
		if(null != data) {
			String message = IDataUtil.getString(data.getCursor(), MESSAGE);
			if (null != message && message.trim().length() > 0) {
				messages.add(new AcdlReportMessage(messageType, message, component.getName(), component.getImplementationType()));
			}
		}
	}
	
	
	
	/**
	 * Exposes the quiesce values as substitutable properties. A missing port alias becomes an
	 * empty string and a missing flag becomes "false", and all five properties are added in every
	 * case.
	 */
	private void addSubstitutableParameter(ComponentConfig componentConfig, IData quiesceIData)
	 {
		
		IDataMap  map = new IDataMap(quiesceIData);
		String quiescePortAlias = map.getAsString("portAlias");
		String auditingDisabled = map.getAsString("auditingDisabled",FALSE);
		String systemTasksDisabled = map.getAsString("systemTasksDisabled",FALSE);
		String statisticsDataCollectorDisabled = map.getAsString("statisticsDataCollectorDisabled",FALSE);
		String alertingDisabled = map.getAsString("alertingDisabled",FALSE);

		componentConfig.addProperty(new PropertyConfig("portAlias",
				quiescePortAlias == null ? "" : quiescePortAlias, getDisplayName("portAlias")));
		componentConfig.addProperty(new PropertyConfig("auditingDisabled",
				auditingDisabled == null ? "" : auditingDisabled, getDisplayName("auditingDisabled")));
		componentConfig.addProperty(new PropertyConfig("systemTasksDisabled",
				systemTasksDisabled == null ? "" : systemTasksDisabled, getDisplayName("systemTasksDisabled")));
		componentConfig.addProperty(new PropertyConfig("statisticsDataCollectorDisabled",
				statisticsDataCollectorDisabled == null ? "" : statisticsDataCollectorDisabled, getDisplayName("statisticsDataCollectorDisabled")));
		componentConfig.addProperty(new PropertyConfig("alertingDisabled",
				alertingDisabled == null ? "" : alertingDisabled, getDisplayName("alertingDisabled")));
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getAssetImplementationType()
	 */
	@Override
	public String getAssetImplementationType() {
		return "isquiescesettings";
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getConfigFile(com.wm.app.b2b.server.deployer.repository.FileHandler)
	 */
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("quiesce.cnf");
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getServiceInterfaceName()
	 */
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.quiesce";
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getAddOrUpdateServiceName()
	 */
	@Override
	protected String getAddOrUpdateServiceName() {
		return "setQuiesceConfig";
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#assetExists(java.lang.String)
	 */
	@Override
	protected boolean assetExists(String assetName) {
		// make use of QuiesceModeManager to check if the port exist or not
		QuiesceModeManager quiesceModeManager = QuiesceModeManager.getInstance();
		// Quiesce counts as configured when a port alias is set or when any one of the auditing,
		// alerting, statistics collector or system task switches is disabled. Because && binds
		// tighter than ||, an empty port with alerting disabled still returns true.
		boolean quiesceOptionsSet=quiesceModeManager.isAuditingDisabled() || quiesceModeManager.isAlertingDisabled() || quiesceModeManager.isStatisticsDataCollectorDisabled() || quiesceModeManager.isSystemTasksDisabled();
		return (quiesceModeManager.getQuiescePort() != null && quiesceModeManager.getQuiescePort().length() > 0 || quiesceOptionsSet == true);
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#deleteAsset(java.lang.String, java.lang.String, java.util.List)
	 */
	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		// Resetting the port alias to empty string for deleting the asset
		IDataMap inputMap = new IDataMap();
		// Only an empty port alias is sent to setQuiesceConfig to remove the asset; none of the
		// disable flags are included in the request.
		inputMap.put("portAlias", "");
		IData out = executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), inputMap.getIData());

		addDeleteMessageFromIData(messages, out, MESSAGE, assetId);
	}
	
	private boolean isResetQuiescePort(ComponentConfig component) {
		boolean isPackageReset=true;
		// check for package and reset quiesceport
		List<PropertyConfig> properties = component.getProperties();
		for (PropertyConfig propertyConfig : properties) {
			if (("package".equals(propertyConfig.getName()) || "quiesceport".equals(propertyConfig.getName()))) {
				if (propertyConfig.getValue() != null && propertyConfig.getValue().trim().length() != 0) {
					isPackageReset=false;
				}	
			}
		}
		return isPackageReset;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#deploy(com.wm.app.b2b.server.deployer.config.CompositeConfig, com.wm.app.b2b.server.deployer.repository.FileHandler, java.util.List)
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		// Folder under which extract stored each component's data file; getIDataFromComponent uses
		// it to locate that file.
		String dirNm = getOutputFolderName();
		int successCount = 0;
		int failCount = 0;
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		for (ComponentConfig component : components) {
			try {
				// Starts from the full IData saved at extraction, so any setting that has no
				// matching property on the component is still sent unchanged.
				IData acdlQuiesceIData = getIDataFromComponent(component, fileHandler, dirNm);
				isResetQuiescePort(component);
				IDataCursor cursor = acdlQuiesceIData.getCursor();
				// override the file properties with properties from the particular component
				List<PropertyConfig> properties = component.getProperties();
				// Property values from the deployment configuration replace the saved ones key by
				// key, which is how a target-specific port alias or flag takes effect.
				for (PropertyConfig propertyConfig : properties) {
					IDataUtil.put(cursor, propertyConfig.getName(), propertyConfig.getValue());// replacing
				}	
				cursor.destroy();
				replacePortKey(acdlQuiesceIData);
				IData out = executeService(getServiceInterfaceName(), getAddOrUpdateServiceName(), acdlQuiesceIData, component,
						messages);
				// status "1" indicates failure
				
				IDataCursor svcCursor = out.getCursor();
				String serviceMsg= IDataUtil.getString(svcCursor, MESSAGE);
				String serviceStatus=IDataUtil.getString(svcCursor, "status");
				// A status of "1" is turned into an exception that carries the service message, so
				// the catch block records it as a failure rather than a success.
				if (null != serviceStatus && serviceStatus.equals("1")) {
					throw new DeployerException(serviceMsg);
				} 
				svcCursor.destroy();
				// On success, the service's own message is passed on as an informational entry
				// when it is not blank.
				addMessage(out, component, messages, MessageType.MESSAGE);
				successCount++;
			} catch (Exception e) {
				// Each component fails on its own: the error is reported against that component
				// and the loop continues with the next one.
				handleErrorOnDeploy(messages, e, component);
				failCount++;
			}
		}
		// add success and failure counts to the messages
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
}
