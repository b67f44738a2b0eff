package com.zallador.is.util;

import java.util.ArrayList;

/**
 * ISCorePackagesHelper
 * 
 * Returns true if a the package name provided is a preinstalled Integration package
 *
 */
public class ISCorePackagesHelper {

	/**
	 * The list is filled once at class load and never changed afterwards.
	 */
	private static ArrayList<String> corePackages;
	
	static {
		corePackages = new ArrayList<>();
		corePackages.add("Default");
		corePackages.add("WmART");
		corePackages.add("WmARTExtDC");
		corePackages.add("WmFlatFile");
		corePackages.add("WmISExtDC");
		corePackages.add("WmPublic");
		corePackages.add("WmRoot");		
		corePackages.add("WmTomcat");		
		corePackages.add("WmVCS");		
		corePackages.add("WmXSLT");		
		corePackages.add("WmCloud");		
		corePackages.add("WmIntegrationLiveGit");
		corePackages.add("WmIntegrationLiveServer");
		corePackages.add("WmWin32");		
		corePackages.add("WmJSONAPI");
	}
	
	/**
	 * Return true if the supplied package name is a preinstalled Integration package.
	 * 
	 * @param pkg
	 * @return boolean
	 */
	public static boolean isCorePackage(String pkg) {
		// The match is exact and case-sensitive, so "wmpublic" is not a core package.
		return corePackages.contains(pkg);
	}
	
}
