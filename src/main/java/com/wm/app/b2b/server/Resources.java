package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Resources {
	public static final String logDir = "logs", staticDir = "static";

	File rootDir;
	// this changes so cannot be final
	boolean create;
	private File installRootDir;
	private String instanceName;
	private boolean isMultiInstanceLayout;

	/**
	 * Order matters. The layout flag must be set first, because setInstallRootDir() and
	 * setInstanceName() both branch on it.
	 */
	private void init() {
		this.setMutliInstanceLayout();
		this.setInstallRootDir();
		this.setInstanceName();
	}

	public Resources(String root, boolean create) {
		this(new File(root), create);
	}

	public Resources(File root, boolean create) {
		this.rootDir = root;
		this.create = create;
		this.init();
	}

	public Resources(Resources r) {
		rootDir = r.rootDir;
		// A copy shares rootDir but always starts with creation off.
		create = false;
		this.init();
	}

	public boolean isCreate() {
		return create;
	}

	public synchronized boolean setCreate(boolean create) {
		this.create = create;
		return create;
	}

	/**
	 * Returns base/path and creates the missing directories only while create is true. With create
	 * false the returned File may not exist. The existence check runs first without locking, so
	 * the common case never takes the monitor.
	 */
	public File getDir(File base, String path) {
		File f = getFile(base, path);
		if (f.exists()) // no need to synchronize usually
			return f;

		synchronized (this) {
			// Checks again under the lock, because another thread may have created the directory
			// between the first check and entering this block. The result of mkdirs() is ignored,
			// so callers must not assume the directory exists.
			if (create && !f.exists())
				f.mkdirs();
		}
		return f;
	}

	public File getFile(File base, String path) {
		// Callers pass '/'-separated relative paths, and these are mapped to the platform
		// separator. For example, "TCDB/cache" becomes "TCDB\cache" on Windows.
		return new File(base, path.replace('/', File.separatorChar));
	}

	public File getRootDir() {
		return rootDir;
	}

	public File getPipelineDir() {
		return getDir(rootDir, "pipeline");
	}

	public File getPackagesDir() {
		// Offline, with the system property IS.useRootDir set to true, packages live directly in
		// rootDir instead of rootDir/packages.
		if (PackageManager.isOffline() && Boolean.getBoolean("IS.useRootDir")) {
			return rootDir;
		}
		return getDir(rootDir, "packages");
	}

	public File getDatastoreDir() {
		return getDir(rootDir, "datastore");
	}

	public File getConfigDir() {
		return getDir(rootDir, "config");
	}

	public File getCachingDir() {
		return getDir(getConfigDir(), "Caching");
	}

	/**
	 * @return cacheStore directory file object
	 */
	public File getCacheStoreDir() {
		return getDir(rootDir, "cacheStore");
	}

	public File getTCDBCacheDir() {
		return getDir(getConfigDir(), "TCDB/cache");
	}

	public File getTCDBStoreDir() {
		return getDir(getConfigDir(), "TCDB/store");
	}

	public File getAuditingDir() {
		return getDir(getConfigDir(), "auditing");
	}

	public File getLwqConfigDir() {
		return getDir(getConfigDir(), "lwq");
	}

	public File getLibDir() {
		return getDir(rootDir, "lib");
	}

	public File getReplicateDir() {
		return getDir(rootDir, "replicate");
	}

	public File getLogDir() {
		return getDir(rootDir, logDir);
	}

	public File getJobsDir() {
		return getDir(rootDir, "jobs");
	}

	public File getRecycleDir() {
		return getDir(rootDir, "recycle");
	}

	public File getJdbcDir() {
		return getDir(getConfigDir(), "jdbc");
	}

	public File getJdbcFunctionDir() {
		return getDir(getJdbcDir(), "function");
	}

	public File getJdbcDriverDir() {
		return getDir(getJdbcDir(), "driver");
	}

	public File getJdbcPoolDir() {
		return getDir(getJdbcDir(), "pool");
	}

	/**
	 * Uses getFile, so the esapi directory is never created here, although the config directory
	 * may be.
	 */
	public File getESAPIResourceDir() {
		return getFile(getConfigDir(), "security/esapi");
	}

	/**
	 * Get the user FTP root (home) directory. May be an absolute directory or one relative to the server
	 * home directory.
	 * 
	 * @return user FTP root directory.
	 */
	public File getUserFtpRootDir() {
		// A relative setting resolves against the server home directory, not rootDir. This method
		// creates the directory according to create, without going through getDir's locking.
		String userFtpRootDir = Config.getProperty("userFtpRoot", "watt.server.userFtpRootDir");
		File ufrd = new File(userFtpRootDir);
		if (!ufrd.isAbsolute())
			ufrd = new File(Server.getHomeDir(), userFtpRootDir);
		if (this.create && !ufrd.exists()) {
			ufrd.mkdirs();
		}
		return ufrd;
	}

	// autodeploy sits in the replicate dir
	// directory for package deployment
	public File getReplicateAutoDeployDir() {
		return getDir(getReplicateDir(), "autodeploy");
	}

	// directory for incoming jpp files
	public File getReplicateInDir() {
		return getDir(getReplicateDir(), "inbound");
	}

	// directory for outgoing jpp files
	public File getReplicateOutDir() {
		return getDir(getReplicateDir(), "outbound");
	}

	// directory for saving files that have been deployed
	public File getReplicateSaveDir() {
		return getDir(getReplicateDir(), "salvage");
	}

	public File getReplicateArchiveDir() {
		return getDir(getReplicateDir(), "archive");
	}

	public File getReplicateDeployerDir() {
		return getDir(getReplicateDir(), "deployer");
	}

	public File getLogServiceDir() {
		return getDir(getLogDir(), "service");
	}

	public File getPackageDir(String pkg) {
		return getDir(getPackagesDir(), pkg);
	}

	public File getPackageConfigDir(String pkg) {
		return getDir(getPackageDir(pkg), "config");
	}

	public synchronized File getPackageConfigDir(String pkg, boolean create) {
		// Temporarily overrides the instance-wide create flag and then restores it. The whole
		// method holds the lock so that other synchronized callers see a consistent flag.
		boolean reset = isCreate();
		setCreate(create);
		File dir = getDir(getPackageDir(pkg), "config");
		setCreate(reset);
		return dir;
	}

	public File getPackageTemplateDir(String pkg) {
		return getDir(getPackageDir(pkg), "templates");
	}

	public File getPackagePubDir(String pkg) {
		return getDir(getPackageDir(pkg), "pub");
	}

	public File getPackageNSDir(String pkg) {
		return getDir(getPackageDir(pkg), "ns");
	}

	public File getPackageCodeDir(String pkg) {
		return getDir(getPackageDir(pkg), "code");
	}

	// Package JAR files
	public File getPackageLibsDir(String pkg) {
		return getDir(getPackageCodeDir(pkg), "libs");
	}

	// Jars in the Package classpath
	public File getPackageJarsDir(String pkg) {
		return getDir(getPackageCodeDir(pkg), "jars");
	}

	// Jars in the Package static classpath
	public File getPackageJarsStaticDir(String pkg) {
		return getDir(getPackageJarsDir(pkg), staticDir);
	}

	public File getPackageClassDir(String pkg) {
		return getDir(getPackageCodeDir(pkg), "classes");
	}

	public File getPackageSourceDir(String pkg) {
		return getDir(getPackageCodeDir(pkg), "source");
	}

	public File getDeprecatedPackageResourceDir(String pkg) {
		return getDir(getPackageDir(pkg), "lib");
	}

	public File getPackageResourceDir(String pkg) {
		return getDir(getPackageDir(pkg), "resources");
	}

	public File getNSNodeDir(String pkg, NSName node) {
		File pd = getPackageNSDir(pkg);
		return node.getNodeDir(pd);
	}

	/**
	 * Get a file from the top-level library directory.
	 * 
	 * @param file
	 *            a lib file name. This is a relative path with components separated by '/' characters.
	 * @return The file.
	 */
	public File getLibFile(String file) {
		return getFile(getLibDir(), file);
	}

	/**
	 * Get a file from the config directory
	 * 
	 * @param file
	 *            the config file name. This is a relative path with components separated by '/' characters.
	 * @return The file.
	 */
	public File getConfigFile(String file) {
		return getFile(getConfigDir(), file);
	}

	/**
	 * Get WSS config directory.
	 * 
	 * @return WSS config directory.
	 */
	public File getWssConfigDir() {
		return getFile(getConfigDir(), "wss");
	}

	/**
	 * Get WSS policies directory.
	 * 
	 * @return WSS policies directory.
	 */
	public File getWssPoliciesDir() {
		return getFile(getWssConfigDir(), "policies");
	}

	/**
	 * Get the IS work folder
	 * 
	 * @return work directory.
	 */
	public File getWorkDir() {
		return getFile(getConfigDir(), "work");
	}

	/**
	 * Get the Dynamic Variables folder
	 * 
	 * @return Dynamic Variables directory.
	 */
	public File getDynamicVariablesDir() {
		return getFile(getConfigDir(), "dynamicvariables");
	}

	/**
	 * Get the Dynamic Variables Processors folder
	 * 
	 * @return Dynamic Variables Processors directory.
	 */
	public File getDynamicVariablesProcessorsDir() {
		return getFile(this.getDynamicVariablesDir(), "processors");
	}

	/**
	 * Get the Health Indicators folder
	 * 
	 * @return Health Indicators directory.
	 */
	public File getHealthIndicatorsDir() {
		return getFile(getConfigDir(), "healthindicators");
	}

	/**
	 * Get a list of packages configured for this server. A directory must contain a package manifest to be
	 * considered a package.
	 * 
	 * @see getPackageManifest(String)
	 */
	public synchronized String[] getPackageList() {
		// Listing must never create directories, so create is forced off for the scan and restored
		// afterwards. The whole method holds the lock so that other synchronized callers see a
		// consistent flag.
		boolean reset = isCreate();
		setCreate(false);

		File pkgDir = getPackagesDir();
		// list() returns null if the packages directory is missing or unreadable, and that case
		// yields an empty array.
		String[] l = pkgDir.list();
		Vector<String> collect = new Vector<String>();
		if (l != null) {
			for (int i = 0; i < l.length; i++) {
				File man = getPackageManifest(l[i]);
				// Only entries that contain manifest.v3 count as packages, so stray files and
				// directories are skipped.
				if (man != null && man.exists())
					collect.addElement(l[i]);
			}
		}

		String[] f = new String[collect.size()];
		collect.copyInto(f);
		setCreate(reset);
		return f;
	}

	public File[] getNSNodeCSource(String pkg, NSName cServiceNode) {
		return getNSNodeCSource(pkg, cServiceNode, true);
	}

	public File[] getNSNodeCSource(String pkg, NSName cServiceNode, boolean createDir) {
		List<File> files = new ArrayList<File>();
		File psd = getPackageSourceDir(pkg);
		NSName parent = cServiceNode.getParent();
		String prefix = "";
		if (parent != null) {
			File dir = new File(psd, getPath(parent.toString()));
			if (!dir.exists() && createDir)
				dir.mkdirs();
			// The prefix turns the parent namespace into a directory path, e.g. parent "a.b" gives
			// "a/b/". The .mak and .c files then sit under it, named after the node.
			prefix = getPath(parent.toString()) + File.separatorChar;
		}
		files.add(getFile(psd, prefix + cServiceNode.getNodeName().toString() + ".mak"));
		files.add(getFile(psd, prefix + cServiceNode.getNodeName().toString() + ".c"));

		return (files.toArray(new File[0]));

	}

	public File getNSNodeJavaSource(String pkg, NSName node) {
		return getNSNodeJavaSource(pkg, node, true);
	}

	public File getNSNodeJavaSource(String pkg, NSName node, boolean createDir) {
		File psd = getPackageSourceDir(pkg);
		NSName parent = node.getParent();
		if (parent != null) {
			File dir = new File(psd, getPath(parent.toString()));
			if (!dir.exists() && createDir)
				dir.mkdirs();
		}
		// For Java Services:
		// For Java interfaces, the corresponding Java source is returned. For java services, the java source for
		// the corresponding Java interface is returned.
		if (node.isInterface()) {
			return (getFile(psd, getPath(node.toString()) + ".java"));
		} else {
			return (getFile(psd, getPath(node.getInterfaceNSName().toString()) + ".java"));
		}
	}

	public File getNSNodeJavaSource(String pkg, String className, NSName node, boolean createDir) {
		File psd = getPackageSourceDir(pkg);
		NSName parent = node.getParent();
		if (parent != null) {
			File dir = new File(psd, getPath(parent.toString()));
			if (!dir.exists() && createDir)
				dir.mkdirs();
		}
		// The file name comes from className, not from the node. The node only decides which
		// parent directory gets created.
		return (getFile(psd, getPath(className) + ".java"));
	}

	public File getNSNodeJavaClass(String pkg, NSName node) {
		return getNSNodeJavaClass(pkg, node, true);
	}

	public File getNSNodeJavaClass(String pkg, NSName node, boolean createDir) {
		File pcd = getPackageClassDir(pkg);
		NSName parent = node.getParent();
		if (parent != null) {
			File dir = new File(pcd, getPath(parent.toString()));
			if (!dir.exists() && createDir)
				dir.mkdirs();
		}
		// For Java service:
		// If java interface is specified, then the corresponding java class file is returned.
		// if simple java service is specified, the corresponding java interface class is returned.
		if (node.isInterface()) {
			return (getFile(pcd, getPath(node.toString()) + ".class"));
		} else {
			return (getFile(pcd, getPath(node.getInterfaceNSName().toString()) + ".class"));
		}
	}

	public File getNSNodeJavaClass(String pkg, String className, NSName node, boolean createDir) {
		File pcd = getPackageClassDir(pkg);
		NSName parent = node.getParent();
		if (parent != null) {
			File dir = new File(pcd, getPath(parent.toString()));
			if (!dir.exists() && createDir)
				dir.mkdirs();
		}
		return (getFile(pcd, getPath(className) + ".class"));
	}

	public File getNSNodeSourceDir(String pkg, NSName node) {
		return getNSNodeSourceDir(pkg, node, true);
	}

	public File getNSNodeSourceDir(String pkg, NSName node, boolean isJavaService) {
		File nodeDir = getPackageSourceDir(pkg);

		if (isJavaService) {
			// With isJavaService true, the node's own segment is dropped and only its parent
			// namespace maps to a directory. A null parent leaves the package's source root as the
			// result. Directories are created regardless of the create flag.
			node = node.getParent(); // first get rid of the java service suffix
		}

		// now get rid of the node name, leaving only the package
		if (node != null) {
			nodeDir = new File(nodeDir, getPath(node.toString()));
			if (!nodeDir.exists()) {
				nodeDir.mkdirs();
			}
		}

		return nodeDir;
	}

	public File getNSNodeClassDir(String pkg, NSName node) {
		return getNSNodeClassDir(pkg, node, true);
	}

	public File getNSNodeClassDir(String pkg, NSName node, boolean isJavaService) {
		File nodeDir = getPackageClassDir(pkg);

		if (isJavaService) {
			// Same rule as getNSNodeSourceDir, applied under the classes directory: the parent
			// namespace maps to a directory, and it is created regardless of create.
			node = node.getParent(); // first get rid of the java service suffix
		}

		// now get rid of the node name, leaving only the package
		if (node != null) {
			nodeDir = new File(nodeDir, getPath(node.toString()));
			if (!nodeDir.exists()) {
				nodeDir.mkdirs();
			}
		}

		return nodeDir;
	}

	public File getSFTPDir() {
		return getDir(getConfigDir(), "sftp");
	}

	public File getJWTDir() {
		return getDir(getConfigDir(), "jwt");
	}

	public File getSecurityDir() {
		return getDir(getConfigDir(), "security");
	}

	public File getMicroservicesConfigDir() {
		return getDir(getConfigDir(), "microservices");
	}

	public File getOpenIdDir() {
		return getDir(getSecurityDir(), "openid");
	}

	public File getPackageManifest(String pkg) {
		return getFile(getPackageDir(pkg), "manifest.v3");
	}

	private String getPath(String name) {
		// Dots in a namespace name become separators, e.g. "a.b.c" becomes "a/b/c".
		return name.replace('.', File.separatorChar);
	}

	/**
	 * Get the directory used to store the Cross-Site-Request-Forgery prevention token.
	 *
	 * @return the csrf config, creating the directories if they don't exists
	 */
	public File getCSRFDir() {
		return getDir(this.getSecurityDir(), "csrf");
	}

	/**
	 * Get the DSP directory.
	 * 
	 * @return the DSP directory, creating the directories if they don't exists
	 */
	public File getDspDir() {
		return getDir(getConfigDir(), "dsp");
	}

	/**
	 * Get the Enterprise Gateway directory.
	 * 
	 * @return the EnterpriseGateway config directory, creating the directories if they don't exists
	 */
	public File getEnterpriseGatewayDir() {
		return getDir(this.getSecurityDir(), "enterprisegateway");
	}

	/**
	 * Points to config/quiesce.cnf
	 * 
	 * @return The quiesce configuration file.
	 */
	public File getQuiesceConf() {
		return getFile(this.getConfigDir(), "quiesce.cnf");
	}

	/**
	 * @return the IntegrationServer directory.
	 */
	public File getIntegrationServerDir() {
		return getDir(this.getInstallRootDir(), "IntegrationServer");
	}

	/**
	 * @return the Broker directory.
	 */
	public File getBrokerDir() {
		return getDir(this.getInstallRootDir(), "Broker");
	}

	/**
	 * @return the UniversalMessaging directory under the install root
	 */

	public File getUMDir() {
		// Uses getFile, so the UniversalMessaging directory is never created here. If the install
		// root is null, the result is relative to the working directory.
		File f = this.getFile(this.getInstallRootDir(), "UniversalMessaging");

		return f;
	}

	public File getUpdatesDir() {
		return getDir(this.getIntegrationServerDir(), "updates");
	}

	/**
	 * @return the profiles/IS directory, or profiles/IS_&lt;instance name&gt; in the multiple instances layout.
	 * @see isMultiInstanceLayout()
	 */
	public File getProfilesDir() {
		File installRootDir = getInstallRootDir();
		if (this.isMultiInstanceLayout()) {
			File profilesDir = getDir(installRootDir, "profiles");
			// In the multi-instance layout the folder is "IS_" plus the instance directory name,
			// e.g. rootDir ".../instances/default" gives profiles/IS_default.
			return getDir(profilesDir, "IS_" + this.rootDir.getName());
		} else {
			File profilesDir = getDir(installRootDir, "profiles");
			return getDir(profilesDir, "IS");
		}
	}

	/**
	 * @return the <code>configuration</code> directory of the profiles directory.
	 */
	public File getProfilesConfigDir() {
		return getDir(getProfilesDir(), "configuration");
	}

	/**
	 * @return the <code>logs</code> directory of the profiles directory.
	 */
	public File getProfilesLogsDir() {
		return getDir(getProfilesDir(), "logs");
	}

	/**
	 * @return the <code>common</code> directory under the install root.
	 */
	public File getCommonDir() {
		return getDir(getInstallRootDir(), "common");
	}

	/**
	 * @return the <code>common/db</code> directory under the install root.
	 */
	public File getCommonDbDir() {
		return getDir(getCommonDir(), "db");
	}

	/**
	 * @return the <code>common/conf</code> directory under the install root.
	 */
	public File getCommonConfDir() {
		return getDir(getCommonDir(), "conf");
	}

	public File getMonitorDir() {
		return getFile(this.getConfigDir(), "monitor");
	}

	/**
	 * Set the install root directory for either the multiple instances layout or the legacy layout.
	 */
	private void setInstallRootDir() {
		File baseDir = null;
		// read three levels above the instance root dir
		if (this.isMultiInstanceLayout()) {
			// Walks up three parents from rootDir, e.g.
			// <install>/IntegrationServer/instances/default to <install>. The absolute path needs at
			// least three parent levels, or this throws NullPointerException.
			baseDir = rootDir.getAbsoluteFile().getParentFile().getParentFile().getParentFile();
		} else {
			// read parent directory of IntegrationServer
			// for backward compatibility
			if (rootDir != null) {
				File f = rootDir;
				// Legacy layout: walk up until a component is named "IntegrationServer" and take
				// its parent. If no such component exists, installRootDir stays null, and
				// getInstallRootDir() searches again on every call.
				do {
					String name = f.getName();
					if ("IntegrationServer".equals(name)) {
						baseDir = f.getParentFile();
						break;
					}
					f = f.getParentFile();
				} while (f != null);
			}
		}
		installRootDir = baseDir;
	}

	public File getInstallRootDir() {
		if (installRootDir == null) {
			setInstallRootDir();
		}
		return installRootDir;
	}

	/**
	 * Set server instance name: the root dir name in the multiple instances layout, otherwise "Default".
	 */
	private void setInstanceName() {
		String name = "Default";
		if (this.isMultiInstanceLayout()) {
			if (rootDir != null) {
				// The absolute form is used so that a relative rootDir still yields its real last
				// component. Outside the multi-instance layout the name is always "Default".
				String n = rootDir.getAbsoluteFile().getName();
				if (n != null) {
					name = n;
				}
			}
		}
		instanceName = name;
	}

	/**
	 * Get server instance name.
	 * 
	 * @return the instance name
	 */
	public String getInstanceName() {
		if (instanceName == null) {
			this.setInstanceName();
		}
		return instanceName;
	}

	/**
	 * Set whether Integration Server has the multiple instances layout or the legacy layout; it is the
	 * multiple instances layout if any component of the rootDir path is named "instances".
	 */
	private void setMutliInstanceLayout() {
		this.isMultiInstanceLayout = false;
		if (rootDir != null) {
			Path path = this.rootDir.toPath();
			// Path iteration yields the name elements only, so "/opt/x/instances/default" matches
			// on the "instances" element. Only an exact, case-sensitive match counts.
			for (Path s : path) {
				if (s != null) {
					if (s.toFile().getName().equals("instances")) {
						this.isMultiInstanceLayout = true;
						return;
					}
				}
			}
		}
	}

	/**
	 * Check if Integration Server has the multiple instances layout or the legacy layout.
	 * 
	 * @return true for the multiple instances layout, else false
	 */
	public boolean isMultiInstanceLayout() {
		return this.isMultiInstanceLayout;
	}

	/**
	 * @param f
	 * @return file canonical or absolute path or empty path if file is null;
	 */
	public String getFilePath(File f) {
		if (f != null) {
			try {
				// Falls back to the absolute path when canonicalisation fails with an I/O error. A
				// null file gives "".
				return f.getCanonicalPath();
			} catch (IOException e) {
				return f.getAbsolutePath();
			}
		} else {
			return "";
		}
	}
}
