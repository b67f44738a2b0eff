package com.wm.app.b2b.server.util;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.util.FeatureConfigurator;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ConfigUtils {
	/**
	 * Get the current state of the Server's {@link FeatureConfigurator} object,
	 * including features defined in the master features configuration file ({@code features.cnf}) and in any
	 * other configuration files that exist in the {@code conf/feature} folder, merged in sorted order.
	 * 
	 * <p>
	 * 
	 * The current state of the {@code FeatureConfigurator} also takes into account the
	 * license and the installed system packages.
	 * 
	 * @return the server's {@link FeatureConfigurator} object.
	 */
	public static FeatureConfigurator getFeatureConfigurator() {
		// Only an IOException from reading the master file reaches the outer catch; a broken
		// sub-file is logged and skipped.
		try {
			FeatureConfigurator featureConfigurator = new FeatureConfigurator(ConfigUtils.getFeaturesConfigurationFile());
			// listFiles returns null if the folder is missing or unreadable, which makes
			// Arrays.asList throw NullPointerException rather than IOException.
			List<File> featureFiles = new ArrayList<File>(
					Arrays.asList(ConfigUtils.getFeaturesConfigurationDir().listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File d, String name) {
							File newFile = new File(d, name);
							// The master file is excluded here because it was already loaded as
							// the base.
							if (newFile.isFile() && !"features.cnf".equals(name)) {
								return true;
							}
							return false;
						}
					})));
			// Files are merged in name order, so with the merge flag set a later file such as
			// b.cnf is applied after a.cnf.
			Collections.sort(featureFiles);
			for (File featureFile : featureFiles) {
				try {
					FeatureConfigurator subFeatureConfigurator = new FeatureConfigurator(featureFile);
					featureConfigurator.mergeFeatures(subFeatureConfigurator.getFeatures(), true);
				} catch (IOException ex) {
					Server.logError(ex);
				}
			}

			// add dynamic feature (CircuitBreaker based on the MSR license)
			featureConfigurator.setFeatureEnabled("CircuitBreaker",
					KeyInfo.getISComponentInfo().isMicroservicesLicensed());

			// These flags are set after merging, so they override any value for the same feature
			// found in the files.
			com.wm.app.b2b.server.Package jsonAPIPkg = PackageManager.getPackage("WmJSONAPI");
			featureConfigurator.setFeatureEnabled("JSONAPISupport",
					jsonAPIPkg != null && jsonAPIPkg.isSystemPackage() && jsonAPIPkg.isEnabled());
			com.wm.app.b2b.server.Package grpcAPIPkg = PackageManager.getPackage("WmGRPC");
			featureConfigurator.setFeatureEnabled("GRPCSupport", grpcAPIPkg != null
					&& grpcAPIPkg.isSystemPackage() && grpcAPIPkg.isEnabled());

			return featureConfigurator;
		} catch (IOException ex) {
			Service.throwError(ex);
		}
		// Reached only if throwError returns without throwing.
		return null;
	}

	/**
	 * Get the current state of the Server's {@link FeatureConfigurator} object
	 * as IData, stored under the key {@code features}. See {@link #getFeatureConfigurator()}.
	 * 
	 * @return the server's feature configuration details as IData
	 */
	public static IData getFeatureConfiguratorAsIData() {
		FeatureConfigurator featureConfigurator = ConfigUtils.getFeatureConfigurator();
		// Falls back to an empty IData so the "features" key is always present in the output.
		IData features = (featureConfigurator != null ? featureConfigurator.getIData() : IDataFactory.create());
		IData out = IDataFactory.create();
		IDataUtil.put(out.getCursor(), "features", features);
		return out;
	}

	/**
	 * get features configuration file
	 * 
	 * @return File Object for features.cnf
	 */
	public static File getFeaturesConfigurationFile() {
		File conf = Server.getConfDir();
		File featureDir = new File(conf, "feature");
		File masterFeatureFile = new File(featureDir, "features.cnf");
		return masterFeatureFile;
	}

	/**
	 * get feature directory where all the feature related config files are kept
	 * 
	 * @return Directory where features config files are kept
	 */
	public static File getFeaturesConfigurationDir() {
		File conf = Server.getConfDir();
		File featureDir = new File(conf, "feature");
		return featureDir;
	}
}
