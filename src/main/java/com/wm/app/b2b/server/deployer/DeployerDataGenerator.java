package com.wm.app.b2b.server.deployer;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.config.BuildPropertyConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.ImplementationConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.handlers.AssetHandler;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager;
import com.wm.app.b2b.server.deployer.processors.ACLsDeployerImpl;
import com.wm.app.b2b.server.deployer.processors.helpers.AclHandler;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.FileUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Deployer Data Generator - Responsible for aggregating package components
 * details - Using package handlers (package.getAllAssets())to retrieve
 * different component details - and generate ACDL XML.
 *
 */
public class DeployerDataGenerator {
	
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	/**
	 * Constructor
	 */
	private DeployerDataGenerator() {
	}

	/**
	 * Builds the composite with its implementation type and build properties; the passed
	 * properties map gets the runtime version and timestamp added to it, so callers see those
	 * entries afterwards.
	 */
	private static CompositeConfig createCompositeConfig(String name, String implementationType, List<ComponentConfig> components, Map<String, String> properties) {

		// Create the composite
		CompositeConfig compositeConfig = new CompositeConfig(DeployerUtils.formCompositeName(name), components);

		// Add implementation node
		ImplementationConfig implementationConfig = new ImplementationConfig(implementationType);
		compositeConfig.setImplementation(implementationConfig);

		addCommonCompositeProperties(compositeConfig, properties);

		return compositeConfig;

	}

	/**
	 * Builds the package composite: the package component first, then one component per asset,
	 * then ACLs, package files and folders, the optional filter, system package handlers and
	 * finally the install properties. A null filterAssets with filtered set leaves every asset in
	 * place.
	 */
	private static CompositeConfig createPackageCompositeConfig(String packageName, Map<String, String> properties,
			List<AcdlReportMessage> messages, Values manifestEntries, boolean filtered, List<String> filterAssets) throws DeployerException {


		// Create package asset
		PackageAsset pkg = new PackageAsset(PackageAsset.getPackageForName(packageName));

		// Obtain component factory to use when creating asset configurations
		ComponentConfigFactory componentConfigFactory = ComponentConfigFactory.instance();

		// Create an acl handler
		AclHandler aclHandler = new AclHandler(messages, packageName);

		// Get all assets for the package from the package handler
		// Filter assets if to be single assets only
		List<Asset> assets = pkg.getAllAssets();
		// A null asset list skips the filter, but the loop below would then fail, so getAllAssets
		// is expected to return a list.
		if (filtered && assets != null && filterAssets != null) {
			// The filter compares names with every ':' replaced by '.', so a filter entry
			// "a.b.svc" matches an asset named "a.b:svc"; entries must be written in the dotted
			// form.
			assets = assets.stream().filter(asset -> filterAssets.contains(asset.getName().replace(":", "."))).collect(Collectors.toList());
		}

		// Create an empty component list to add the components to
		List<ComponentConfig> components = new ArrayList<>();

		// Create the composite with the specified properties
		// putting all the assets to compositeConfig
		CompositeConfig compositeConfig = createCompositeConfig(packageName,
				"ispackage", components, properties);

		//Adding the package component to the composite config in order to set the aclRef for the same
		ComponentConfig packageComponent = componentConfigFactory.createComponentConfig(pkg, messages);
		// The package component carries the aclRef taken from the manifest "listACL" entry; with
		// no manifest the reference gets a null name.
		if (packageComponent != null) {
			components.add(packageComponent);
			String aclName = (manifestEntries != null) ? manifestEntries.getString("listACL") : null;
			ACLsDeployerImpl.addAclReference(packageComponent, aclName);
		}

		

		// Create config object for each asset

		for (Asset asset : assets) {

			// A failing asset is reported as an error message and skipped, so one bad asset does
			// not stop the rest of the package.
			try {

				// Create the component object
				ComponentConfig component = componentConfigFactory.createComponentConfig(asset, messages);

				// Assets with no component config are left out, and no ACLs are generated for
				// them.
				if (component != null) {

					// Add the component object to the list of components
					components.add(component);

					// Store the acls in the aclHandler
					aclHandler.generateAcls(asset, component);

				}

			} catch (DeployerException ex) {

				// Add a report message indicating that a component failed to be added
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, DeployerUtils
						.formatMessage("assetCreateErr", new Object[]{asset.getName(), packageName, ex.getMessage()}),
						asset.getName(), componentConfigFactory.getDeployerAssetType(asset), ex));

			}
		}

		// generate ACLs composite and reference
		aclHandler.storeAcls();

		// Generate composite componentfor the package own files and folders
		componentConfigFactory.createComponentForPackageFilesAndFolders(packageName, compositeConfig);

		// If filtering in effect, remove any components from the main
		// composite not in the filterAssets list, and indicate a
		// partial package manifest
		if (filtered && filterAssets != null) {

			// Only keep those components in the main composite whose name
			// begins with the name of one of the filter asset names
			compositeConfig.getComponents()
					.removeIf(component -> filterAssets.stream()
														.filter(asset -> component.getName().startsWith(asset))
														.findFirst()
														.orElse(null) == null);

			// Now indicate it is partial
			compositeConfig.setPartialPackageManifest(true);

		}

		// System package handlers run after filtering, so components they add are never removed by
		// the filter.
		SystemPackageHelper systemPackageHelper = new SystemPackageHelper();

		// Incase of Core packages or system packages, handle assets from local
		// directory
		if (systemPackageHelper.isSystemPackage(pkg.getPackage())) {
			// Handlers can add and remove components on top of what the assets produced.
			applySystemPackageHandlers(packageName, compositeConfig, messages);
		}
		// Install properties are added last, after all components are in place.
		addSubVars(compositeConfig, packageName, messages);

		return compositeConfig;
	}
	
	private static void applySystemPackageHandlers(String packageName, CompositeConfig compositeConfig,
			List<AcdlReportMessage> messages) throws DeployerException {
		// Handler lookup failures are wrapped in a new DeployerException.
		List<AssetHandlerHolder> assetHandlerHolders;
		try {
			assetHandlerHolders = AssetHandlerManager.instance().getAssetHandlerHolders();
		} catch (DeployerException ex) {
			throw new DeployerException(ex);
		}

		// The file handler works on the package directory using the deployer work directory, and
		// is always cleaned in the finally block even when a handler throws.
		FileHandler fileHandler = new FileHandler(PackageManager.getPackage(packageName).getPackageDir().getAbsolutePath(),
				DeployerUtils.getWorkDir(Server.getPkgDeployerDir()).getAbsolutePath());

		try {
			// Each handler sees the component list as left by earlier handlers, so handler order
			// affects the result.
			for (AssetHandlerHolder holder : assetHandlerHolders) {
				AssetHandler handler = holder.getAssetHandler();
				compositeConfig.getComponents().addAll(handler.extractNonNs(fileHandler, messages));
				compositeConfig.getComponents()
						.addAll(handler.addComponents(compositeConfig.getComponents(), fileHandler, messages));
				compositeConfig.getComponents()
						.removeAll(handler.removeComponents(compositeConfig.getComponents(), fileHandler, messages));
			}
		} finally {
			fileHandler.clean();
		}
	}


	/**
	 * An explicit MinimumTargetRuntimeVersion from the caller wins over the server build version,
	 * while BuildTimestamp is always overwritten with the local time in seconds, for example
	 * "2020-01-31T14:05:09" with no zone.
	 */
	private static void addCommonCompositeProperties(CompositeConfig compositeConfig, Map<String, String> properties) {
		// Add runtime version
		if (!properties.containsKey("MinimumTargetRuntimeVersion")) {
			properties.put("MinimumTargetRuntimeVersion", Build.getVersion());
		}

		// Add timestamp
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		properties.put("BuildTimestamp", df.format(new Date()));

		// Add build properties
		Iterator<String> keys = properties.keySet().iterator();
		// Every entry in the map, including the two just added, becomes a build property; order
		// follows the map's iteration order.
		while (keys.hasNext()) {
			String key = keys.next();
			String value = properties.get(key);

			compositeConfig.addProperty(new BuildPropertyConfig(key, value));
		}
	}

	/*
	 * Add configuration  variable
	 */
	private static void addSubVars(CompositeConfig compositeConfig, String packageName,
			List<AcdlReportMessage> messages) {

		

		// Fixed install defaults for the package; only restartRuntimes depends on the package
		// contents.
		compositeConfig.addProperty(new PropertyConfig("activatePkgOnInstall", TRUE,
				DisplayNameConstants.getDisplayName("ispackage",
						"activatePkgOnInstall")));
		compositeConfig.addProperty(new PropertyConfig("archivePkgOnInstall", TRUE,
				DisplayNameConstants.getDisplayName("ispackage",
						"archivePkgOnInstall")));
		compositeConfig.addProperty(new PropertyConfig("compilePackage", TRUE,
				DisplayNameConstants.getDisplayName("ispackage",
						"compilePackage")));
		compositeConfig.addProperty(new PropertyConfig("fragPackage", TRUE,
				DisplayNameConstants.getDisplayName("ispackage",
						"fragPackage")));
		compositeConfig.addProperty(new PropertyConfig("clearACLs", FALSE,
				DisplayNameConstants.getDisplayName("ispackage",
						"clearACLs")));
		compositeConfig.addProperty(new PropertyConfig("disallowActivePackageInstall",
				FALSE, DisplayNameConstants.getDisplayName("ispackage",
						"disallowActivePackageInstall")));
		compositeConfig.addProperty(new PropertyConfig("packageExecutionCheck", "0",
				DisplayNameConstants.getDisplayName("ispackage",
						"packageExecutionCheck")));
		compositeConfig.addProperty(new PropertyConfig("suspendTriggersDuringDeploy", FALSE,
				DisplayNameConstants.getDisplayName("ispackage",
						"suspendTriggersDuringDeploy")));
		compositeConfig.addProperty(new PropertyConfig("syncDocTypesToBroker", TRUE,
				DisplayNameConstants.getDisplayName("ispackage",
						"syncDocTypesToBroker")));

		// Restart is requested when the package has static jars, or when checking for them fails.
		compositeConfig.addProperty(new PropertyConfig("restartRuntimes",
				(isRestartNeeded(packageName, messages) ? TRUE : FALSE),
				DisplayNameConstants.getDisplayName("ispackage",
						"restartRuntimes")));

	}
	
	

	/**
	 * Check if the package needs to restart .If it has static jars then it
	 * needs to restart.
	 *
	 * @param packageName
	 *            the package name
	 * @param messages
	 *            the messages list
	 */
	public static boolean isRestartNeeded(String packageName, List<AcdlReportMessage> messages) {
		// Static jars are looked for in the "static" folder under the package jars directory.
		File staticJarsDir = new File(Server.getResources().getPackageJarsDir(packageName), "static");

		try {
			return DeployerUtils.existsAndHasJars(staticJarsDir);
		} catch (IOException e) {
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
					DeployerUtils.formatMessage("fileErrorPackage", new Object[]{packageName, e.getMessage()}), e));
			// On an I/O error the result errs toward restarting and an error message is recorded.
			return true;
		}
	}

	/**
	 * Create a package acdl as a stream
	 *
	 * @param packageName
	 * @param properties
	 * @param messages
	 * @param manifestEntries
	 * @return the xml as a stream
	 * @throws DeployerException
	 */
	public static FileUtil.TemporaryOutputStream createPackageACDLAsStream(String packageName, Map<String, String> properties,
			List<AcdlReportMessage> messages, Values manifestEntries) throws DeployerException {

		// Create the composite for the package
		CompositeConfig compositeConfig = createPackageCompositeConfig(packageName, properties, messages,
				manifestEntries, false, null);

		// Return as stream
		return compositeConfig.getXMLAsStream();
	}

	/**
	 * Create a Configuration acdl as a stream
	 *
	 * @param name
	 * @param components
	 * @param properties
	 * @return the stream
	 * @throws DeployerException
	 */
	public static FileUtil.TemporaryOutputStream createConfigurationACDLAsStream(String name, List<ComponentConfig> components,
			Map<String, String> properties) throws DeployerException {

		// Create the composite
		CompositeConfig compositeConfig = createCompositeConfig(name, "isconfiguration", components, properties);

		// Return as stream
		return compositeConfig.getXMLAsStream();
	}

	/**
	 * Builds the Common Properties
	 */
	public static Map<String, String> getCommonProperties() {
		// Only non-empty system properties are copied; the version tag is stored under both
		// "BuildVersion" and "build.version".
		Map<String, String> properties = new HashMap<>();

		
		String deployVersion = System.getProperty("watt.server.deployer.versionTag");
		String minTargetVersion = System.getProperty("watt.server.deployer.targetVersion");


		if (deployVersion != null && !deployVersion.isEmpty()) {
		properties.put("BuildVersion", deployVersion);
		properties.put("build.version", deployVersion);
		}

		// A target version made only of blanks is ignored, but a non-blank one is stored
		// untrimmed.
		if (minTargetVersion != null && minTargetVersion.trim().length() > 0) {
		properties.put("MinimumTargetRuntimeVersion", minTargetVersion);
		}


		return properties;
	}

	/**
	 * API to create composite config for core packages
	 *
	 * @param packageName
	 * @param properties
	 * @param messages
	 * @param manifestEntries
	 * @param assetNames
	 * @return the composite
	 * @throws DeployerException
	 */
	public static CompositeConfig createSystemPackageCompositeConfig(String packageName,
			Map<String, String> properties, List<AcdlReportMessage> messages, Values manifestEntries,
			List<String> assetNames) throws DeployerException {
		// Only the listed asset names are kept in the composite
		return createPackageCompositeConfig(packageName, properties, messages, manifestEntries, true, assetNames);

	}

	/**
	 * Create package composite with default properties and no manifest entries
	 *
	 * @param packageName
	 * @return the composite
	 * @throws DeployerException
	 */
	public static CompositeConfig createPackageCompositeConfig(String packageName) throws DeployerException {
		// Uses throwaway properties and messages, so any report messages produced here are
		// discarded.
		return createPackageCompositeConfig(packageName, new HashMap<String, String>(), new ArrayList<AcdlReportMessage>(), null, false, null);
	}

}
