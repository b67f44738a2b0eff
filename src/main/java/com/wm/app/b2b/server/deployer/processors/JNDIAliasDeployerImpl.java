/*
 * Extracts JNDI alias definitions into deployable component configs and deploys them back through
 * the wm.server.jndi services. On extract, each alias becomes a component whose provider URLs,
 * principal and credential are exposed as properties; those keys are stripped from the alias data
 * before it is stored, and keystore and truststore references are added. On deploy, the target
 * server's aliases are read first, both to cache their current credentials in passwdMap and to
 * decide whether each incoming alias is new or an update. The stored data and the property values
 * are then merged and passed to setJNDIAliasData. Failures are counted per alias and reported in a
 * summary instead of stopping the loop.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deployer for JNDI alias assets.
 */
public class JNDIAliasDeployerImpl extends AbstractDeployerImpl{

	@Override
	public String getAssetImplementationType() {
		// Type key used both to tag extracted components and to pick them out of the composite in
		// deploy.
		return "isjndialias";
	}

	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile("jndi");
	}

	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		ArrayList<ComponentConfig> jndiCfgs = new ArrayList<ComponentConfig>();
		File rootDir = fileHandler.getResources().getRootDir();
		// The manager is bound to the handler's root directory, so extraction reads aliases from
		// that tree rather than from the default instance that assetExists queries.
		JNDIConfigurationManager jndiMgr = JNDIConfigurationManager.getInstance(rootDir);
    	String[] jndiAliasNames = jndiMgr.getJNDIAliasNames();
    	int successCount = 0;
		int failCount = 0;
    	for(int i = 0; i < jndiAliasNames.length; i++){
    		// Starts as null so that a failure before the config is created still reaches
    		// handleErrorOnExtract, with a null config.
    		ComponentConfig config = null;
    		try{
	    		String jndiAliasName = jndiAliasNames[i];
	    		IData jndiAliasData = jndiMgr.getAsData(jndiAliasName); 
	            config = createComponentConfigForJNDIAlias(jndiAliasName);
				// Must run before addDataToZipFile because it removes the substitutable keys from
				// jndiAliasData, so the stored data holds none of them; the store alias keys it
				// leaves in place are read by addDependency.
				addSubstitutableParameters(jndiAliasName,jndiAliasData,config);
				addDependency(config,jndiAliasData);
				addDataToZipFile(jndiAliasData,config.getName(),fileHandler);
	            // Only aliases that pass every step are returned; any exception skips just this
	            // alias and counts it as a failure.
	            jndiCfgs.add(config);
	            successCount++;
    		}
		   catch(Exception ex){
			   handleErrorOnExtract(messages, ex, config);
			   failCount++;
		   }
    	}
    	handleSummaryOnExtract(messages, successCount, failCount);
        return jndiCfgs;
	}
	
	/**
	 * getNonEmptyString yields null for a missing or empty value, so a reference is added only for
	 * a non-empty keystore or truststore alias name.
	 */
	private void addDependency(ComponentConfig componentConfig, IData jndiAliasData) {	
		IDataCursor cursor = jndiAliasData.getCursor();
		String keyStoreAlias = IDataUtil.getNonEmptyString(cursor, "keyStoreAlias");
		if(keyStoreAlias != null) {
			KeystoreAliasDeployerImpl.addKeystoreAliasReference(componentConfig,keyStoreAlias);
		}
		String trustStoreAlias = IDataUtil.getNonEmptyString(cursor, "trustStoreAlias");
		if(trustStoreAlias != null) {
			TruststoreAliasDeployerImpl.addTruststoreAliasReference(componentConfig, trustStoreAlias);
		}
		cursor.destroy();
	}
	
	@Override
	protected String getOutputFolderName() {
		return "jndi";
	}
	
    @Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException{
		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		String dirNm = "jndi";
		int successCount = 0;
		int failCount = 0;
		// Server aliases are fetched once before the loop; if the response has no aliasDataAry
		// this is null, aliasList stays empty and every component is sent as new.
		IData[] serverJNDIAliases = getServerJNDIAliases();
		List<String> aliasList = new ArrayList<String>();
		if(serverJNDIAliases != null){
			for(int i = 0;i<serverJNDIAliases.length;i++){
				IData jndiAlias = serverJNDIAliases[i];
				IDataCursor idc = jndiAlias.getCursor();
				String aliasName = IDataUtil.getString(idc, "aliasName");
				aliasList.add(aliasName);
				// retrieve password credentials from the server
				try{
					// A failed lookup is only logged and leaves no cache entry, so a non-null
					// deployed credential for that alias will later count as changed.
					passwdMap.put(aliasName,retrieveSecurityCredential(aliasName));
				}catch(Exception e){
					Server.logError(e);
				}
				idc.destroy();
			}
		}
		for (ComponentConfig component: components){
			try{
				// Reads the alias data file from the "jndi" folder under a file name derived from
				// the component name.
				IData newJNDIAliasData = getJNDIDetailsFromComponent(component, fileHandler, dirNm);
				IDataCursor ccCursor = newJNDIAliasData.getCursor();
				// isNew tells setJNDIAliasData whether to create the alias or update the existing
				// one.
				String newJNDIAliasName = IDataUtil.getString(ccCursor, "aliasName");
				/*If JNDI alias name is already present in the server
				 * setJNDIAliasData service acts like an update JNDI alias service invoked through UI
				 */
				if(aliasList.contains(newJNDIAliasName))
					IDataUtil.put(ccCursor, "isNew", "false");
				else
					IDataUtil.put(ccCursor, "isNew", "true");
				/* put the alias name under the jndiAliasName key */
				IDataUtil.remove(ccCursor, "aliasName");
				// The stored data uses aliasName, while the service expects the name under
				// jndiAliasName.
				IDataUtil.put(ccCursor, "jndiAliasName", newJNDIAliasName);
				 
				List<PropertyConfig> properties = component.getProperties();
				for(PropertyConfig propertyConfig: properties){
					if(propertyConfig.getName().equals("securityCredentials")){
						String newPasswd = propertyConfig.getValue();
						// A null deployed value counts as changed only when the server holds a
						// credential. A missing cache entry otherwise counts as changed.
						String oldPasswd = passwdMap.get(newJNDIAliasName);
						// For example, a server credential "a" with deployed "b" sets
						// passwordChanged; "a" against "a" leaves the key unset.
						if(newPasswd == null ? oldPasswd != null : !newPasswd.equals(oldPasswd))
							IDataUtil.put(ccCursor, "passwordChanged", "true");
					}
					// Every property value overwrites the value from the data file, including
					// securityCredentials, and this happens after the change check has compared
					// against the server's value.
					IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
				}
				
				String ksAlias = IDataUtil.getNonEmptyString(ccCursor, "keyStoreAlias");
				String tsAlias = IDataUtil.getNonEmptyString(ccCursor, "trustStoreAlias");
				// Either a non-empty keystore alias or a non-empty truststore alias switches the
				// alias to SSL mode.
				if(ksAlias != null || tsAlias != null){
					IDataUtil.put(ccCursor, "isSSL", "Yes");
					IDataUtil.put(ccCursor, "isDeploy", "Yes");
				}
				ccCursor.destroy();
						
				// Counts as a success only if the service call does not throw.
				executeService(getServiceInterfaceName(), "setJNDIAliasData", newJNDIAliasData, component, messages);
				successCount++;
			} catch(Exception ex){
				handleErrorOnDeploy(messages, ex, component);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages, successCount, failCount);
	}
    
	/**
	 * Maps alias name to the credential held on the target server, filled at the start of deploy.
	 */
	Map<String,String> passwdMap = new HashMap<String,String>();
    
    /**
     * Missing URL and principal values become empty strings, while the credential is stored as
     * retrieved and marked secure.
     */
    private void addSubstitutableParameters(String aliasName, IData aliasData, ComponentConfig config) throws PasswordManagerException{
    	IDataCursor cur = aliasData.getCursor();
    	// retrieve substitutable keys
    	String providerURL = IDataUtil.getString(cur, "providerURL");
    	String failOverURLList = IDataUtil.getString(cur, "providerURLFailoverList");
    	String secPrincipal = IDataUtil.getString(cur, "securityPrincipal");
	    String secCredintial = retrieveSecurityCredential(aliasName);
		// add above params to component config
	    config.addProperty(new PropertyConfig("providerURL",providerURL != null ? providerURL : "",getDisplayName("providerURL")));
	    config.addProperty(new PropertyConfig("providerURLFailoverList",failOverURLList != null ? failOverURLList : "",getDisplayName("providerURLFailoverList")));
    	config.addProperty(new PropertyConfig("securityPrincipal",secPrincipal != null ? secPrincipal : "",getDisplayName("securityPrincipal")));
    	PropertyConfig propConfig = new PropertyConfig("securityCredentials",secCredintial,getDisplayName("securityCredentials"));
    	propConfig.setSecure(true);
    	config.addProperty(propConfig);
		 
    	// delete substitutable parts from aliasData
    	IDataUtil.remove(cur, "providerURL");
    	IDataUtil.remove(cur, "providerURLFailoverList");
    	IDataUtil.remove(cur, "securityPrincipal");
    	IDataUtil.remove(cur, "securityCredentials");

        cur.destroy();
    }
    
    private String retrieveSecurityCredential(String jndiAliasName) throws PasswordManagerException {
    	// For example, alias "orders" gives the handle "jndi_orders_credsHandle".
    	StringBuffer handle = new StringBuffer("jndi_").append(jndiAliasName).append("_credsHandle");
		return DeployerUtils.retrievePasswordFromHandle(handle.toString());
	}

	private ComponentConfig createComponentConfigForJNDIAlias(String jndiAliasName) {
		// Uses the same "JNDIAlias" naming as addJNDIAliasReference, so references from other
		// components resolve to this component's name.
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName(
                "JNDIAlias", jndiAliasName), getAssetImplementationType());
        componentCfg.setDisplayName(jndiAliasName);
        return componentCfg;
    }
	
    /**
     * Return JNDI aliases already present in target server
     */
    private IData[] getServerJNDIAliases() throws DeployerException{
     	// call getJNDIAliasData service from wm.server.jndi
    	IData[] jndiAliases = null;
		// Called with an empty input pipeline; the aliases come back under aliasDataAry.
		IData pipeline = executeService(getServiceInterfaceName(), "getJNDIAliasData", IDataFactory.create());
		IDataCursor cursor = pipeline.getCursor();
		if(cursor.first("aliasDataAry")){
			jndiAliases = (IData[]) cursor.getValue(); 
		}
	   return jndiAliases;
    }
	
	private IData getJNDIDetailsFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm) 
			throws DeployerException, IOException {
        String fileNm = fileHandler.getDataFileName(component.getName());
        return fileHandler.getFileAsIData(dirNm, fileNm);
	}
	
	/**
	 * Add dependency for other components
	 * @param componentConfig - ComponentConfig object
	 * @param jndiAlias - key of the JNDIAlias
	 */
	public static void addJNDIAliasReference(ComponentConfig componentConfig, String jndiAlias){
		// A null or empty alias adds no reference; otherwise the reference is added with kind
		// "run".
		if (!Strings.isEmpty(jndiAlias))
		{
			componentConfig.addReference(jndiAlias, 
					DeployerUtils.formRuntimeComponentName("JNDIAlias", jndiAlias), 
					jndiAlias, "run");
		}
	}
	@Override
	protected boolean assetExists(String assetName) {
		// Uses the default manager instance, unlike extract, which binds to a root directory.
		JNDIConfigurationManager configManager = JNDIConfigurationManager.getInstance();
		return configManager.containsJNDIConfiguration(assetName);
	}

	@Override
    protected void deleteAsset(String assetId, String assetName,List<AcdlReportMessage> messages) throws DeployerException {
		IData outData = executeService(getServiceInterfaceName(), "deleteJNDIAliasData",
				IDataFactory.create(new Object[][] {
						{"jndiAliasName",assetName}
		}));
		// The report message is taken from the "message" key of the service output and attached to
		// assetId.
		addDeleteMessageFromIData(messages,outData,"message",assetId);
    }

	@Override
    protected String getServiceInterfaceName() {
        // Namespace used for every service call made here: get, set and delete of alias data.
        return "wm.server.jndi";
    }

}
