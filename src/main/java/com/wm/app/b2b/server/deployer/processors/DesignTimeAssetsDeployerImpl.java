/*
 * Packages, folders and files inside Integration Server packages, plus namespace nodes, are
 * managed here as deployer assets: partial contributions are built into a work directory with a
 * release manifest, and existence checks, deletions and reference lookups are answered. Every bulk
 * operation sorts its input by type, handles the types known here, and gathers the rest into a
 * list passed to each registered AssetHandler. Existence checks for folders and files share a
 * per-call map from package name to a lazily built CompositeConfig, filled by the private
 * assetExists. Extraction and deploy do nothing in this implementation.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.lang.APException;
import com.zallador.util.IDataMap;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReleaseManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.SolutionAssembler;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.handlers.AssetHandler;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.io.Files;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package contribution implementation:
 * 
 * isPackage
 * isFolder
 * isFile
 * 
 * Referenceable namespace
 * 
 * Other assets are delegated to the registered asset handlers.
 */
public class DesignTimeAssetsDeployerImpl extends AbstractDeployerImpl {

	 /**
	  * Do I have anything to extract?
	  */
	@Override
	public boolean canExtractAssets(FileHandler fileHandler) {
		// Always false, which agrees with extract returning an empty list.
		return false;
	}

	/**
	 * Nothing is extracted by this implementation.
	 */
    @Override
	public List<ComponentConfig> extract(FileHandler repositoryHandler, List<AcdlReportMessage> messages) throws DeployerException {
    	// A new mutable list on every call, so callers may add to it.
    	return new ArrayList<ComponentConfig>();
	}

	
	/*
	 * ===========================================================================
	 * @section Deploy assets from repository to IS
	 * ===========================================================================
	 */
	@Override
	public void deploy(CompositeConfig config, FileHandler repositoryHandler, List<AcdlReportMessage> messages) throws DeployerException {
		// Deploy is a no-op; this implementation only assembles, checks, deletes and reports
		// references.
		return;
	}
	
	/**
	 * Only null falls back to the default, so an empty property value still overrides it.
	 */
	private static String getValue(String value, String defaultValue) {
		if (value != null) {
			return value;
		}
		return defaultValue;
	}

	/**
	 * This method will create manifest.v3 entries.
	 * 
	 * @param packageName
	 * @param manifestFile
	 * @param backupManifestFile
	 * @return the manifest entries
	 * @throws DeployerException
	 */
	public static Values createManifestEntries(String packageName, String packagetype, File manifestFile, File backupManifestFile,
			Map<String, String> properties) throws DeployerException {
		// Passes a null patchId, so patch_nums comes from the "Previous Patches Included" property
		// or, failing that, from the existing manifest.
		return createManifestEntries(packageName, packagetype, manifestFile, backupManifestFile, properties, null);
	}
	
	/**
	 * This method will read manifest.v3's values into Values object
	 * 
	 * @param manifestFile
	 * @param backupManifestFile
	 * @return the manifest values, or null if neither file exists
	 * @throws DeployerException
	 */
	public static Values readManifest(File manifestFile, File backupManifestFile) throws DeployerException {
		boolean foundManifest = true;
		Values r = null;
		// Falls back to manifest.bak when manifest.v3 is absent; if neither exists, null is
		// returned instead of an exception.
		if(!manifestFile.exists()) {
			manifestFile = backupManifestFile;
			if(!manifestFile.exists()) {
				foundManifest = false;
			}
		}
		if(foundManifest) {
			Coder coder = new XMLCoder(true);
			try {
				// Read failures are wrapped in DeployerException; a missing file is not treated as
				// a failure.
				r = coder.readFromFile(manifestFile);
			} catch (IOException ex) {
				throw new DeployerException(ex);
			}
		}
		return r;
	}

	/**
	 * This method will create manifest.v3 entries.
	 * 
	 * @param packageName
	 * @param manifestFile
	 * @param backupManifestFile
	 * @param patchId
	 * @return the manifest entries
	 * @throws DeployerException
	 */
	private static Values createManifestEntries(String packageName, String packagetype, File manifestFile, File backupManifestFile,
			Map<String, String> properties, String patchId) throws DeployerException {
		// Values are resolved in three layers: built-in defaults, then values read from an
		// existing manifest, then the composite's properties, with an explicit patchId beating any
		// property.
		boolean foundManifest = true;
		String defaultVersion = "1.0";
		String defaultBuildNum = "";
		String defaultPatchNum = "";
		String defaultDescription = "";
		String defaultTargetPkgVersion = "1.0";
		// The JVM version always comes from the running JVM; no property overrides it (see
		// jvmVersion below).
		final String defaultJvmVersion = System.getProperties().getProperty("java.version");
		final String defaultSrcServerVersion = Build.getVersion();
		final String defaultTargetServerVersion = defaultSrcServerVersion;
		// The timestamp pattern comes from watt.server.dateStampFmt, with the literal pattern as
		// the default.
		String defaultTime = DateTimeDT.convertDate(new Date(),
				Config.getProperty("yyyy-MM-dd HH:mm:ss z","watt.server.dateStampFmt"), null);
		String publisher = ServerAPI.getServerName();

		//Check for manifest.v3 first. If not found, try the backup manifest
		if(!manifestFile.exists()) {
			manifestFile = backupManifestFile;
			if(!manifestFile.exists()) {
				foundManifest = false;
			}
		}
		
		if(foundManifest) {
			Coder coder = new XMLCoder(true);
			Values manifestValues;
			try {
				manifestValues = coder.readFromFile(manifestFile);
			} catch (IOException ex) {
				throw new DeployerException(ex);
			}
			// When a manifest is found, its version also becomes the default target package
			// version, so a manifest version of 2.1 yields target_pkg_version 2.1 unless "Version
			// of Target Package" is set.
			defaultVersion = manifestValues.getString("version");
			defaultBuildNum = manifestValues.getString("build");
			defaultPatchNum = manifestValues.getString("patch_nums");
			defaultTargetPkgVersion = defaultVersion;
			defaultDescription = manifestValues.getString("description");
		}
		
		String name = packageName;
		String version = getValue(properties.get("Version"), defaultVersion);
		// Build number precedence is BuildVersion, then "Build Number", then the manifest's build;
		// with only "Build Number"=5 and a manifest build of 3, the result is 5.
		String buildNum = getValue(properties.get("BuildVersion"), getValue(properties.get("Build Number"), defaultBuildNum));
		// An explicit patch id, as passed for partial packages, wins over every other source.
		String patchNum = patchId;
		if (patchNum == null) {
			patchNum = getValue(properties.get("Previous Patches Included"), defaultPatchNum);
		}
		String description = getValue(properties.get("Description"), defaultDescription);
		String targetPkgVersion = getValue(properties.get("Version of Target Package"), defaultTargetPkgVersion);
		String jvmVersion = defaultJvmVersion;
		String srcServerVersion = getValue(properties.get("Version of Source Integration Server"), defaultSrcServerVersion);
		String targetServerVersion = getValue(properties.get("Version of Target Integration Server"), defaultTargetServerVersion);


		// Version-like entries pass through EncUtil.normalize, while name, description, time, type
		// and publisher are stored as given; target_pkg_name always equals the package name.
		Values r = new Values();
		r.put("name", name);
		r.put("version", EncUtil.normalize(version));
		r.put("build", EncUtil.normalize(buildNum));
		r.put("patch_nums", EncUtil.normalize(patchNum));
		r.put("description", description);
		r.put("target_pkg_version", EncUtil.normalize(targetPkgVersion));
		r.put("jvm_version", EncUtil.normalize(jvmVersion));
		r.put("source_server_version", EncUtil.normalize(srcServerVersion));
		r.put("target_server_version", EncUtil.normalize(targetServerVersion));
		r.put("time", defaultTime);
		r.put("type", packagetype);
		r.put("target_pkg_name", name);
		r.put("publisher", publisher);
		r.put("retainPatchHistory", "yes");
		return r;
	}

	
	/**
	 * This method creates the release manifest from the composite's properties
	 * and the manifest.v3 (or its backup) present in the repository.
	 * 
	 * For full packages the release manifest is also copied to manifest.v3
	 * in the work directory.
	 * 
	 * @param packageName
	 * @param compositeConfig
	 * @param repositoryHandler
	 * @throws DeployerException
	 */
	private void createManifestReleaseFile(String packageName, CompositeConfig compositeConfig, FileHandler repositoryHandler) throws DeployerException
	{
		// Both manifest candidates are resolved against the repository's root directory.
		File manifestFile = repositoryHandler.constructFileObjectFromRootDir("manifest.v3");
		File backupManifestFile = repositoryHandler.constructFileObjectFromRootDir("manifest.bak");
		boolean isPartialPackage = compositeConfig.isPartialPackageManifest();
		String packageType = "full";
		if (isPartialPackage) {
			packageType = "partial";
		}
		// The partial package patch id is passed through, so partial packages record it in
		// patch_nums.
		Values manifestValues = createManifestEntries(packageName, packageType, manifestFile, backupManifestFile, compositeConfig.getPropertiesAsStringMap(), compositeConfig.getPartialPackagePatchId());
		// PackageReleaseManager writes the release manifest into the work directory and returns
		// that file.
		File manifestReleaseFile = PackageReleaseManager.createReleaseManifest(manifestValues, packageName, repositoryHandler.getWorkDir());

		// Only full packages also get a manifest.v3 in the work directory, copied from the release
		// manifest; partial packages keep only the release manifest.
		if (!isPartialPackage) {
			File manifestV3File = new File(repositoryHandler.getWorkDir(),
					"manifest.v3");
			try {
				Files.copy(manifestReleaseFile, manifestV3File);
			} catch (IOException ex) {
				throw new DeployerException(ex);
			}
		}
	}
	
	/**
	 * Copies the selected package assets into the work directory and adds
	 * them to the output composite.
	 * 
	 * @param assetNames
	 * @param inCompositeConfig
	 * @param outCompositeConfig
	 * @param repositoryHandler
	 * @param messages
	 * @throws DeployerException
	 */
	@Override
	public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig
			, FileHandler repositoryHandler, List<AcdlReportMessage> messages)	throws DeployerException {
		// Shared across every DeployerUtils.addFiles call in the loop, so those calls see the
		// folders already added for earlier assets.
		List<String> addedFolders = new ArrayList<String>();

		// Composites of any other type return at once, with no manifest, no copies, no messages
		// and no asset handler calls.
		if (!"ispackage".equals(inCompositeConfig.getImplementation().getType())) {
			return;
		}

		String packageName = inCompositeConfig.getName();
		// Manifest creation runs first, and a failure there throws and stops the whole
		// contribution.
		createManifestReleaseFile(packageName, inCompositeConfig, repositoryHandler);
		for (String assetName : assetNames) {
        	ComponentConfig component = inCompositeConfig.getComponent(assetName);
        	// Asset names that are not in the input composite are skipped without any message.
        	if (component != null) {
        		String implementationType = component.getImplementation().getType();
        		if (DeployerUtils.isNamespaceAsset(implementationType)) {
            		try {
            			// Per-asset copy failures become ERROR messages and the loop continues;
            			// the component is still added to the output composite even when its files
            			// were not copied.
            			DeployerUtils.addFiles(component, repositoryHandler, packageName, addedFolders);
            		} catch (DeployerException ex) {
        				AcdlReportMessage message = new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(), component.getName(), component.getImplementationType(), ex);
        				messages.add(message);
            		}
            		outCompositeConfig.addComponent(component);
        		} else if ("isfolder".equals(implementationType)) {
            		try {
            			// Folders and files are copied by display name, their path relative to the
            			// package root.
            			repositoryHandler.copyFolder(component.getDisplayName(), true);
            		} catch (DeployerException ex) {
        				AcdlReportMessage message = new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(), component.getName(), component.getImplementationType(), ex);
        				messages.add(message);
            		}
            		outCompositeConfig.addComponent(component);
        		} else if ("isfile".equals(implementationType)) {
            		try {
                		repositoryHandler.copyFile(component.getDisplayName());
            		} catch (DeployerException ex) {
        				AcdlReportMessage message = new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(), component.getName(), component.getImplementationType(), ex);
        				messages.add(message);
            		}
            		outCompositeConfig.addComponent(component);
        		}
        	}
		}

		// copy the ACL, browsemap, readmap and writemap files
		copyAclFiles(repositoryHandler);

		// Delegate to asset handler to create partial contribution if appropriate
		List<AssetHandlerHolder> assetHandlerHolders = AssetHandlerManager.instance().getAssetHandlerHolders();
        // Every handler receives the full, unfiltered list of asset names and picks the ones it
        // handles.
        for(AssetHandlerHolder holder : assetHandlerHolders) {
            AssetHandler handler = holder.getAssetHandler();
            handler.createPartialContribution(assetNames, inCompositeConfig, outCompositeConfig, repositoryHandler, messages);
        }
	}

	/**
	 * The type string matches the check at the start of createPartialContribution.
	 */
	@Override
	public String getAssetImplementationType() {
		return "ispackage";
	}

	/**
	 * Copies only the ACL and map files present under config; unlike per-asset copies, a failure
	 * here is thrown, not reported.
	 */
	private void copyAclFiles(FileHandler repositoryHandler) throws DeployerException {
		File configDir = new File(repositoryHandler.getRootDir(), "config");
		if (new File(configDir, "aclmap_pkg.cnf").exists()) {
			repositoryHandler.copyFile("config", "aclmap_pkg.cnf");
		}

		if (new File(configDir, "browsemap_pkg.cnf").exists()) {
			repositoryHandler.copyFile("config", "browsemap_pkg.cnf");
		}

		if (new File(configDir, "readmap_pkg.cnf").exists()) {
			repositoryHandler.copyFile("config", "readmap_pkg.cnf");
		}

		if (new File(configDir, "writemap_pkg.cnf").exists()) {
			repositoryHandler.copyFile("config", "writemap_pkg.cnf");
		}
	}

	private boolean assetExists(String id, String type, Map<String, CompositeConfig> packages) {
		// The package name is everything before the first dot, so "PkgA.config.file" gives "PkgA";
		// an id without a dot makes substring throw.
		String packageName = id.substring(0, id.indexOf("."));
		CompositeConfig compositeConfig = packages.get(packageName);
		if (compositeConfig == null) {
			compositeConfig = new CompositeConfig(packageName);
			// A failed build returns false without caching, so a later lookup for the same package
			// tries again.
			try {
				ComponentConfigFactory.instance().createComponentForPackageFilesAndFolders(packageName, compositeConfig);
			} catch (DeployerException e) {
				return false;
			}
			packages.put(packageName, compositeConfig);
		}
		// A component matches only if both id and type agree.
		return compositeConfig.getComponent(id, type) != null;
	}

	/**
	 * Not applicable here
	 */
	@Override
	protected boolean assetExists(String assetName) {
		// Always false; existence here is checked through checkIfAssetExists and the private
		// overload.
		return false;
	}


	/**
	 * Update each entry of the input array with a property that tells
	 * whether or not the asset exists. Assets not handled here are passed
	 * to the asset handlers.
	 * 
	 * @param  assets data for assets to be checked.  This array will be modified
	 * directly.  
	 */
	@Override
	public void checkIfAssetExists(final IData[] assets) {

		// Caches the component layout of each package for the duration of this call only.
		Map<String, CompositeConfig> packages = new HashMap<String, CompositeConfig>();
		List<IData> unHandledAssets = new ArrayList<IData>();
		for (IData asset : assets) {
			String type = IDataUtil.getString(asset.getCursor(), "type");
			String id = IDataUtil.getString(asset.getCursor(), "id");
			String packageName;
			if ("ispackage".equals(type)) {
				packageName = getNameFromAssetId(id);
				// Package existence is simply whether PackageManager knows the package.
				DeployerUtils.addPropertyForCheckIfAssetExists(asset, PackageManager.getPackage(packageName) != null);
			} else if ("isfolder".equals(type)) {
				packageName = id.substring(0, id.indexOf("."));
				// The ternary skips the component lookup for packages that are not installed, so
				// no composite is built for them.
				DeployerUtils.addPropertyForCheckIfAssetExists(asset, PackageManager.getPackage(packageName) != null ? assetExists(id, type, packages) : false);
			} else if ("isfile".equals(type)) {
				packageName = id.substring(0, id.indexOf("."));
				DeployerUtils.addPropertyForCheckIfAssetExists(asset, PackageManager.getPackage(packageName) != null ? assetExists(id, type, packages) : false);
			} else if (DeployerUtils.isNamespaceAsset(type)) {
				NSName nsName = DeployerUtils.formNSNameFromAssetName(id);
				DeployerUtils.addPropertyForCheckIfAssetExists(asset, Namespace.current().nodeExists(nsName));
			} else if (!DeployerUtils.isRuntimeAsset(type)) {
				unHandledAssets.add(asset);
			}
		}
		// Drops the cached composites once all assets have been checked.
		packages.clear();

		// Delegate to asset handler to determine if asset exists if appropriate
		List<AssetHandlerHolder> assetHandlerHolders = null;
		// A failure to get the handlers is swallowed; the else branch then marks every unhandled
		// asset as not existing.
		try {
			assetHandlerHolders = AssetHandlerManager.instance().getAssetHandlerHolders();
		} catch (DeployerException e) {
		}
		if (assetHandlerHolders != null) {
	        // Each handler sees the whole unhandled list; with an empty handler list, unhandled
	        // assets get no property at all.
	        for(AssetHandlerHolder holder : assetHandlerHolders) {
	            AssetHandler handler = holder.getAssetHandler();
	            handler.checkIfAssetExists(unHandledAssets);
	        }
		} else {
			for (IData asset : unHandledAssets) {
				DeployerUtils.addPropertyForCheckIfAssetExists(asset, false);
			}
		}
	}


	/**
	 * Delete the specified assets.
	 * 
	 * @param assetIds
	 *            list of asset ids
	 * @param messages
	 *            results returned here
	 * @param isActivateCheckpoint
	 * 			  not used by this implementation
	 * @throws DeployerException
	 */
	@Override
	public void deleteAssets(List<Map<String, String>> assetIds, List<AcdlReportMessage> messages, boolean isActivateCheckpoint) throws DeployerException {

        // Runs in two passes: first choose the packages to delete, then delete everything else,
        // and only at the end the packages.
        List<IData> unHandledAssets = new ArrayList<IData>();
		// create mapping of packages to the components in the packages
		Map<String, CompositeConfig> packages = new HashMap<String, CompositeConfig>();
		List<String> packagesToDelete = new ArrayList<String>();
		// Defaults to "true", so system packages are deletable unless the property holds something
		// other than a case-insensitive "true".
		boolean allowedWmPackageDeletes = Boolean.valueOf(Config.getProperty("true", "watt.server.package.allowSystemPackageDeletion"));
		// system packages are only deleted when watt.server.package.allowSystemPackageDeletion allows it
        for (Map<String, String> asset : assetIds) {
            String type = asset.get("type");
            String id = asset.get("id");
            if ("ispackage".equals(type)) {
            	// Package ids are kept exactly as received; later skip checks compare against ids
            	// formed with formRuntimeComponentName.
            	if (!SolutionAssembler.isWmPackage(id) || allowedWmPackageDeletes) {
            		packagesToDelete.add(id);
            	}
            }
        }

		for (Map<String, String> asset : assetIds) {
            String type = asset.get("type");
            String id = asset.get("id");
            String packageName;
			if ("ispackage".equals(type)) {
				// Package deletion is handled by the final loop so that contained assets can be
				// skipped first.
				continue; // delete done at end of method
			} else if ("isfolder".equals(type) || "isfile".equals(type)) {
				packageName = id.substring(0, id.indexOf("."));
				// Folders and files inside a package being deleted get no message here; removing
				// the package covers them.
				if (packagesToDelete.contains(DeployerUtils.formRuntimeComponentName("ISPackage", packageName))) {
					// the package for this root is being deleted, so skip
					continue;
				}
				boolean exists = PackageManager.getPackage(packageName) != null ?
						assetExists(id, type, packages) : false;
				if (exists) {
					// Not null here: assetExists returned true, so it cached this package's
					// composite and found the component.
					ComponentConfig comp = packages.get(packageName).getComponent(id, type);
					File packageDir = new File(PackageManager.getPackageDir(), packageName);
					File rootFile = new File(packageDir, comp.getDisplayName());
					// Removes the folder or file recursively from the installed package directory;
					// the result picks the success or failure message.
					if (Files.rmrf(rootFile)) {
						addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", new Object[] { id }), id, type);
					} else {
						addDeleteMessage(messages, DeployerUtils.formatMessage("unableToDeleteAsset", new Object[] { id }), id, type);
					}
				} else {// package does not exists
					addDeleteMessage(messages, DeployerUtils.formatMessage("assetDoesNotExist", new Object[] { id }), id, type);
				}
			} else if (DeployerUtils.isNamespaceAsset(type)) {
        		// If the namespace asset's package has been marked by this delete to be deleted later, there is no need to delete it now.
        		NSName nsName = DeployerUtils.formNSNameFromAssetName(id);
        		// A node that no longer exists is skipped without any message.
        		NSNode node = Namespace.current().getNode(nsName);
        		if (node != null) {
        			NSPackage nsPackage = node.getPackage();
					// Nodes with no package, or whose package is being deleted, are also skipped
					// without a message.
					if (nsPackage != null && 
							!packagesToDelete.contains(
									DeployerUtils.formRuntimeComponentName(
											"ISPackage", 
											nsPackage.getName()))) {
						// Deletion goes through the wm.server.ns deleteNode service using the
						// node's full name.
						executeService("wm.server.ns", "deleteNode", IDataFactory.create(new Object[][] { { "node_nsName", nsName.getFullName() }})); 
						addDeleteMessage(messages, DeployerUtils.formatMessage("deleteAsset", new Object[] { nsName.getFullName() }), id, type);
        			}
        		}
        	} else {
                if (!DeployerUtils.isRuntimeAsset(type)) {
                    // Handlers receive a new IData carrying only id and type, not the full input
                    // map.
                    IData unhandledAsset = IDataFactory.create(new Object[][] { { "id", id }, { "type", type }});
                    unHandledAssets.add(unhandledAsset);
                }
			}
		}

        // Delegate to asset handler to delete appropriate assets 
		List<AssetHandlerHolder> assetHandlerHolders = null;
		// Handler lookup failures are swallowed; unlike checkIfAssetExists, unhandled assets then
		// get no message.
		try {
			assetHandlerHolders = AssetHandlerManager.instance().getAssetHandlerHolders();
		} catch (DeployerException e) {
		}
		if (assetHandlerHolders != null) {
	        for(AssetHandlerHolder holder : assetHandlerHolders) {
	            AssetHandler handler = holder.getAssetHandler();
	            handler.deleteAssets(unHandledAssets, messages);
	        }
		}
		// Delete the marked packages last
		for (String id : packagesToDelete) {
			String packageName = getNameFromAssetId(id);
			IData outData = executeService("wm.server.packages", "packageDelete", 
					IDataFactory.create(new Object[][] { { "package", packageName } }));	
			// The report text comes from the "message" entry of the packageDelete service output.
			addDeleteMessageFromIData(messages, outData, "message", id);
		}
	}

	/**
	 * Use the asset information to obtain a list of references
	 * 
	 * @param assets
	 * @param messages
	 * @return reference list
	 * @throws DeployerException
	 */
	@Override
	public List<IData> getAssetReferences(IData[] assets, List<AcdlReportMessage> messages) throws DeployerException {
		// Builds references from three sources: Java or C source files, namespace nodes, and the
		// asset handlers.
		ArrayList<IData> references = new ArrayList<IData>();
		List<IData> unHandledAssets = new ArrayList<IData>();

		for (IData asset : assets) {
        	IDataMap assetMap = new IDataMap(asset);

        	String assetName = assetMap.getAsNonEmptyString("name");
        	String assetId = assetMap.getAsNonEmptyString("id");
        	String assetType = assetMap.getAsNonEmptyString("type");

            List<IData> refs = null;
            // Only files ending in .java, .class, .c or .mak are mapped to the services in their
            // folder; other file ids take the later branches.
            if ("isfile".equals(assetType) && 
                (assetId.endsWith(".java") || assetId.endsWith(".class") ||
                assetId.endsWith(".c") || assetId.endsWith(".mak"))) {

                refs = getServicesForCorJavaFile(assetId);

                }
            // handle namespace assets
            else if (DeployerUtils.isNamespaceAsset(assetType)) {
                // Null when the node is missing; the null check below skips adding anything.
                refs = getNSReferences(assetName, assetId, messages);
            }

            else if (!DeployerUtils.isRuntimeAsset(assetType)) {  // runtime Assets will never have dependencies
                // Runtime assets are dropped; everything else goes to the asset handlers.
                unHandledAssets.add(asset);
			}

            if (refs != null) {
                references.addAll(refs);
            }
        }

        // Obtain the references for any asset handlers
        List <AssetHandlerHolder> assetHandlerHolders  = null;

        // A failure to get the handlers is swallowed, and the result then holds only the
        // references found here.
        try {
            assetHandlerHolders = AssetHandlerManager.instance().getAssetHandlerHolders();
        } catch (DeployerException e) {
        }

        if (assetHandlerHolders != null) {
            for (AssetHandlerHolder holder : assetHandlerHolders) {
                AssetHandler handler = holder.getAssetHandler();
                references.addAll(handler.getAssetReferences(unHandledAssets, messages));
            }
        }

		return references;
    }


    // Get java service references for .c, .mak, .java or .class file
    private List<IData> getServicesForCorJavaFile(String assetId)
    {
        ArrayList<IData> nodes = new ArrayList<IData>();

        // Get a list of all java services that exist under the parent folder.
        // By definition those are the only java services that can be possibly 
        // affected by this change.
        String[] idParts = assetId.split("\\.");
        // For .java and .class the loop stops before the extension; for .c and .mak it stops one
        // part earlier.
        int max =  idParts.length - 1;

        if (assetId.endsWith(".c") || assetId.endsWith(".mak")) {
            max =  idParts.length - 2;
        }

        // FIND THE EQUIVALENT NAMESPACE FOLDER
        StringBuffer folderNm = new StringBuffer();

        // skip the first 3 entries of the id
        for (int i = 3; i < max; i++) {    
            folderNm.append(idParts[i]).append('.');
        }

        // remove last '.'
        folderNm.setLength(folderNm.length() - 1);

        // get the namespace node of the parent folder
        NSName ifcNm = NSName.create(folderNm.toString());
        // The derived folder is looked up and treated as an interface node whose children are
        // scanned.
        NSInterface nsIfc = (NSInterface) Namespace.current().getNode(ifcNm);

        // get java service nodes.
        NSNode [] children = nsIfc.getNodes();

        if (children != null) {
            for (NSNode child : children) {
                if(child instanceof JavaService) {
                    JavaService svc = (JavaService) child;
                    // Subtypes default and unknown count as Java services and c as C services; the
                    // reported type follows that split.
                    if( svc.getServiceType().getSubtype().equals("default") ||
                        svc.getServiceType().getSubtype().equals("unknown") ||
                        svc.getServiceType().getSubtype().equals("c")) {  // check if java or C service

                        // add nodes info to the result list.
                        IData data = DeployerUtils.createGetReferencesIData(
                            DeployerUtils.formComponentName(child.getNSName()),
                            child.getNSName().getFullName(),
                            svc.getServiceType().getSubtype().equals("c") ? "iscservice" : "isjavaservice",
                            svc.getPackageName(),
							"ispackage",
                            assetId);
                        nodes.add(data);
                    }
                }
            }
        }
        return nodes;
    }

    // Use the asset name to find reference to a namespace asset
    private List<IData> getNSReferences(String assetName, String assetId, List<AcdlReportMessage> messages) throws DeployerException {
        ArrayList<IData> nodes = new ArrayList<IData>();
        // Looks the node up by its name, not by its asset id.
        NSNode node = Namespace.current().getNode(assetName);
        if (node == null)
        {
            // A missing node gives a warning and a null result, not an exception.
            addWarningMessage(messages,
                    DeployerUtils.formatMessage("assetNotInNS", new Object[] { assetName }),
                    assetId,
                    null);
            return null;
        }
        AssetFactory assetFactory = new AssetFactory();
        // Dependents come from NSDependencyManager; each entry under referencedBy is one
        // referencing node.
        IData dependencies = NSDependencyManager.current().getDependent(node, null);
        if (dependencies != null) {
            IDataMap depMap = new IDataMap(dependencies);
            IData [] referencers = depMap.getAsIDataArray("referencedBy");
            for (IData referencer : referencers) {
                IDataMap refMap = new IDataMap(referencer);
                // Each referencer name has the form "package/node", so "PkgA/folder:svc" gives
                // package PkgA and node folder:svc.
                String[] name = refMap.getAsString("name").split("/");

                com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(name[0]);
                NSName nsName = NSName.create(name[1]);
                NSNode nsNode = Namespace.current().getNode(nsName);
                Asset asset = null;

                try {
                    // A failure to build an Asset aborts the whole lookup, including the
                    // references already collected.
                    asset = assetFactory.create(nsNode, pkg);
                } catch (APException e) {
                    throw new DeployerException(e);
                }

                // The referencing asset's deployer type comes from ComponentConfigFactory, and its
                // parent is always typed as a package.
                IData data = DeployerUtils.createGetReferencesIData(
                    DeployerUtils.formComponentName(nsName),
                    asset.getName(),
                    ComponentConfigFactory.instance().getDeployerAssetType(asset),
                    pkg.getName(),
					"ispackage",
                    assetId);

                nodes.add(data);
            }
        }
        // Empty when the node has no dependency data, as opposed to null for a missing node.
        return nodes;
    }
}
