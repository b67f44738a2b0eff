/*
 * Runs a command-line migration from a source installation to a destination one, settling
 * directories, versions and, for multi-instance layouts, instance names before passing them to the
 * inherited processMigration. main builds the driver from the arguments, points the source path at
 * the product subfolder when one exists, then gathers the source directory and version, picks a
 * source instance under "instances", gathers the destination directory and version, and picks the
 * destination instance. Instance names come from the -instanceName and -newInstanceName arguments
 * or from console prompts that repeat until input is accepted. The inherited isSilentMigrate flag
 * makes each gather method fail on missing input instead of prompting.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Command line driver of the migration application for IntegrationServer.
 */
public class IntegrationServerCmdLineToolMigrationDriver extends CmdLineToolMigrationDriver {
	
	public IntegrationServerCmdLineToolMigrationDriver(String args[]) throws MigrationException {
		super(args);
	}
	
	
	protected IntegrationServerCmdLineToolMigrationDriver(String srcDir, String srcVersion, 
			String destDir, String destVersion)	throws MigrationException {
		super(srcDir, srcVersion, destDir, destVersion, false);
	}
	
	/**
	 * Each subdirectory of instancesDir counts as an instance except "logs" and "lib"; plain files
	 * are skipped, and the order is whatever File.list returns.
	 */
	private static List<String> getInstances(File instancesDir) {
		String[] instances = instancesDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (new File(dir, name).isDirectory() && !"logs".equals(name) && !"lib".equals(name));
			}
		});

		return Arrays.asList(instances);
	}
	
	/**
	 * Two tests, either enough: a direct child folder named "instances", or a path element with
	 * that name. For example, "/opt/root/instances/default" matches on its path element even when
	 * it has no such child folder.
	 */
	public static boolean isMultiInstanceLayout(String rootDir) {
		/*
		 * The layout is multi-instanced if rootDir contains a sub folder called "instances",
		 * or if one of the elements of rootDir's path is named "instances".
		 */ 
		boolean isMultiInstanceLayout = false;
		File isHomeDir = new File(rootDir);
		
		File[] files = isHomeDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && "instances".equals(f.getName())) {
					isMultiInstanceLayout = true;
					break;
				}
			}
		}
		
		// The path walk runs only when no child folder matched; Path's iterator yields the name
		// elements, not the root.
		if (!isMultiInstanceLayout) {
			Path path = isHomeDir.toPath();
			Iterator<Path> iterator = path.iterator();
			while (iterator.hasNext()) {
				Path s = iterator.next();
				if (s != null && s.toFile().getName().equals("instances")) {
					isMultiInstanceLayout = true;
					break;
				}
			}
		}
		
		return isMultiInstanceLayout;
	}
	
	/**
	 * In silent mode a null name fails, and a given name is returned once any entry of that name
	 * exists under instancesDir, without checking it against getInstances. Otherwise a null name,
	 * or one not in the instance list, starts a prompt loop that shows the valid names until the
	 * user types one of them.
	 */
	protected String gatherSrcInstanceName(File instancesDir, String instanceName) throws MigrationException, IOException {
		String instName = instanceName;
		if (instanceName == null) {
			if (isSilentMigrate) {
				throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoInstanceNameSpecified"));
			}
		} else if (instanceName != null) {
			if (isSilentMigrate) {
				File f = new File (instancesDir, instanceName);
				if (!f.exists()) {
					throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidInstanceNameSpecified", instanceName));
				}
				else {
					return instanceName;
				}
			}
		}
		
		boolean continueForPrompt = false;
		List<String> instances = getInstances(instancesDir);
		// For example, a passed "test" with instances [default, prod] leads to the prompt, while
		// "prod" is returned unchanged.
		if (instName == null || !instances.contains(instName)){
			continueForPrompt = true;
		}
		while (continueForPrompt) {
			instName = MigrationUtil.promptForMessage(MigrationUtil.formatMessage("cmdMigrationDriverInputSrcInstanceName", 
					instances));
			if (!instances.contains(instName)) {
				MigrationUtil.promptMessage(MigrationUtil.formatMessage("cmdMigrationDriverInvalidInstanceNameSpecified", new Object[]{instName, instances}));
				continueForPrompt = true;
			} else {
				continueForPrompt = false;
			}
		}
		return instName;
	}
	
	/**
	 * A given name is returned as is, without validation. In silent mode with no name, a
	 * multi-instance source maps to "default" and a single-instance source fails. Interactively
	 * the prompt repeats until the name is non-empty and, only when os.name starts with "Windows",
	 * passes the Windows naming check.
	 */
	protected String gatherDestInstanceName(String instanceName, boolean isSrcMultiInstance) throws MigrationException, IOException {
		if (instanceName != null) {
			return instanceName;
		}
		
		if (isSilentMigrate) {
			if (isSrcMultiInstance) {
				return "default";
			} else {
				throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidInstanceNameSpecified", instanceName));
			}
		}
		
		// check if the OS is Windows
		boolean isWindows = System.getProperty("os.name").startsWith("Windows");
		while (true) {
			String instName = MigrationUtil.promptForMessage(MigrationUtil.formatMessage("cmdMigrationDriverInputDestInstanceName"));
			if (InstanceNameUtil.isEmpty(instName)) {
				MigrationUtil.promptMessage((MigrationUtil.formatMessage("cmdMigrationDriverInvalidInstanceName")));
				continue;
			} else if (isWindows) {
				if (InstanceNameUtil.isValidWindowsName(instName)) {
					return instName;
				} else {
					MigrationUtil.promptMessage(MigrationUtil.formatMessage("CMD_MIGRATION_DRIVER_INVALID_INSTANCE_NAME", instName));
				}
			} else {
				return instName;
			}
		} 
	}


	/**
	 * Gets the products source dir.
	 *
	 * @param installDir the installation dir
	 * @return the product src dir
	 */
	protected String getProductSrcDir(File installDir) {
	   // Accepts either the product folder itself, its name matched case-insensitively, or its
	   // parent; for example "/opt/root" becomes the absolute "/opt/root/IntegrationServer".
	   String dirInstall = installDir.getName();
      if (dirInstall.equalsIgnoreCase("IntegrationServer")) {
         return installDir.getAbsolutePath();
      }

	   File productDir = new File(installDir, "IntegrationServer");
      return productDir.getAbsolutePath();
	}
	
	/**
	 * This method prompts for the users input. The input needs to be a valid source directory 
	 * for the source being migrated.
	 *
	 * @return String returns the sourceDirectory entered by the user
	 * @throws IOException the IO exception
	 */
	protected String promptForSrcDir() throws IOException { 
		 // The prompt text is filled with the application name from the inherited
		 // productDataProvider.
		 return MigrationUtil.promptForMessage(MigrationUtil.formatMessage("cmdMigrationDriverPromptInputInstallDir", productDataProvider.getAppName())); 
	}
		   
	/**
	 * Main.
	 *
	 * @param args the args
	 */
	public static void main(String[] args) throws MigrationException, IOException {
		// Declared outside the try so that the finally block calls cleanup only when construction
		// succeeded.
		IntegrationServerCmdLineToolMigrationDriver migrationDriver = null;
		try {
			migrationDriver = new IntegrationServerCmdLineToolMigrationDriver(args);
			// The source path property is rewritten to the product subfolder before init is
			// called.
			String srcDir = System.getProperty("watt.migrate.srcDir");
			if (!Strings.isEmpty(srcDir)) {   
				// the source installation root may be passed instead of the IntegrationServer folder
				File  srcFolder = new File(srcDir, "IntegrationServer");
				if (srcFolder.exists()) {
					srcDir = srcFolder.getAbsolutePath();
					System.setProperty("watt.migrate.srcDir", srcDir);
				}
			}
			
			migrationDriver.init();
			
			//show first prompt
			srcDir = migrationDriver.gatherSrcDir();
			String srcVersion = migrationDriver.gatherSrcVersion(srcDir);
					
			String srcInstanceName = null, destInstanceName = null;
			boolean isSrcMultiInstance = false;
			// Both values are cast from the argument map; an argument that was not passed gives
			// null.
			String passedInstanceName = (String)migrationDriver.getCmdLineProcessor().getArgsKeyValue().get("-instanceName");
			String newInstanceName = (String)migrationDriver.getCmdLineProcessor().getArgsKeyValue().get("-newInstanceName");
			// check if the srcPath has IntegrationServer under it
			boolean objExists = true;
			// The gathered source path is normalized again: a product subfolder is preferred,
			// otherwise the directory itself must contain "lib" or the run fails.
			File dirIS = new File(srcDir, "IntegrationServer");
			if (dirIS.exists()) {
			   srcDir = dirIS.getAbsolutePath();
			} else {
			   File dirLib = new File(srcDir, "lib");
			   if (!dirLib.exists()) {
				   objExists = false;
			   }
			}
			if (objExists != true) {
			   throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcDirMsg",
					   srcDir));
			}
			
			// isSrcMultiInstance is set even when only a path element matched and no "instances"
			// child exists; srcDir then stays unchanged and no instance is asked for.
			if (isMultiInstanceLayout(srcDir)) {
				File srcInstancesDir = new File(srcDir, "instances");
				if (srcInstancesDir.isDirectory()) {
					srcInstanceName = migrationDriver.gatherSrcInstanceName(srcInstancesDir, passedInstanceName);
					srcDir = new File(srcInstancesDir, srcInstanceName).getPath();
				}
				isSrcMultiInstance = true;
			}
			
			
			
			// The destination directory is gathered, the version read, and the directory gathered
			// again with the first value as input.
			String destDir = migrationDriver.gatherDestDir();
			String destVersion = migrationDriver.gatherDestVersion();
			
			// rest of the prompts interact with user
			destDir = migrationDriver.gatherDestDir(destDir);
			// check if destPath has instances folder in case of multi-instance
			if (isMultiInstanceLayout(destDir) && new File(destDir, "instances").isDirectory()) {
				File destInstancesDir = new File(destDir, "instances");
				// a new instance name, when given, takes precedence over the passed instance name
				if (newInstanceName != null && newInstanceName.trim().length() > 0) {
					passedInstanceName = newInstanceName;
				}
				// The source's multi-instance flag decides whether silent mode may fall back to
				// "default".
				destInstanceName = migrationDriver.gatherDestInstanceName(passedInstanceName, isSrcMultiInstance);

				destDir = new File(destInstancesDir, destInstanceName).getPath();
			}
			
			
			migrationDriver.installAsService();
			
			// process migration
			migrationDriver.processMigration(srcDir, destDir, srcVersion, destVersion, false);
			
			// Exit code 2 means the migration ran but recorded failed events; a normal return
			// means none failed.
			if (migrationDriver.getUnsuccessfulEventCount() > 0) {
				System.exit(2);
			}
		
		} catch(final Throwable ex){
			// Catching Throwable sends errors as well as exceptions to the log under one message
			// key before exiting with code 1.
			MigrationUtil.recordError("cmdMigrationDriverErrorMsg", ex.getLocalizedMessage(), ex);
			System.exit(1);  // exit code 1 only for unexpected errors
		} finally {
			if (migrationDriver != null) {
				migrationDriver.cleanup();
			}
		}
	}

}
