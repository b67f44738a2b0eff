package com.wm.app.b2b.server.migrate.cmd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PlatformMigratorUtil {
	
	public static final String INTEGRATION_SERVER_INSTANCES = "IntegrationServer" + File.separator + "instances";
	
	public static final String INTEGRATION_SERVER_FOLDER = "IntegrationServer";
	
	public static final String PROFILES_FOLDER = "profiles";
	

	/**
	 * Returns whether the given sourceInstallation is valid for profiles migration.
	 * It checks that profiles folder exists in given source installation.
	 * 
	 * @param srcInstallDirName the src install dir name
	 * @return true, if is valid source for profile migration
	 */
	public static boolean isValidSourceForProfileMigration(String srcInstallDirName){
		
		// Cuts the path back to the installation root, for example
		// "/opt/sw/IntegrationServer/instances/default" gives "/opt/sw/".
		if(srcInstallDirName.lastIndexOf(INTEGRATION_SERVER_INSTANCES)!=-1 ){
			srcInstallDirName = srcInstallDirName.substring(0,srcInstallDirName.lastIndexOf(INTEGRATION_SERVER_INSTANCES));
		} else if(srcInstallDirName.endsWith(INTEGRATION_SERVER_FOLDER)) {
			srcInstallDirName = srcInstallDirName.substring(0,srcInstallDirName.lastIndexOf(INTEGRATION_SERVER_FOLDER));
		}
		
		File srcInstallDir = new File(srcInstallDirName);
		String[] filenames = srcInstallDir.list();
		// list returns null when the directory does not exist or cannot be read, which counts as
		// not valid.
		if (filenames == null) {
			return false;
		}
		
		//Convert the array to an ArrayList
		ArrayList<String> filenameList = new ArrayList<String>(Arrays.asList(filenames));
	   
		if(!filenameList.contains(PROFILES_FOLDER)){
			return false;
		}
		return true;
		
	}

}
