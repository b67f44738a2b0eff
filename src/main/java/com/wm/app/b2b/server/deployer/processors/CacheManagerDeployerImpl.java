package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.EhcacheConfigUtil;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.TerracottaClientConfiguration;

/**
 * Implementation of <code>DeployerIF</code> to export/import Cache Manager
 * entities from IS.
 */
public class CacheManagerDeployerImpl extends AbstractDeployerImpl {

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.DeployerIF#extract(com.wm.app.b2b.server.deployer.repository.FileHandler, java.util.List)
	 */
	@Override
	public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		ArrayList<ComponentConfig> cacheManagerCfgs = new ArrayList<ComponentConfig>();
		ComponentConfig componentCfg = null;
		File[] configFiles = CacheManagerConfig.getConfigFiles();
		int successCount=0,failCount=0;
		
		for (File configFile : configFiles) {
			try {
				// Entries that are not readable regular files are skipped silently and count as
				// neither success nor failure.
				if (!configFile.isFile() || !configFile.canRead()) {
					continue;
				}
				net.sf.ehcache.config.Configuration cfg = ConfigurationFactory.parseConfiguration(configFile);
				// Don't include system cache managers
				if (CacheManagerConfig.isSystemCacheManager(cfg.getName())) {
					continue;
				}
				componentCfg = addCacheManagerComponentConfig(cfg, configFile, fileHandler);
				cacheManagerCfgs.add(componentCfg);
				successCount++;
			} catch (Exception ex) {
				// componentCfg holds the previous iteration's config, or null, when parsing or
				// building this one fails.
				handleErrorOnExtract(messages, ex, componentCfg);
				failCount++;
			}
		}
		
		handleSummaryOnExtract(messages,successCount,failCount);
		
		return cacheManagerCfgs;
	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getConfigFile(com.wm.app.b2b.server.deployer.repository.FileHandler)
	 */
	@Override
	protected File getConfigFile(FileHandler fileHandler) {		
		return fileHandler.getResources().getCachingDir();
	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getServiceInterfaceName()
	 */
	@Override
	protected String getServiceInterfaceName() {
		return "wm.server.ehcache.admin";
	}

	/**
	 * @return names of the target server's public cache managers.
	 */
	private List<String> getTargetCacheManagers() {
		IData pipeline = IDataFactory.create();
		EhcacheConfigUtil.getCacheManagers(pipeline);
		IData[] publicCacheMgrs = IDataUtil.getIDataArray(pipeline.getCursor(), "publicCacheManagers");

		List<String> cacheMgrList = new ArrayList<String>();
		for (int i = 0; i < publicCacheMgrs.length; i++) {
			cacheMgrList.add(IDataUtil.getString(publicCacheMgrs[i].getCursor(), "cacheManagerName"));
		}
		return cacheMgrList;
	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.DeployerIF#deploy(com.wm.app.b2b.server.deployer.config.CompositeConfig,
	 * 	com.wm.app.b2b.server.deployer.repository.FileHandler, java.util.List)
	 */
	@Override
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {

		List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
		int successCount=0,failCount=0;
		
		// Taken once before the loop; cache managers created during this deploy do not show up in
		// the list.
		List<String> cacheMgrList = getTargetCacheManagers();

		ComponentConfig componentConfig = null;
		// Declared outside the loop, so a reload value from one component carries over to later
		// components that have no reload property.
		boolean reload = false;

		for (Iterator<ComponentConfig> iterator = components.iterator(); iterator.hasNext();) {
			componentConfig = iterator.next();
			try {
				InputStream fis = getFileFromComponent(componentConfig, fileHandler, "cachemanagers");
				net.sf.ehcache.config.Configuration cacheMgrConfig = ConfigurationFactory.parseConfiguration(fis);
				// The stream is only closed on success; an exception from parsing skips the close.
				fis.close();
				String origCacheMgrName = cacheMgrConfig.getName();
				String newCacheMgrName = origCacheMgrName;

				boolean cacheMgrExist = cacheMgrList.contains(origCacheMgrName);
				boolean cacheMgrNameModified = false;

				List<PropertyConfig> properties = componentConfig.getProperties();
				// override the properties with the ones supplied in the
				// deployable
				for (PropertyConfig propertyConfig : properties) {
					if (propertyConfig.getName().equals("cacheManagerName")) {
						newCacheMgrName = propertyConfig.getValue();
						// A blank name, or one that differs only in case from the current one,
						// keeps the original name and leaves the name unmodified.
						if (newCacheMgrName == null || newCacheMgrName.trim().length() == 0 || origCacheMgrName.equalsIgnoreCase(newCacheMgrName)) {
							continue;
						}
						//Set the new cache manager name
						cacheMgrConfig.setName(newCacheMgrName);						
						
						//set the cache manager's disk store path
						cacheMgrConfig.getDiskStoreConfiguration().setPath(EhcacheConfigUtil.getDiskStorePath(newCacheMgrName));						
						cacheMgrNameModified = true;
					} else if (propertyConfig.getName().equals("urls")) {
						String urls = propertyConfig.getValue();
						if (urls == null || urls.trim().length() == 0){
							continue;
						}
						TerracottaClientConfiguration tcConfig = cacheMgrConfig.getTerracottaConfiguration();
						// With no Terracotta section one is created with rejoin on; an existing
						// section keeps its other settings and only gets the new URL.
						if (tcConfig == null) {
							tcConfig = new TerracottaClientConfiguration();
							tcConfig.setUrl(urls);
							// rejoin attribute is true by default when created by the application
							tcConfig.setRejoin(true);
							cacheMgrConfig.addTerracottaConfig(tcConfig);
						} else {
							tcConfig.setUrl(urls);
						}
					} else if (propertyConfig.getName().equals("reload")) {
						String reloadProp = DeployerUtils.resolveCompositeComponentProperty("reloadCacheManagersAfterDeployment", "reload",
								compositeConfig, componentConfig);
						// "none", null or blank mean no reload; any other value goes through
						// parseBoolean, so anything other than "true" in any case gives false.
						if("none".equalsIgnoreCase(reloadProp) || null == reloadProp || reloadProp.trim().length() <= 0){
							reload = false;
						}else{
							reload = Boolean.parseBoolean(reloadProp);
						}
					}
				}
				// Validate the cache manager's config. The licensing checks are
				// included
				// in this method.
				boolean validLicense = CacheManagerConfig.validateLicense(newCacheMgrName, cacheMgrConfig, reload);
				if (!validLicense) {
					MessageFormatter formatter = new MessageFormatter(ResourceBundle.getBundle("com.wm.resources.CacheMsgBundle"));
					String msg = formatter.format(17, 64, new Object[] { newCacheMgrName });
					throw new Exception(msg);
				}
				
				// In simulation nothing is written or loaded, yet the component still counts as a
				// success.
				if(!isSimulate){
				//Save the cache manager config 
					File cacheDir = Server.getResources().getCachingDir();
					
					// The file is named after the final name, e.g. a manager "orders" renamed to
					// "orders2" is written to orders2.xml.
					String outFileName = cacheMgrNameModified ? newCacheMgrName + ".xml" : origCacheMgrName + ".xml";					
					// The name comes from deployable content, so the resolved path is checked to
					// stay inside the caching directory.
					File outFile = resolveCacheManagerFile(cacheDir, outFileName);
					CacheManagerConfig.writeCacheManagerConfig(cacheMgrConfig, outFile);
					
					//If the Cache Manager already exists (and if its name was not modified), then signal the existing one with its new configuration
					//Else, create a new Cache Manager with the imported configuration
					if (cacheMgrExist && !cacheMgrNameModified) {
						if(reload) {
							CacheManagerConfig.reloadConfiguration(origCacheMgrName);							
						}						
					}else{
						CacheManagerConfig.readConfiguration(outFile, false, reload);						
					}	
				}	
				successCount++;
			} catch (Exception ex) {
				handleErrorOnDeploy(messages, ex, componentConfig);
				failCount++;
			}
		}
		handleSummaryOnDeploy(messages,successCount,failCount);
	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#deleteAsset(java.lang.String, java.lang.String, java.util.List, boolean)
	 */
	@Override
	protected void deleteAsset(String assetId, String cmName, List<AcdlReportMessage> messages, boolean isActivateCheckpoint) throws DeployerException {
		
		// System cache managers may only be deleted while activating a checkpoint.
		if (CacheManagerConfig.isSystemCacheManager(cmName) && !isActivateCheckpoint) {
			String msg = DeployerUtils.formatMessage("cantDeleteBuiltIn", new Object[] { "System Cache Manager" });
			throw new DeployerException(msg);
		}

		IData in = com.wm.data.IDataFactory.create(new Object[][] { { "cacheManagerName", cmName } });
		IData out = executeService(getServiceInterfaceName(), "deleteCacheManager", in);
		addDeleteMessageFromIData(messages, out, "message", assetId);
	}

	/**
	 * Resolves the cache manager configuration file inside the given directory.
	 *
	 * @param dir caching directory
	 * @param fileName name of the configuration file
	 * @return the configuration file
	 * @throws IOException if the path cannot be resolved
	 * @throws DeployerException if the file lies outside the directory
	 */
	private static File resolveCacheManagerFile(File dir, String fileName) throws IOException, DeployerException {
		String basePath = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as "caching2" from passing the prefix test
		// for "caching".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		File file = new File(dir, fileName);
		// Canonical paths resolve ".." and links, e.g. "../x.xml" lands outside the directory and
		// is rejected.
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new DeployerException("Invalid cache manager name: " + fileName);
		}
		return file;
	}

	/**
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getOutputFolderName()
	 */
	protected String getOutputFolderName() {
		return "cachemanagers";
	}

	/**
	 * Builds the component config for a cache manager and adds its
	 * configuration file to the output.
	 *
	 * @param cacheManagerConfig parsed cache manager configuration
	 * @param file cache manager configuration file
	 * @param fileHandler handler receiving the file
	 * @return the component config
	 * @throws Exception if the file cannot be added
	 */
	private ComponentConfig addCacheManagerComponentConfig(net.sf.ehcache.config.Configuration cacheManagerConfig, File file,
			FileHandler fileHandler) throws Exception {
		ComponentConfig componentCfg = createComponentConfigForCacheManager(cacheManagerConfig.getName());

		PropertyConfig propConfig = null;
		propConfig = new PropertyConfig("cacheManagerName", cacheManagerConfig.getName(), getDisplayName("cacheManagerName"),
				false);
		componentCfg.addProperty(propConfig);

		// Without a Terracotta section, or with no URL in it, "urls" is exported as an empty
		// string, which deploy treats as no change.
		String tsaUrls = cacheManagerConfig.getTerracottaConfiguration() != null ? cacheManagerConfig.getTerracottaConfiguration().getUrl() : ""; 
		if (tsaUrls == null) {
			tsaUrls = "";
		}
		propConfig = new PropertyConfig("urls", tsaUrls, getDisplayName("urls"));
		componentCfg.addProperty(propConfig);

		// Exported as "none" so a deploy does not reload unless this value is overridden.
		propConfig = new PropertyConfig("reload", "none", getDisplayName("reload"), false);
		componentCfg.addProperty(propConfig);

		addDataToZipFile(file, componentCfg.getName(), fileHandler);
		return componentCfg;
	}

	
	/**
	 * @see com.wm.app.b2b.server.deployer.processors.AbstractDeployerImpl#getAssetImplementationType()
	 */
	public String getAssetImplementationType() {
		return "iscachemanager";
	}

	/**
	 * @param cmName cache manager name
	 * @return the component config for the named cache manager
	 */
	private ComponentConfig createComponentConfigForCacheManager(String cmName) {
		ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(
				DeployerUtils.formRuntimeComponentName("CacheManager", cmName), getAssetImplementationType());
		componentCfg.setDisplayName(cmName);
		return componentCfg;
	}

	@Override
	protected boolean assetExists(String assetName) {
		return CacheManagerConfig.cacheManagerExists(assetName);		
	}
}
