/*
 * Extracts the Enterprise Gateway rule set from a server's offline configuration into one
 * component that carries per-rule alert recipients, run-as users and flow service references. On
 * deploy, it writes those property values back into the stored rule set and imports it through
 * server services. Extract starts the rule manager offline on the file handler's root and produces
 * nothing when the configuration is the default. Deploy checks the license, snapshots the live
 * rules with an export, patches and imports the stored data, and re-imports the snapshot on any
 * exception. Property names built in substituteEmailIds must match the names deployEmailIds looks
 * up.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.util.IDataMap;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ValidationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EnterpriseGatewayRulesDeployerImpl extends AbstractDeployerImpl {

	/**
	 * Service names invoked under the interface returned by getServiceInterfaceName; several
	 * double as the output key read back from the pipeline.
	 */
	private static final String RESET_ENTERPRISE_GATEWAY = "resetEnterpriseGateway";
	private static final String IS_DEFAULT_CONFIG = "isDefaultConfig";
	private static final String RESULT = "result";
	private static final String UPDATE_MOBILE_APPLICATIONS = "updateMobileApplications";
	private static final String UPDATE_MOBILE_DEVICE_TYPES = "updateMobileDeviceTypes";
	private static final String IS_ENTERPRISE_GATEWAY_LICENSED = "isEnterpriseGatewayLicensed";
	/**
	 * Joins a rule name to a field for per-rule property names: a rule "blockA" gets
	 * "blockA_emailTo" or "blockA_userName".
	 */
	private static final String SEPERATOR = "_";
	private static final String IMPORT_RULE_SET_SERVICE = "importRuleSet";
	private static final String EXPORT_RULE_SET_SERVICE = "exportRuleSet";

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		ArrayList<ComponentConfig> componentConfigList = new ArrayList<ComponentConfig>();
		// Stays null, so extraction errors are reported without a component.
		ComponentConfig componentConfig = null;
		int successCount = 0;
		int failCount = 0;
		try {
			initializeEnterpriseGatewayManager(fileHandler);
			EnterpriseGatewayRuleManager mgr = EnterpriseGatewayRuleManager.getInstance();
			// A default configuration yields an empty list, no data file and zero counts in the
			// summary.
			if (!mgr.isDefaultConfig()) {
				// The same rule set IData feeds both the component properties and the data file
				// that deploy reads back.
				IData iData = mgr.getEnterpriseGatewayRuleSet().getIData();
				createComponentConfig(componentConfigList, iData);
				String fileName = fileHandler.getDataFileName(getAssetImplementationType());
				fileHandler.addFile(null, fileName, iData);
				successCount++;
			}
		} catch (Exception e) {
			handleErrorOnExtract(messages, e, componentConfig);
			failCount++;
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return componentConfigList;
	}

	/**
	 * Builds the single component from the fixed name "EnterpriseGatewayConfig" and the asset
	 * type; deploy looks it up with the same formRuntimeComponentName call.
	 */
	private void createComponentConfig(ArrayList<ComponentConfig> componentConfigList, IData iData) {
		ComponentConfig componentCfg = ComponentConfigFactory
				.createComponentConfig(DeployerUtils.formRuntimeComponentName("EnterpriseGatewayConfig", getAssetImplementationType()), getAssetImplementationType());
		componentCfg.setDisplayName("EnterpriseGatewayConfig");
		addProperties(componentCfg, iData);
		componentConfigList.add(componentCfg);
	}

	/**
	 * Only the "Email" and "flowService" alert types produce properties; any other type, or a
	 * missing alertOption, adds none for the top-level option.
	 */
	private void addProperties(ComponentConfig componentCfg, IData iData) {
		IDataCursor cursor = iData.getCursor();
		IData alertOption = IDataUtil.getIData(cursor, "alertOption");
		if (null != alertOption) {
			IDataCursor alertOptionCursor = alertOption.getCursor();
			String alertType = IDataUtil.getString(alertOptionCursor, "alertType");
			if ("Email".equals(alertType)) {
				// Stored under the bare name "emailTo", which deployEmailIdOnAlertOption reads
				// back on deploy.
				componentCfg.addProperty(new PropertyConfig("emailTo", IDataUtil.getString(alertOptionCursor, "emailTo"), getDisplayName("emailTo")));
			} else if ("flowService".equals(alertType)) {
				String userName = IDataUtil.getString(alertOptionCursor, "runAsUser");
				componentCfg.addProperty(new PropertyConfig("userName", userName, getDisplayName("userName")));
				addUserAndFlowServiceReference(componentCfg, alertOptionCursor, userName);
			}
		}
		substituteEmailIds(componentCfg, cursor, "denyRuleList");
		substituteEmailIds(componentCfg, cursor, "alertRuleList");
	}

	/**
	 * Adds a user reference, plus a design-time reference when a flow service name is present. The
	 * name is read from whichever cursor is passed: the top-level alert option here, or the rule
	 * record itself when called from substituteEmailIds.
	 */
	private void addUserAndFlowServiceReference(ComponentConfig componentCfg, IDataCursor alertOptionCursor, String userName) {
		UsersDeployerImpl.addUserReference(componentCfg, userName);
		String flowServiceName = IDataUtil.getString(alertOptionCursor, "flowServiceName");
		// A null or empty flow service name adds only the user reference.
		if (flowServiceName != null && flowServiceName.length() > 0) {
			componentCfg
					.addReference(flowServiceName, DeployerUtils.formComponentName(flowServiceName), flowServiceName, "design");
		}
	}

	/**
	 * Walks each rule in the named list and adds one property per rule whose alert option is Email
	 * or flowService. The label is the rule name, a space, and the field's display name.
	 */
	private void substituteEmailIds(ComponentConfig componentCfg, IDataCursor cursor, String ruleType) {
		IData[] denyRules = IDataUtil.getIDataArray(cursor, ruleType);
		for (int i = 0; i < denyRules.length; i++) {
			IDataCursor ruleCursor = denyRules[i].getCursor();
			String ruleName = IDataUtil.getString(ruleCursor, "ruleName");
			IData alertOptionPipeLine = IDataUtil.getIData(ruleCursor, "alertOption");
			if (null != alertOptionPipeLine) {
				IDataMap alertOptionMap = new IDataMap(alertOptionPipeLine);
				String alertType = alertOptionMap.getAsString("alertType");
				if ("Email".equals(alertType)) {
					// For rule "blockA" this gives property "blockA_emailTo", matched exactly by
					// deployEmailIds.
					String displayName = ruleName + SEPERATOR + "emailTo";
					componentCfg.addProperty(new PropertyConfig(displayName, alertOptionMap.getAsNonEmptyString("emailTo"), ruleName + " "
							+ getDisplayName("emailTo")));
				} else if ("flowService".equals(alertType)) {
					String displayName = ruleName + SEPERATOR + "userName";
					String userName = alertOptionMap.getAsNonEmptyString("runAsUser");
					componentCfg.addProperty(new PropertyConfig(displayName, userName, ruleName + " " + getDisplayName("userName")));
					addUserAndFlowServiceReference(componentCfg, ruleCursor, userName);
				}
			}
		}
	}

	/**
	 * Both failure types from the offline initialization are wrapped so callers handle only
	 * DeployerException.
	 */
	private void initializeEnterpriseGatewayManager(FileHandler fileHandler) throws DeployerException {
		try {
			EnterpriseGatewayRuleManager.initializeOffline(fileHandler.getRootDir());
		} catch (ValidationException e) {
			throw new DeployerException(e);
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.enterprisegateway";
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		ComponentConfig component = compositeConfig.getComponent(DeployerUtils.formRuntimeComponentName("EnterpriseGatewayConfig",
				getAssetImplementationType()));
		// Without the gateway component in the composite, deploy does nothing and writes no
		// summary.
		if (null != component) {
			int successCount = 0;
			int failCount = 0;
			// Filled by the export below. If the license check or export fails first, it stays
			// empty and no revert is attempted.
			IData currentState = IDataFactory.create();
			try {
				// The license is checked before the live rules are exported, so an unlicensed
				// target is left untouched.
				validateEnterpriseGatewayLicense(messages, component);
				executeService(getServiceInterfaceName(), EXPORT_RULE_SET_SERVICE, currentState);
				// Reads the rule set file that extract stored under the same asset type name.
				IData iData = fileHandler.getFileAsIData(getOutputFolderName(), fileHandler.getDataFileName("isenterprisegatewayrules"));
				IDataCursor cursor = iData.getCursor();
				deployEmailIdOnAlertOption(component, iData);
				IData[] denyRules = IDataUtil.getIDataArray(cursor, "denyRuleList");
				// Turns false if any rule's substitution failed; the import still runs, but the
				// deploy is then counted as a failure.
				boolean status = deployEmailIds(component, denyRules, messages);
				IData[] alertRules = IDataUtil.getIDataArray(cursor, "alertRuleList");
				status &= deployEmailIds(component, alertRules, messages);
				// Mobile device types and applications are pushed through their own services
				// before the rule set import.
				addMobileAppParameters(cursor);
				executeService(getServiceInterfaceName(), IMPORT_RULE_SET_SERVICE, iData, component, messages);
				if (status) {
					successCount = 1;
				} else {
					failCount = 1;
				}
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, component);
				failCount = 1;
				// Restores the exported snapshot only when the export actually put data into it.
				if (currentState.getCursor().hasMoreData()) {
					revertBack(currentState, messages, component);
				}
			}
			handleSummaryOnDeploy(messages, successCount, failCount);
		}

	}

	private void addMobileAppParameters(IDataCursor cursor) throws DeployerException {
		IDataMap mobileDeviceTypes = getStringFromArrayElements(cursor, "mobileAppDeviceTypes");
		if (null != mobileDeviceTypes) {
			executeService(getServiceInterfaceName(), UPDATE_MOBILE_DEVICE_TYPES, mobileDeviceTypes.getIData());
		}
		IDataMap mobileApplication = getStringFromArrayElements(cursor, "mobileApplications");
		if (null != mobileApplication) {
			executeService(getServiceInterfaceName(), UPDATE_MOBILE_APPLICATIONS, mobileApplication.getIData());
		}
	}

	/**
	 * Joins a string array with newlines under the same key: ["a","b"] becomes "a\nb". A null or
	 * empty array returns null, and the caller then skips that service.
	 */
	private IDataMap getStringFromArrayElements(IDataCursor cursor, String elementKey) {
		String[] elementArray = IDataUtil.getStringArray(cursor, elementKey);
		StringBuilder elementStirng = new StringBuilder();
		IDataMap iDataMap = null;
		if (null != elementArray && elementArray.length > 0) {
			iDataMap = new IDataMap();
			for (String element : elementArray) {
				if (0 != elementStirng.length()) {
					elementStirng.append("\n");
				}
				elementStirng.append(element);
			}
			iDataMap.put(elementKey, elementStirng.toString());
		}
		return iDataMap;
	}

	/**
	 * A failing license service call is reported, and the check then reads the flag from the
	 * unchanged pipeline. If the flag is not true, it throws to stop the deploy.
	 */
	private void validateEnterpriseGatewayLicense(List<AcdlReportMessage> messages, ComponentConfig component) throws DeployerException {
		IData pipeLine = IDataFactory.create();
		try {
			executeService(getServiceInterfaceName(), IS_ENTERPRISE_GATEWAY_LICENSED, pipeLine);
		} catch (Exception ex) {
			handleErrorOnDeploy(messages, ex, component);
		}
		if (!IDataUtil.getBoolean(pipeLine.getCursor(), IS_ENTERPRISE_GATEWAY_LICENSED)) {
			throw new DeployerException("Enterprise Gateway License is required for configuration.");
		}
	}

	/**
	 * Re-imports the snapshot taken before the deploy. A failure here is only reported, so the
	 * deploy summary is still written.
	 */
	private void revertBack(IData currentState, List<AcdlReportMessage> messages, ComponentConfig component) {
		try {
			executeService(getServiceInterfaceName(), IMPORT_RULE_SET_SERVICE, currentState);
		} catch (Exception ex) {
			handleErrorOnDeploy(messages, ex, component);
		}
	}

	/**
	 * Sets emailTo or runAsUser on the top-level alert option from the component's "emailTo" or
	 * "userName" property. An absent property keeps the stored value.
	 */
	private void deployEmailIdOnAlertOption(ComponentConfig component, IData iData) {
		IDataMap idataMap = new IDataMap(iData);
		IData alertOptionCursor = (IData) idataMap.get("alertOption");
		IDataMap alertOptionIdataMap = new IDataMap(alertOptionCursor);
		String alertType = alertOptionIdataMap.getAsNonEmptyString("alertType");
		if ("Email".equals(alertType)) {
			PropertyConfig emailTo = component.getProperty("emailTo");
			if (null != emailTo) {
				alertOptionIdataMap.put("emailTo", emailTo.getValue());
			}
		} else if ("flowService".equals(alertType)) {
			PropertyConfig flowSerUser = component.getProperty("userName");
			if (null != flowSerUser) {
				alertOptionIdataMap.put("runAsUser", flowSerUser.getValue());
			}
		}
	}

	/**
	 * Patches each rule's alert option from its rule-prefixed property. Errors are caught per
	 * rule, so one bad rule marks the result false and the loop carries on. A missing property
	 * makes getValue throw on null.
	 */
	private boolean deployEmailIds(ComponentConfig component, IData[] denyRules, List<AcdlReportMessage> messages) {
		boolean status = true;
		for (int i = 0; i < denyRules.length; i++) {
			try {
				IDataCursor ruleCursor = denyRules[i].getCursor();
				IData alertOptionPipeLine = IDataUtil.getIData(ruleCursor, "alertOption");
				if (null != alertOptionPipeLine) {
					IDataCursor alertOptionCursor = alertOptionPipeLine.getCursor();
					String alertType = IDataUtil.getString(alertOptionCursor, "alertType");
					String ruleName = IDataUtil.getString(ruleCursor, "ruleName");
					if ("Email".equals(alertType)) {
						PropertyConfig ruleEmail = component.getProperty(ruleName + SEPERATOR + "emailTo");
						IDataUtil.put(alertOptionCursor, "emailTo", ruleEmail.getValue());
					} else if ("flowService".equals(alertType)) {
						PropertyConfig ruleUserName = component.getProperty(ruleName + SEPERATOR + "userName");
						IDataUtil.put(alertOptionCursor, "runAsUser", ruleUserName.getValue());
					}
				}
			} catch (Exception e) {
				handleErrorOnDeploy(messages, e, component);
				status = false;
			}
		}
		return status;
	}

	@Override
	public String getAssetImplementationType() {
		return "isenterprisegatewayrules";
	}

	@Override
	protected boolean assetExists(String assetName) {
		IDataCursor cursor = null;
		try {
			IData result = executeService(getServiceInterfaceName(), IS_DEFAULT_CONFIG, null);
			cursor = result.getCursor();
			return !IDataUtil.getBoolean(cursor, RESULT);
		} catch (DeployerException e) {
			return false;
		} finally {
			if (null != cursor) {
				cursor.destroy();
			}
		}

	}

	@Override
	protected void deleteAsset(String assetId, String assetName, List<AcdlReportMessage> messages) throws DeployerException {
		IData in = IDataFactory.create();
		IData out = executeService(getServiceInterfaceName(), RESET_ENTERPRISE_GATEWAY, in);
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig,
			FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		createPartialContributionForSingleton(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages);
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return new File(fileHandler.getResources().getSecurityDir(), "enterprisegateway");
	}
}
