/*
 * Loads the systemPackageAssets.cnf classpath resource and turns it into two maps, keyed by system
 * package name: one holds component configs, the other asset keys. canExtractPackage and
 * packageAssets look these maps up, while isSystemPackage classifies a package only by its "Wm"
 * name prefix, leaving out CloudStreams packages and packages that require WmCloudStreams.
 */
package com.wm.app.b2b.server.deployer;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ImplementationConfig;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SystemPackageHelper {

	private static final String CLOUD_STREAMS_NAME = "WmCloudStreams";
	/**
	 * Each asset becomes a ComponentConfig with an optional type and display name; it uses the
	 * same keys as configuredPackageAssets.
	 */
	private HashMap<String, List<ComponentConfig>> configuredPackages = new HashMap<>();
	private HashMap<String, List<String>> configuredPackageAssets = new HashMap<>();

	public SystemPackageHelper() {
		InputStream inStream = DeployerProcessor.class
				.getResourceAsStream(
						"/com/wm/app/b2b/server/deployer/systempackages/systemPackageAssets.cnf");
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);
		IData data = null;

		try {
			// An IOException is swallowed, which leaves data null.
			data = coder.decode(inStream);
		} catch (IOException e) {
		}

		IDataMap dm = new IDataMap(data);
		// With no systemPackages entry both maps stay empty, so canExtractPackage is false for
		// every name.
		if (dm.get("systemPackages") != null) {
			IDataMap packages = new IDataMap((IData) dm.get("systemPackages"));

			packages.keySet().stream().forEach(packageKey -> {
				IDataMap assets = new IDataMap((IData) packages.get(packageKey));

				assets.keySet().stream().forEach(assetKey -> {
					IDataMap asset = new IDataMap((IData) assets.get(assetKey));

					ComponentConfig component = new ComponentConfig(assetKey);
					if (asset.get("type") != null) {
						component.setImplementation(new ImplementationConfig(
								(String) asset.get("type")));
					}

					if (asset.get("displayName") != null) {
						component
								.setDisplayName((String) asset.get("displayName"));
					}

					configuredPackages
							.computeIfAbsent(packageKey,
									key -> new ArrayList<ComponentConfig>())
							.add(component);
					configuredPackageAssets
							.computeIfAbsent(packageKey,
									key -> new ArrayList<String>()).add(assetKey);
				});
			});

		}
	}

	public boolean canExtractPackage(String packageName) {
		return this.configuredPackages.keySet().contains(packageName);
	}

	public boolean isSystemPackage(com.wm.app.b2b.server.Package packageObj) {
		if (packageObj == null || packageObj.getName() == null) {
			return false;
		}

		return packageObj.getName().startsWith("Wm")
				&& !isCloudStreamsPackage(packageObj);
	}

	public boolean isCloudStreamsPackage(com.wm.app.b2b.server.Package packageObj) {
		// || binds weaker than &&: true if the name is WmCloudStreams, or if the nested required
		// names are non-null and contain it.
		return CLOUD_STREAMS_NAME.equals(packageObj.getName()) ||packageObj.getNestedRequiredPackageNames() != null && 
                Arrays.asList(packageObj.getNestedRequiredPackageNames()).contains(CLOUD_STREAMS_NAME);
	}

	public List<String> packageAssets(String packageName) {
		// Returns null for a package that is not in the config.
		return this.configuredPackageAssets.get(packageName);
	}
}
