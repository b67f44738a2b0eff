/*
 * Moves MQTT connection aliases between servers as deployable components. extract reads the alias
 * data stored in each package's directory and sets a password handle derived from the alias name.
 * It turns clientId, user, password and host into substitutable properties and archives the
 * remaining alias data under the component name. deploy reads that data back, overlays the
 * properties and requires the alias's package on the target. It then calls
 * wm.server.mqtt:updateConnectionAlias for names the server already reports, and
 * createConnectionAlias otherwise.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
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
import com.wm.passman.PasswordManagerException;

import java.util.ArrayList;
import java.util.List;

public class MQTTAliasDeployerImpl extends AbstractDeployerImpl {
	
	@Override
	protected boolean assetExists(final String assetName) {
		return CommonMessagingSubsystem.getInstance().getRuntimeConfiguration().doesConnectionAliasExist(assetName);	
	}

	/**
	 * Walks every package listed by the resources and skips packages with no alias data. Each
	 * alias is handled in its own try, so a failure is reported and counted while the rest go on.
	 * The component config is created before the try, so the error report names the alias that
	 * failed.
	 */
	@Override
	public List<ComponentConfig> extract(final FileHandler fileHandler,
			final List<AcdlReportMessage> messages) throws DeployerException {
		final ArrayList<ComponentConfig> commonMessagingCfgs = new ArrayList<ComponentConfig>();
		Resources res = fileHandler.getResources();
		String[] pkgs = res.getPackageList();
		int successCount = 0;
		int failCount = 0;

		for (final String pkg : pkgs) {
			final IData[] aliases = CommonMessagingSubsystem.getAliasesData(res.getPackageDir(pkg));
			if (aliases != null) {
				for (final IData aliasData : aliases) {
					final IDataCursor cursor = aliasData.getCursor();
					final String aliasName = IDataUtil.getString(cursor, "name");
					ComponentConfig componentCfg = createComponentConfigForMQTTAlias(aliasName);
					try {
						// The handle built from the alias name is stored in the data before
						// addSubstitutableParameters reads it to resolve the password. It also
						// stays in the archived data.
						IDataUtil.put(cursor, "passwordHandle", MQTTConnectionAlias.constructPasswordHandle(aliasName));
						addSubstitutableParameters(aliasName, aliasData, componentCfg);
						addDataToZipFile(aliasData, componentCfg.getName(), fileHandler);
						commonMessagingCfgs.add(componentCfg);
						successCount++;
					} catch (final Exception ex) {
						handleErrorOnExtract(messages, ex, componentCfg);
						failCount++;
					}
				}
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return commonMessagingCfgs;
	}
	
	private ComponentConfig createComponentConfigForMQTTAlias(final String aliasName) {
		final ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("MQTTAlias", aliasName),
				getAssetImplementationType());
		componentCfg.setDisplayName(aliasName);
		return componentCfg;
	}

	@Override
	protected String getOutputFolderName() {
		return "mqtt";
	}
	
	/**
	 * Adds clientId, user, password and host as properties, with null values becoming empty
	 * strings, and marks password secure. Those four keys are then removed from the alias data, so
	 * the archive keeps only the rest, passwordHandle included.
	 */
	private void addSubstitutableParameters(final String aliasName, final IData aliasData,
			final ComponentConfig config) throws PasswordManagerException {
		final IDataCursor cur = aliasData.getCursor();
		String propValue = IDataUtil.getString(cur, "clientId");
		config.addProperty(new PropertyConfig("clientId", propValue != null ? propValue : "", getDisplayName("clientId")));
		propValue = IDataUtil.getString(cur, "user");
		config.addProperty(new PropertyConfig("user", propValue != null ? propValue : "", getDisplayName("user")));
		propValue = DeployerUtils.retrievePasswordFromHandle(IDataUtil.getString(cur, "passwordHandle"));
		final PropertyConfig property = new PropertyConfig("password", propValue != null ? propValue : "", getDisplayName("password"));
		property.setSecure(true);
		config.addProperty(property);
		propValue = IDataUtil.getString(cur, "host");
		config.addProperty(new PropertyConfig("host", propValue != null ? propValue : "", getDisplayName("host")));
		IDataUtil.remove(cur, "clientId");
		IDataUtil.remove(cur, "user");
		IDataUtil.remove(cur, "password");
		IDataUtil.remove(cur, "host");
		cur.destroy();
	}

	/**
	 * Creates or updates each MQTT alias component in its own try, so a failure is reported and
	 * counted without stopping the rest.
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig,
			FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());		
		String dirNm = "mqtt";
		int successCount = 0;
		int failCount = 0;		
		
		// With nothing to deploy, returns before the server is queried and without a summary
		// message.
		if(components.size()==0)
			return;
		
		// The existing alias names are collected once before the loop, so creates made in this
		// loop do not change later update-or-create choices.
		IData[] serverMQTTAiases = getServerMQTTAliases();
		List<String> aliasList = new ArrayList<>();
		if(serverMQTTAiases != null){
			for(int i=0; i<serverMQTTAiases.length;i++){
				IData mqttAlias = serverMQTTAiases[i];
				String aliasName = IDataUtil.getString(mqttAlias.getCursor(), "name");
				aliasList.add(aliasName);
			}
			
		}
		
		for(ComponentConfig component : components){
			String serviceName=null;
			try{								
				IData newMqttAliasData = getIDataFromComponent(component, fileHandler, dirNm);
				IDataCursor ccCursor = newMqttAliasData.getCursor();
				String newMqttAliasName = IDataUtil.getString(ccCursor, "name");
				String newMqttAliasPackageName = IDataUtil.getString(ccCursor, "package");
				// The alias's package must be installed on the target; otherwise this component
				// fails.
				final com.wm.app.b2b.server.Package pkg	= PackageManager.getPackage(newMqttAliasPackageName);
				if (pkg == null) {
					throw new DeployerException(DeployerUtils.formatMessage("pkgNotPresentInTarget", new Object[]{newMqttAliasName}));
				}
				if(aliasList.contains(newMqttAliasName)){
					serviceName = "updateConnectionAlias";
				}else{
					serviceName = "createConnectionAlias";
				}
				List<PropertyConfig> properties = component.getProperties();
				// Every property is copied over the archived data, empty values included.
				for (final PropertyConfig propertyConfig : properties) {
					IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
				}
				IDataUtil.put(ccCursor, "directCall", String.valueOf(true));
				ccCursor.destroy();
				executeService(getServiceInterfaceName(), serviceName, 
						newMqttAliasData, component, messages);
				successCount ++;
				
			}catch(Exception ex){
				handleErrorOnDeploy(messages, ex, component);
				failCount ++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);	
		
	}

	@Override
	public String getAssetImplementationType() {
		return "ismqttalias";
	}
	
	/**
	 * Calls getConnectionAliasReport and returns its aliasDataList. It returns null when that key
	 * is absent, which deploy treats as no existing aliases.
	 */
	private IData[] getServerMQTTAliases() throws DeployerException{
		IData[] mqttAliases = null;
		IData pipeline = executeService(getServiceInterfaceName(), "getConnectionAliasReport", IDataFactory.create());
		IDataCursor cursor = pipeline.getCursor();
	    if (cursor.first("aliasDataList")) {
	    	mqttAliases = (IData[]) cursor.getValue();
	    }
	    return mqttAliases;
	}

	/**
	 * Service folder used for the alias report and for the create and update calls.
	 */
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.mqtt";
	}
}
