/*
 * Sets the enabled flag in the manifest.v3 of each package named in the "packages" properties.
 * process groups the properties by package name, skips core packages and packages without a
 * manifest in the server's packages directory, and hands each remaining package to processPackage.
 * processPackage reads the manifest with an XMLCoder, sets the flag from the resolved "enabled"
 * value and writes the manifest back with the same coder. Each failure is logged for its own
 * package instead of thrown, so one bad package does not stop the others.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.zallador.is.dynamicvariables.DynamicVariablesLogger;
import com.zallador.is.util.ISCorePackagesHelper;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Server;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PackageManifestDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

	@Override
	public String getType() {
		return "packages";
	}

	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		Map<String, Properties> packagesProperties = DynamicVariablesHelper.groupProperties(properties);
		Set<String> packages = packagesProperties.keySet();
		for (String pkg : packages){
			// Core packages are never modified; they are logged and skipped.
			if (ISCorePackagesHelper.isCorePackage(pkg)){
				DynamicVariablesLogger.logError(25, pkg);
				continue;
			}
			// Expected location is <packagesDir>/<pkg>/manifest.v3; a package folder without it is
			// logged and skipped.
			File pkgManifest = new File(Server.getResources().getPackagesDir(), pkg + File.separator + "manifest.v3");
			if (!pkgManifest.exists()){
				DynamicVariablesLogger.logError(26, pkg);
				continue;
			}
			processPackage(pkgManifest, packagesProperties, pkg);
		}
	}

	/**
	 * Modifies the <code>manifest.v3</code> file for certain package.
	 *
	 * @param pkgManifest manifest.v3 file
	 * @param packagesProperties properties grouped by package
	 * @param pkg name of the package
	 */
	private void processPackage(File pkgManifest, Map<String, Properties> packagesProperties, String pkg) {
		Coder coder = new XMLCoder(true);
		try{
			Values manvals = coder.readFromFile(pkgManifest);
			Manifest manifest = new Manifest(manvals);
			Properties enableProp = packagesProperties.get(pkg);
			// The group comes from the key set, so enableProp is present; the "enabled" entry is
			// resolved for dynamic variables before it is checked.
			String enable = DynamicVariablesHelper.replaceDynamicVariable(enableProp.getProperty("enabled"));
			// Only "true" or "false" is accepted, in any case, so "TRUE" passes; a value such as
			// "yes" is logged and the manifest is left unwritten.
			if (!"true".equalsIgnoreCase(enable) && !"false".equalsIgnoreCase(enable)){
				DynamicVariablesLogger.logError(27, new Object[]{pkg, enable});
			}
			else{
				manifest.setEnabled(Boolean.parseBoolean(enable));
				try{
					//update package's manifest
					coder.writeToFile(pkgManifest, manifest.getValues());
				}
				catch (Exception e){
					// A write failure of any kind is logged with the package name, and the loop in
					// process carries on.
					DynamicVariablesLogger.logError(28, new Object[]{pkg, e.getMessage()});
				}
			}
		}
		catch(IOException e){
			// A read or decode failure means nothing was changed for this package; it is logged
			// and processing moves on.
			DynamicVariablesLogger.logError(29, new Object[]{pkg, e.getMessage()});
		}
		catch(InvalidDatatypeException ide){
			DynamicVariablesLogger.logError(30, new Object[]{pkg, ide.getMessage()});
		}
	}

	@Override
	protected Properties getPasswordFields() {
		// Manifests hold no password fields, so the map is empty.
		return new Properties();
	}
	
	@Override
	public Properties getTemplateProperties(){
		return new Properties();
	}
}
