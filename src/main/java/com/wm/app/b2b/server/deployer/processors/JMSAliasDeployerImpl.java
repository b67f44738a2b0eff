/*
 * Moves JMS connection aliases between a server configuration and a deployment archive, and
 * deploys them back through the server's JMS admin services. Extract reads every alias record
 * under the resource root, adds a password handle, records dependency references, moves
 * environment-specific fields into substitutable properties and strips them from the record, then
 * archives what remains. Deploy lists the aliases already on the target, merges each component's
 * properties back into its archived record, and runs either the update or the create service. Each
 * alias is tried on its own, so one failure is counted and reported while the rest continue, with
 * a summary at the end.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deployer for JMS connection alias assets.
 */
public class JMSAliasDeployerImpl extends AbstractDeployerImpl {
	
	/**
	 * String key that selects the alias kind. It is parsed with Integer.valueOf in both
	 * addDependency and addSubstitutableParameters, so a missing or non-numeric value throws and
	 * fails extraction of that one alias.
	 */
	private static final String KEY_ASSOCIATION_TYPE = "associationType";
	
	@Override
	public String getAssetImplementationType()
	{
		// Asset type written into every extracted component and used by deploy to pick this
		// deployer's components out of a composite.
		return "isjmsalias";	
	}
	
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException{
		ArrayList<ComponentConfig> jmsCfgs = new ArrayList<ComponentConfig>();
		File rootDir = fileHandler.getResources().getRootDir();
		// A null result is treated like an empty list: no components are returned and the summary
		// reports zero successes and zero failures.
		IData[] aliases = JMSSubsystem.getAliasesData(rootDir);
		int successCount = 0;
		int failCount = 0;
		if(aliases != null){
			for(IData aliasData : aliases){
				IDataCursor cursor = aliasData.getCursor();
				String aliasName = IDataUtil.getString(cursor, "aliasName");
				// Built outside the try so the error handler can name the failing alias.
				ComponentConfig componentCfg = createComponentConfigForJMSAlias(aliasName);
				try{
					// addSubstitutableParameters resolves the password through this handle and
					// then removes it, so the archived record never keeps the handle.
					IDataUtil.put(cursor, "passwordHandle", ConnectionAlias.constructPasswordHandle(aliasName));			
					addDependency(aliasData,componentCfg);
					// Must run before addDataToZipFile so the archived record no longer holds the
					// values that were moved into substitutable properties.
					addSubstitutableParameters(aliasName,aliasData,componentCfg);
					addDataToZipFile(aliasData,componentCfg.getName(),fileHandler);
	                // The component is added only after every step succeeds; an alias that throws
	                // is counted as a failure and left out of the result.
	                jmsCfgs.add(componentCfg);
	                successCount++;
				}catch(Exception ex){
					handleErrorOnExtract(messages, ex, componentCfg);
					failCount++;
				}
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return jmsCfgs;
	}
	
	@Override
	protected String getOutputFolderName() {
	    // Matches the dirNm that deploy uses to read the archived records back.
	    return "jms";
	}

	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		// Returns before the target server is queried, and no summary message is added.
		if (components.size() == 0)
		{
			// if there are no JMS alias assets to deploy, simply return back
			return;
		}
		String dirNm = "jms";
		int successCount = 0;
		int failCount = 0;
		// The target is queried once, and the alias names it returns decide between create and
		// update for every component.
		IData[] serverJMSAiases = getServerJMSAliases();
		List<String> aliasList = new ArrayList<String>();
		if(serverJMSAiases != null){
				for(int i = 0;i<serverJMSAiases.length;i++){
					IData jmsAlias = serverJMSAiases[i];
					String aliasName = IDataUtil.getString(jmsAlias.getCursor(), "aliasName");
					aliasList.add(aliasName);
				}
			}
		String serviceName = null;
		for (ComponentConfig component: components)
		{
			try{
				// Loads the record that extract archived under the "jms" folder for this
				// component.
				IData newJMSAliasData = getIDataFromComponent(component, fileHandler, dirNm);
				IDataCursor ccCursor = newJMSAliasData.getCursor();
				String newJMSAliasName = IDataUtil.getString(ccCursor, "aliasName");
				// For example, if the target already has "orders", a component named "orders" goes
				// to updateConnectionAlias and one named "billing" goes to createConnectionAlias.
				if(aliasList.contains(newJMSAliasName))
					serviceName = "updateConnectionAlias";
				else
					serviceName = "createConnectionAlias";
					
				List<PropertyConfig> properties = component.getProperties();
				// Puts the substituted values back under their original keys, such as user,
				// password and nwm_brokerHost, because extract removed them from the archived
				// record.
				for(PropertyConfig propertyConfig: properties){
					IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
				}
			
				IDataUtil.put(ccCursor, "directCall", String.valueOf(true));
				// Only the cursor is released; newJMSAliasData itself is still passed to the
				// service.
				ccCursor.destroy();
				executeService(getServiceInterfaceName(), serviceName, newJMSAliasData, component, messages);
				successCount++;
			}catch(Exception ex){
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
	
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
	
	/**
	 * A JNDI-based alias (0) gets a run-time reference to its JNDI alias. A native alias (1) gets
	 * a design-time reference to the package named as its class loader, except the server's own
	 * "INTEGRATION_SERVER" loader. Any other kind gets no reference.
	 */
	private void addDependency(IData aliasData, ComponentConfig config) {
		IDataCursor cur = aliasData.getCursor();
        int associationType = Integer.valueOf(IDataUtil.getString(cur,KEY_ASSOCIATION_TYPE));
        // 0 = JNDI based alias, 1 = native webMethods alias
        if(associationType == 0) {
        	String jndiAlias = IDataUtil.getString(cur, "jndi_jndiAliasName");
			config.addReference(jndiAlias, 
					DeployerUtils.formRuntimeComponentName("JNDIAlias", jndiAlias), 
					jndiAlias, "run");
        }else if(associationType == 1) {
        	String classLoader= IDataUtil.getString(cur, "classLoader");
    		if(!classLoader.equals("INTEGRATION_SERVER")){
    			config.addReference(classLoader,
    					DeployerUtils.formRuntimeComponentName("ISPackage", classLoader), 
    					classLoader, "design");
    		}
        }
	}	
	/**
	 * Each field becomes a property, with a missing value turned into an empty string. clientID,
	 * user and the password are always added. The password is read through the handle and marked
	 * secure, and a PasswordManagerException propagates and fails this alias. The kind-specific
	 * keys follow: two for JNDI-based aliases and six for native ones.
	 */
	private void addSubstitutableParameters(String aliasName, IData aliasData, ComponentConfig config) throws PasswordManagerException {
		IDataCursor cur = aliasData.getCursor();
		String propValue = IDataUtil.getString(cur, "clientID");
		config.addProperty(new PropertyConfig("clientID",
                propValue != null ? propValue : "",getDisplayName("clientID")));
		propValue = IDataUtil.getString(cur, "user");
		config.addProperty(new PropertyConfig("user",
                propValue != null ? propValue : "",getDisplayName("user")));
		
		propValue = DeployerUtils.retrievePasswordFromHandle(IDataUtil.getString(cur, "passwordHandle"));
		IDataUtil.remove(cur, "passwordHandle");
		PropertyConfig property = new PropertyConfig("password",
                propValue != null ? propValue : "",getDisplayName("password"));
		property.setSecure(true);
		config.addProperty(property);
		// Any association type other than 0 or 1 yields only the three common properties and
		// strips only those keys.
		int associationType = Integer.valueOf(IDataUtil.getString(cur,KEY_ASSOCIATION_TYPE));
		if(associationType == 0) {
			propValue = IDataUtil.getString(cur, "jndi_connectionFactoryLookupName");
			config.addProperty(new PropertyConfig("jndi_connectionFactoryLookupName",
	                propValue != null ? propValue : "",getDisplayName("jndi_connectionFactoryLookupName"), false));
			propValue = IDataUtil.getString(cur, "jndi_automaticallyCreateUMAdminObjects");
			config.addProperty(new PropertyConfig("jndi_automaticallyCreateUMAdminObjects",
	                propValue != null ? propValue : "",getDisplayName("jndi_automaticallyCreateUMAdminObjects"), false));
		}else if(associationType == 1){
			propValue = IDataUtil.getString(cur, "nwm_brokerHost");
			config.addProperty(new PropertyConfig("nwm_brokerHost",
	                propValue != null ? propValue : "",getDisplayName("nwm_brokerHost"), false));
			propValue = IDataUtil.getString(cur, "nwm_brokerName");
			config.addProperty(new PropertyConfig("nwm_brokerName",
	                propValue != null ? propValue : "",getDisplayName("nwm_brokerName"), false));
			propValue = IDataUtil.getString(cur, "nwm_clientGroup");
			config.addProperty(new PropertyConfig("nwm_clientGroup",
	                propValue != null ? propValue : "",getDisplayName("nwm_clientGroup"), false));
			propValue = IDataUtil.getString(cur, "nwm_brokerList");
			config.addProperty(new PropertyConfig("nwm_brokerList",
	                propValue != null ? propValue : "",getDisplayName("nwm_brokerList"), false));
			propValue = IDataUtil.getString(cur, "nwm_keystore");
			config.addProperty(new PropertyConfig("nwm_keystore",
	                propValue != null ? propValue : "",getDisplayName("nwm_keystore"), false));
			propValue = IDataUtil.getString(cur, "nwm_truststore");
			config.addProperty(new PropertyConfig("nwm_truststore",
	                propValue != null ? propValue : "",getDisplayName("nwm_truststore"), false));
		}
	
		// delete substitutable parts from aliasData
		IDataUtil.remove(cur, "clientID");
		IDataUtil.remove(cur, "user");
		// The plain "password" key is stripped as well, so the archived record carries no password
		// under either key.
		IDataUtil.remove(cur, "password");
		if(associationType == 0) {
			IDataUtil.remove(cur, "jndi_connectionFactoryLookupName");
			IDataUtil.remove(cur, "jndi_automaticallyCreateUMAdminObjects");
			
		}else if(associationType == 1){
			IDataUtil.remove(cur, "nwm_brokerHost");
			IDataUtil.remove(cur, "nwm_brokerName");
			IDataUtil.remove(cur, "nwm_clientGroup");
			IDataUtil.remove(cur, "nwm_brokerList");
			IDataUtil.remove(cur, "nwm_keystore");
			IDataUtil.remove(cur, "nwm_truststore");
		}
		cur.destroy();
	}
	
    private ComponentConfig createComponentConfigForJMSAlias(String aliasName) {
		// Uses the same "JMSAlias" name form as addJMSAliasReference, so references made by other
		// deployers resolve to this component.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("JMSAlias",aliasName), getAssetImplementationType());
        componentCfg.setDisplayName(aliasName);
        return componentCfg;
    }
	 
     /**
     * Return JMS aliases already present in target server
     */
    private IData[] getServerJMSAliases() throws DeployerException{
     	// call getConnectionAliasReport service from wm.server.jms
    	IData[] jmsAliases = null;
		// Called with empty input; the reply's "aliasDataList" entry holds one record per alias
		// already on the target.
		IData pipeline = executeService(getServiceInterfaceName(), "getConnectionAliasReport", IDataFactory.create());
		IDataCursor cursor = pipeline.getCursor();
		// If the key is absent the method returns null, and deploy then treats every component as
		// a new alias.
		if(cursor.first("aliasDataList")){
			jmsAliases = (IData[]) cursor.getValue(); 
		}
	   return jmsAliases;
	}
 
	/**
	 * Add dependency for other components
	 * @param componentConfig - ComponentConfig object
	 * @param jmsAlias - key of the JMSAlias
	 */
	public static void addJMSAliasReference(ComponentConfig componentConfig, String jmsAlias){
		// A null or empty alias name adds no reference.
		if (!Strings.isEmpty(jmsAlias))
		{
			componentConfig.addReference(jmsAlias, 
					DeployerUtils.formRuntimeComponentName("JMSAlias", jmsAlias), 
					jmsAlias, "run");
		}
	}
	@Override
	protected boolean assetExists(String assetName) {
		// Checks the running JMS subsystem's configuration directly instead of calling a service.
		return JMSSubsystem.getInstance().getRuntimeConfiguration().doesConnectionAliasExist(assetName);
	}
	@Override
	protected void deleteAsset(String assetId, String assetName,List<AcdlReportMessage> messages) throws DeployerException {
		// Deletes by alias name, then turns the reply's "message" value into a report entry for
		// this asset.
		IData outData = executeService(getServiceInterfaceName(), "deleteConnectionAlias",
				IDataFactory.create(new Object[][] {
						{"aliasName",assetName}
		}));
		
		addDeleteMessageFromIData(messages,outData,"message",assetId);
	}
	@Override
    protected String getServiceInterfaceName() {
        // Namespace for every service this deployer calls: getConnectionAliasReport,
        // createConnectionAlias, updateConnectionAlias and deleteConnectionAlias.
        return "wm.server.jms";
    }
    
    @Override
    protected File getConfigFile(FileHandler fileHandler) {
    	return fileHandler.getResources().getConfigFile("jms.cnf");
    }
	
}
