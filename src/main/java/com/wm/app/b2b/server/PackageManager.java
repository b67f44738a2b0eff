package com.wm.app.b2b.server;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.msc.Features;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.auth.OauthScope;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.RuntimeConfiguration;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerUtil;
import com.wm.app.b2b.server.grpc.GRPCAdmin;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.app.b2b.server.ns.DependencyResolver;
import com.wm.app.b2b.server.ns.DependencyResolverPlugin;
import com.wm.app.b2b.server.ns.HasPersistedFiles;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.NSPlugin;
import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.packageLoader.AbstractPackageLoader;
import com.wm.app.b2b.server.packageLoader.GraphNode;
import com.wm.app.b2b.server.packageLoader.PackageLoaderFactory;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.PackageQuiesceHandler;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.ConcurrentRequestLimitConfig;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSStreamingTrigger;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.EncUtil;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.VersionComparator;
import com.wm.util.WhiteListClassChecker;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.CodecObjectInputStream;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.internet.MimeUtility;

import org.apache.commons.collections.MapUtils;

/**
 *  PackageManager runs in the naming space to manage packages.
 *  It has methods to load/unload packages from their disks files
 *  and to add/delete package held resources (services, schemas, etc.)
 *  from memory.
 */

public class PackageManager {
	private static final boolean debug = false;
    /**
     * Event type passed to AuditLogManager.securityLog for the package audit records written here;
     * the outcome argument is SUCCESS or FAILURE and the second argument is a message code.
     */
    public static final String secEventType = "PACKAGES";
    public static final String SUCCESS = "SUCCESS";
	public static final String FAILURE = "FAILURE";
    public static final int PCKGES0023 = 23;
    public static final int PCKGES0024 = 24;
	public static final int PCKGES0025 = 25;
   
	/**
	 * Name of the XML file in a package's config directory that holds per-template encodings; its
	 * templates key maps each template file name to a record holding an encoding entry.
	 */
	static final String TEMPLATES_CNF = "templates.cnf";
	/**
	 * Primary manifest in each package directory; getManifest reads it first and
	 * savePackageConfiguration writes it.
	 */
	public static final String MANIFEST_V3_INIT = "manifest.v3";
	/**
	 * Previous manifest kept by savePackageConfiguration, which renames the old manifest.v3 to
	 * this name before writing; getManifest falls back to it when manifest.v3 is absent.
	 */
	public static final String MANIFEST_V3_BACK = "manifest.bak";
	public static final String PACKAGES_KEY = "packages";
	public static final String MANIFEST_REL = "manifest.rel";
	public static final String README_MD = "README.md";
    /**
     * Properties file in the package directory mapping each node's full name to its node.ndf path
     * relative to the ns directory; read when gUseServiceManifest is set and written when
     * gGenerateServiceManifest is set.
     */
    public static final String MANIFEST_SVC = "manifest.svc";
    private static final String SERVICE_MANIFEST = "Service Manifest";
    /**
     * Package names allowed in offline mode, filled by getPackagesToDeploy; while it is null,
     * getAllManifests skips every package when offline.
     */
    private static HashSet<String> pkgsToDeploy;
    public static final String DEFAULT_PKGNAME = "Default";
	
	/**
	 * Not final: getAllManifests rewrites it to the casing the package directory has on disk, so
	 * later case-sensitive lookups by this name find the package.
	 */
	public static String ROOT_PKGNAME = "WmRoot";

	public static String ADMIN_PKGNAME = "WmAdmin";

	public static String PUBLIC_PKGNAME = "WmPublic";

    public static final String WATT_DEPLOYER_PACKAGES = "watt.server.deployer.packages";
    /**
     * Packages root, set by init to home/packages, or to the home directory itself when offline
     * with IS.useRootDir; it is null until init runs, so most methods here need init first.
     */
    static File gPackDir;
	/**
	 * Set once init has done its full setup; later init calls then only register a quiesce handler
	 * and return.
	 */
	static boolean gRunning;
	/**
	 * Cache of package name to Manifest used for load order and dependency graphs. getAllManifests
	 * replaces it as a whole, getManifest with update set replaces single entries, and
	 * flushPackage drops an entry when it removes a package.
	 */
	static Hashtable<String, Manifest> gManifests;
	static Resources gResources;
	/**
	 * Mirrors watt.server.ns.backupNodes; registerBaseService re-reads the property on every call,
	 * so a changed value is seen without restarting.
	 */
	static boolean gBackup;
	static FileUtil gFileUtil;
	
	// Vector containing packages locked from loading
	static Vector<String> gPackagesLocked;
	/**
	 * Copy-on-write, so the listener run methods can iterate while other threads add or remove
	 * listeners without a ConcurrentModificationException.
	 */
	static List<PackageListener> gPackageListenerList = new CopyOnWriteArrayList<>();
	/**
	 * Copied from Server.isSafeBoot in init; passed to packageLoader.loadPackages, and when true
	 * runStartupServices() runs only the root and admin packages' startup services.
	 */
	static boolean isSafeBoot = false;
	/**
	 * Both flags come from system properties in init and default to false; loadServices shows how
	 * they choose and write the service manifest.
	 */
	static boolean gGenerateServiceManifest;
	static boolean gUseServiceManifest;
	static boolean gOffline;
	public static String KEY_PACKAGE_PARALLEL_LOAD = "watt.server.package.parallel.load";
    /**
     * Created by PackageLoaderFactory in init; computes load order and dependency graphs from
     * gManifests and drives the full load in loadPackages.
     */
    public static AbstractPackageLoader packageLoader = null;
	/**
	 * Replaced with a new instance on every init call, even when the rest of init is skipped.
	 */
	public static PackageQuiesceHandler quiesceHandler;
	/**
	 * Per-thread set of package names already loaded in the current batch, created by
	 * initLoadedPkgSet. loadNodes adds to it and loadPackage returns early for names in it; on a
	 * thread that never called initLoadedPkgSet it is null and nothing is skipped.
	 */
	private static ThreadLocal alreadyLoadedPkgsThread = new ThreadLocal<>();
	/**
	 * Per-thread set of package names a batch still means to load, supplied by initLoadedPkgSet. A
	 * refresh does not reload flagged packages listed here, and loadNodes removes each package
	 * from it while processing its nodes.
	 */
	private static ThreadLocal pkgsToBeLoadedThread = new ThreadLocal<>();
	/**
	 * Per-service overrides keyed by full service name. registerBaseService applies an entry only
	 * to non-system services, through updateDynamicServiceProperties, which reads the keys
	 * concurrentRequestLimitEnabled and maxConcurrentRequests.
	 */
	private static Map<String, Properties> dynamicServicesProperties;
	public static Map<String, Properties> getDynamicServicesProperties() {
		return dynamicServicesProperties;
	}

	public static void setDynamicServicesProperties(Map<String, Properties> dynamicServicesProperties) {
		PackageManager.dynamicServicesProperties = dynamicServicesProperties;
	}
	/**
	 * PackageManager.init
	 * 
	 * @param offline
	 *            in offline mode.
	 */
	
	public static void init(boolean offline) {
		// gOffline is set first because isOffline() is consulted throughout init, getAllManifests
		// and plugin registration; the offline deploy list is read before init so getAllManifests
		// can filter by it.
		gOffline = offline;
		if (offline) {
			getPackagesToDeploy();
		}
		init();
	}
	
	/**
	 * Creates the Default package in packDir if it is missing; the start calls it before
	 * application.properties writes into the package.
	 */
	public static void createDefaultPackage(File packDir) {
		// create the Default package if it is missing
		File defaultDir = new File(packDir, "Default");
		// Nothing happens offline or when a Default directory already exists. Otherwise a skeleton
		// package is created with pub, code/classes, code/source, templates, ns and web
		// directories and an enabled 1.0 manifest.
		if (!isOffline() && (defaultDir == null || !defaultDir.isDirectory())) {
			// A plain file named Default is renamed to Default-ShouldNotBeHere so the directory
			// can take its place; when nothing exists under that name the rename just returns
			// false and mkdir proceeds.
			if (!defaultDir.isDirectory())
				defaultDir.renameTo(new File(packDir,
						"Default-ShouldNotBeHere"));
			defaultDir.mkdir();
			String[] subdirs = { "pub", "code", "templates", "ns", "web" };
			for (int i = 0; i < subdirs.length; i++) {
				File subdir = new File(defaultDir, subdirs[i]);
				subdir.mkdir();
				if (subdirs[i].equals("code")) {
					File cls = new File(subdir, "classes");
					cls.mkdir();
					File src = new File(subdir, "source");
					src.mkdir();
				}
			}
			// A write failure is only logged; the directory is then left without manifest.v3, and
			// getManifest later returns an empty Manifest for it.
			Manifest man = new Manifest(new Values());
			man.setVersion("1.0");
			man.setEnabled(true);
			File manfile = new File(defaultDir, "manifest.v3");
			Coder coder = new XMLCoder(true);
			try {
				coder.writeToFile(manfile, man.getValues());
			} catch (Exception e) {
				JournalLogger.logError(11, 28, e.getMessage()
						+ " (creating Default package)");
			}
		}
	}

	/**
	 * Starts a fresh loaded set for the calling thread and keeps the caller's pkgSet as the
	 * to-be-loaded set, from which loadNodes removes names in place. Both stay on the thread until
	 * the next call.
	 */
	public static void initLoadedPkgSet(Set pkgSet) {
		Set<String> loadSet = new HashSet<String>();
		alreadyLoadedPkgsThread.set(loadSet);
		pkgsToBeLoadedThread.set(pkgSet);
	}
	
	public static boolean isOffline() {
		return gOffline;
	}
	
	/**
	 * PackageManager.init
	 */
	public static void init() {
		// The quiesce handler is created and registered before the gRunning guard, so every call,
		// including a repeated one, registers another handler.
		quiesceHandler = new PackageQuiesceHandler();
		QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();
		quiesceManager.registerHandler(quiesceHandler);
		if (gRunning) {
			return;
		}
		isSafeBoot = Server.isSafeBoot();
		gPackagesLocked = new Vector<String>();
		gFileUtil = new FileUtil();
		// createNode looks factories up by the node definition's svc_type, record, field, schema
		// or node_type value, so these must be registered before any manifest is processed; plugin
		// factories added later go into the same registry.
		NodeMaster.registerFactory("java", new JavaServiceFactory());
		NodeMaster.registerFactory("flow", new FlowServiceFactory());
		NodeMaster.registerFactory("spec", new SpecServiceFactory());
		NodeMaster.registerFactory(NSField.TYPE.getValue(), new NSFieldFactory());
		NodeMaster.registerFactory(NSRecord.TYPE.getValue(), new NSRecordFactory());
		NodeMaster.registerFactory(NSSchema.TYPE.getValue(), new NSSchemaFactory());
		NodeMaster.registerFactory(NSTrigger.TYPE.getValue(), new TriggerFactory());
		NodeMaster.registerFactory(NSStreamingTrigger.TYPE.getValue(), new TriggerFactory());
		NodeMaster.registerFactory(NSWSDescriptor.TYPE.getValue(), new NSWSDescriptorFactory());
		NodeMaster.registerFactory(NSGRPCDescriptor.TYPE.getValue(), new NSGRPCDescriptorFactory());
		NodeMaster.registerFactory(NSRESTDescriptor.TYPE.getValue(), new NSRESTDescriptorFactory());
		NodeMaster.registerFactory(NSRESTResource.TYPE.getValue(), new NSRESTResourceFactory());
		NodeMaster.registerFactory(NSWebSocketEndpoint.TYPE.getValue(), new NSWebSocketEndpointFactory());
		// Offline, plugin node factories and dependency resolvers are registered up front from the
		// directory named by watt.server.packages.nsplugins.dir, one subdirectory per package.
		if (isOffline())
			registerPluginConfig();
		if (isOffline() && Boolean.getBoolean("IS.useRootDir")) {
			gPackDir = Server.getHomeDir();
		} else {
			gPackDir = new File(Server.getHomeDir(), "packages");
		}
		// The Default package is created before manifests are gathered, so it takes part in the
		// load.
		createDefaultPackage(gPackDir);
		FlowManager.init();
		JournalLogger.logInfo(2, 25);
		if (!isOffline()) {
			PackageReplicator.init();
			PackageReleaseManager.init();
		}
		// gRunning is set here, before the remaining setup, so another init call returns early
		// even while this one is still loading packages.
		gRunning = true;
		gBackup = System.getProperty("watt.server.ns.backupNodes", "false")
				.equals("true");
		gGenerateServiceManifest = System.getProperty(
				"watt.server.ns.generateServiceManifest", "false").equals(
				"true");
		gUseServiceManifest = System.getProperty(
				"watt.server.ns.useServiceManifest", "false").equals("true");
		gResources = new Resources(Server.getResources());
		
		// The loader must exist before loadPackages runs, since loadPackages delegates the whole
		// load to it.
		packageLoader = PackageLoaderFactory.createPackageLoader();
		gManifests = getAllManifests();
		
		// In quiesce mode the normal load is skipped and the quiesce handler brings assets up with
		// START_UP status; separately, doLoadPkg keeps WmRoot and WmPublic from loading again once
		// the status is ACTIVE.
		if (quiesceManager.isQuiesceMode()) {
			quiesceManager.setISStatus(IS_STATUS.START_UP);
			quiesceHandler.quiesceAssets(IS_STATUS.START_UP);
		} else {
			loadPackages();
		}

        // let the coders resolve classes through the server class loader
        ClassLoader serverClassLoader = ServerClassLoader.getCurrent();	
        // Done after packages are loaded; from here on these coders and codecs resolve classes
        // through the server class loader.
        IDataBinCoder.setClassLoader(serverClassLoader);
        IDataXMLCoder.setClassLoader(serverClassLoader);
        CodecObjectInputStream.setClassLoader(serverClassLoader);
        BinaryCodec.setClassLoader(serverClassLoader);
	}
	
	/**
	 * Manifests are gathered lazily when init has not filled the cache; the order itself is
	 * recomputed by packageLoader from gManifests on every call.
	 */
	public static String[] getLoadOrder() {
		if (gManifests == null) {
			gManifests = getAllManifests();
		}
        return packageLoader.getLoadOrder(gManifests);
	}
	
	/**
	 * Returns the packages directory.
	 * 
	 * @return java.io.File
	 */
	
	public static File getPackageDir() {
		return gPackDir;
	}   
	/**
	 * Method which takes package name and returns the package object.
	 * 
	 * @return Package
	 * @param name java.lang.String
	 */
	
	public static Package getPackage(String name) {
		// Exact-name lookup in the current Namespace; callers here treat a null result as an
		// unknown package.
		return (Package)Namespace.current().getPackage(name);		
	}
	
    /**
     * Linear scan over all registered packages returning the first whose name matches ignoring
     * case, or null when none does; name must not be null.
     */
    public static Package getPackageIgnoreCase(String name) {
        Package[] pkgs = getAllPackages ();
        for (int i = 0; i < pkgs.length; i++) {
            String current = pkgs[i].getName ();
            if (name.equalsIgnoreCase (current)) {
                return pkgs[i];
            }
        }
        return null;
    }
    
    
	
	/**
	 * Method to Return all the packages present in this ns.
	 * 
	 * @return Package[]
	 */
	public static Package[] getAllPackages() {
		return (Package[])Namespace.current().getAllPackages();
	}
	
	/**
	 * Top-level method to load all packages. If the packages directory is not
	 * initialized this should not be called as the Default package
	 * has yet to be loaded.
	 */
	public static void loadPackages() {
		// A missing or non-directory packages root only logs a warning, and no package is loaded.
		JournalLogger.logInfo(1, 28);
		if (!gPackDir.exists() || !gPackDir.isDirectory()) {
			JournalLogger.logWarning(2, 28);
			return;
		}
		// Manifests are read again so packages added to disk since init take part in this load.
		gManifests = getAllManifests();
		packageLoader.loadPackages(gManifests, isSafeBoot, gOffline);		
	}
	
	/**
	 * Top-level method to load a package. The package itself must already exist.
	 * 
	 * @param name  name of package
	 * @return boolean with true for successful load, false otherwise
	 */
	public static boolean loadPackage(String name) {
		// The shorter overloads fill in defaults: no refresh, reload related packages, take the
		// lock, not a batch load, and run startup services after a refresh.
		return loadPackage(name, false);
	}	
	
	/**
	 * Top-level method to load a package.
	 * 
	 * @param name     name of package to be loaded
	 * @param refresh  refresh package: remove from memory and reload
	 * @return boolean with true for successful load, false otherwise
	 */
	public static boolean loadPackage(String name, boolean refresh) {
		return loadPackage(name, refresh, true);
	}
	
	/**
	 * Top-level method to load a package.
	 * 
	 * @param name     name of package to be loaded
	 * @param refresh  refresh package: remove from memory and reload 
	 * @param loadPredecessors load the dependent packages
	 * @return boolean with true for successful load, false otherwise
	 */
	public static boolean loadPackage(String name, boolean refresh, boolean loadPredecessors) {
		return loadPackage(name, refresh, loadPredecessors, true);
	}
	
	
	/**
	 * Offline the stack trace is printed to standard error instead of going through
	 * Server.logError.
	 */
	private static void logError(Throwable t) {
        if(!gOffline)
            Server.logError(t);
        else
            t.printStackTrace();
    }		
	
	/**
	 * Each subdirectory name is used as a package name whose nsplugins.cnf getPluginConfig then
	 * reads; nothing happens when the property is unset or the directory cannot be listed.
	 */
	private static void registerPluginConfig() {
		// Just load all the plugins specified by this property
		// watt.server.packages.nsplugins.dir=Path to the nsplugins folder.
		// Each sub-folder name is used to find the corresponding
		// nsplugins.cnf.
	
		String pluginsDir = System.getProperty("watt.server.packages.nsplugins.dir");
		if (pluginsDir != null) {
			File dir = new File(pluginsDir);
			File[] children = dir.listFiles();
			if (children != null) {
			for (File child : children) {
			    if (child.isDirectory()) {
			    	String pkgName = child.getName(); 
				registerPluginConfig(pkgName);	
			    }
			    } } }	
		
	}	
	
	/**
	 * Each entry of the package's nsplugins list is either a dependency resolver plugin or a node
	 * plugin, and its class is instantiated through the package's own class loader by
	 * createInstance. A second registration for the same type replaces the first and logs a
	 * warning, but only when online.
	 */
	private static void registerPluginConfig(String name) {
		Vector v = getPluginConfig(name);
		if (v != null) {
			for( int i = 0; i < v.size(); i++ ) {
				Object obj = v.elementAt(i);				
				if (obj instanceof DependencyResolverPlugin) {
					DependencyResolverPlugin np = (DependencyResolverPlugin) obj;
					DependencyResolver nf = (DependencyResolver) createInstance(name, np.getResolverClass());
					if (nf != null) {
						if (DependencyResolverMaster.isResolverRegistered(nf
								.getNSType(), nf.getNSSubType())
								&& !isOffline()) {
							JournalLogger.logWarning(27, 28, name, name);
						}
						DependencyResolverMaster.registerResovler(nf.getNSType(), nf
								.getNSSubType(), nf);
					}
				}
				else if (obj instanceof NSPlugin) {
					NSPlugin np = (NSPlugin) obj;
					NSPluginNodeFactory nf = (NSPluginNodeFactory) createInstance(
						name, np.getFactoryClass());
					if (nf != null) {
						if (NodeMaster.isFactoryRegistered(nf.getNSType())
								&& !isOffline()) {
							JournalLogger.logWarning(27, 28, name, name);
						}
						NodeMaster.registerFactory(nf.getNSType(), nf, name);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Reloads just the named nodes of a package that is already registered, unregistering each old
	 * node before its replacement is registered. Returns false for an unknown package, a license
	 * refusal, a held lock, a failed name check or a class loader reset error. Returns true once
	 * the nodes are loaded, or when no usable names were given.
	 */
	public static boolean loadPackagePartial(String name, NSName[] nsNames) {
		boolean triggerSubscription = false;		
		Package pkg = getPackage(name);
		if (pkg == null) {
			return false;
		}
		ArrayList<String> missingNames = new ArrayList<>();
		ArrayList<NSNode> duplicateNodes = new ArrayList<>();
		boolean lockPackage = false;
		try {
			if (!PackageLicenseManager.loadPackage(name)) {
				return false;
			}
			// Lock the package
			if (!lockPackages(name, null)) {
				return false;
			}
			lockPackage = true;
			// An empty request still takes and releases the lock and returns true without loading
			// anything.
			if (nsNames == null || nsNames.length < 1) {
				return true;
			}
			ArrayList<NSName> nsNameList = new ArrayList<>(nsNames.length);
			// Null and blank names are dropped: a request of {n1, null, a name of only spaces}
			// becomes {n1}, and a request with nothing left returns true.
			for (int i = 0; i < nsNames.length; i++) {
				if (null != nsNames[i]) {
					if (!"".equals(nsNames[i].toString().trim())) {
						nsNameList.add(nsNames[i]);
					}
				}
			}
			if (nsNames.length != nsNameList.size()) {
				nsNames = nsNameList.toArray(new NSName[0]);
				if (nsNames.length < 1) {
					return true;
				}
			}
			// Every remaining name must exist in the package and must not be held by another
			// package, otherwise nothing is loaded.
			if (!validatePartialNames(pkg, nsNames, missingNames, duplicateNodes)) {
				return false;
			}
			try {
				// The package's class loader is reset before the nodes are re-created; an
				// IOException here ends the partial load with false.
				ServerClassLoader.reset(name, true);
			} catch (IOException ex) {
				logError(ex);
				return false;
			}
			// Records that the subscription removal signal was set, so the finally block resets it
			// only in that case.
			triggerSubscription = true;
			TriggerUtil.setRemoveSubscriptionSignal();
			loadServices(pkg, nsNames, true);			
		} finally {
			// The lock and the signal are released on every exit, including the early returns
			// inside the try.
			if (lockPackage) {
				unlockPackages(name, null);
			}
			if (triggerSubscription) {
				TriggerUtil.resetRemoveSubscriptionSignal();
			}
		}		
		return true;
	}
	
	/**
	 * Reports whether every requested name can be loaded from pkg. Candidates come from the
	 * service manifest when gUseServiceManifest is set, otherwise from node.ndf files, restricted
	 * to the requested names. A name with no candidate goes to missingNames, and a name registered
	 * to another package goes to duplicateNodes. Null lists are replaced by local ones, so the
	 * caller then gets no details back. Asking for n1 and n2 when only n1 has a node.ndf yields
	 * missingNames [n2] and false.
	 */
	public static boolean validatePartialNames(Package pkg, NSName[] nsNames,
			ArrayList<String> missingNames, ArrayList<NSNode> duplicateNodes) {
		if (nsNames == null || nsNames.length < 1) {
			return true;
		}
		Vector<NSNode> nodes = null;
		if (null == missingNames) {
			missingNames = new ArrayList<>();
		}
		if (null == duplicateNodes) {
			duplicateNodes = new ArrayList<>();
		}
		if (gUseServiceManifest) {
			nodes = getServiceManifestNodes(pkg, nsNames);
		}
		if (nodes == null) {
			nodes = getFileSystemNodes(pkg, nsNames);
		}
		if (nodes == null) {
			for (int i = 0; i < nsNames.length; i++) {
				missingNames.add(nsNames[i].toString());
			}
		} else {
			for (int i = 0; i < nsNames.length; i++) {
				boolean found = false;
				for (int j = 0; j < nodes.size(); j++) {
					// A node currently registered by this same package is accepted, since the
					// partial load replaces it.
					if (nsNames[i].equals(nodes.elementAt(j).getNSName())) {
						NSNode currentNode = Namespace.current().getNode(nsNames[i]);
						if (null != currentNode && pkg != currentNode.getPackage()) {
							duplicateNodes.add(currentNode);
							found = true;
						} else {
							found = true;
						}
						break;
					}
				}
				if (!found) {
					missingNames.add(nsNames[i].toString());
				}
			}
		}
		// One log entry lists all missing names, and each duplicate gets its own entry naming the
		// package that holds it.
		if (!missingNames.isEmpty() || !duplicateNodes.isEmpty()) {
			if (!missingNames.isEmpty()) {
				ServiceException se = new ServiceException(ServerExceptionBundle.class,
						ServerExceptionBundle.PKG_PARTIAL_LOAD_MISSING, null, new Object[] { pkg.getName(),
								missingNames.toString() });
				logError(se);
			}
			if (!duplicateNodes.isEmpty()) {
				for (int i = 0; i < duplicateNodes.size(); i++) {
					ServiceException se = new ServiceException(ServerExceptionBundle.class,
							ServerExceptionBundle.PKG_PARTIAL_LOAD_ALREADY_LOADED, null, new Object[] { pkg.getName(),
									duplicateNodes.get(i).getNSName().toString(),
									duplicateNodes.get(i).getPackage().getName().toString() });
					logError(se);
				}
			}
			return false;
		}		
		return true;
	}

	/**
	 * Not a batch load, and startup services run after a refresh.
	 */
	public static boolean loadPackage(String name, boolean refresh, boolean loadPredecessors,
			boolean lockPackage) {
		return loadPackage(name, refresh, loadPredecessors, lockPackage, false, true);
	}
					
	/**
	 * Top-level method to load a package.
	 * 
	 * @param name     name of package to be loaded
	 * @param refresh  refresh package: remove from memory and reload
	 * @param loadPredecessors  load predecessors
	 * @param lockPackage  lock the package
	 * @param batch  batch mode of load - as part of startup or refresh
	 * @param registerShutStartupSvcs  run the startup services after a refresh
	 * @return boolean with true for successful load, false otherwise
	 */
	public static boolean loadPackage(String name, boolean refresh, boolean loadPredecessors,
			boolean lockPackage, boolean batch, boolean registerShutStartupSvcs) {
		Package pkg = null;
		PackageState pkgstate = null;
		Vector<String> allPreds = new Vector<String>();
		// doLoadPkg is false only for WmRoot and WmPublic while quiesce mode is active; those
		// count as loaded already, so true is returned without work.
		if (!doLoadPkg(name)) {
			return true;
		}
		if (!PackageLicenseManager.loadPackage(name)) {
			return false;
		}
		// A batch on this thread that has already loaded this package gets true straight away; the
		// set exists only after initLoadedPkgSet.
		Set<String> loadedPkgSet = (HashSet<String>) alreadyLoadedPkgsThread.get();
		if (loadedPkgSet != null && loadedPkgSet.contains(name)) {
			return true;
		}			
		// On a refresh with related packages, allPreds becomes the transitive set from
		// getAllPredecessors, which starts with name itself, and that whole set is locked;
		// otherwise only name is locked. If any member is already held, the load returns false
		// before changing anything.
		if (lockPackage) {
			// Lock packages being loaded; this prohibits dependencies issues
			if (refresh && loadPredecessors) {
				getAllPredecessors(name, allPreds);
			}
			if (!lockPackages(name, allPreds)) {
				return false;
			}
		}
		OutboundPasswordAdministrator.removePkgPassMan(name);
		try {
			// Listeners hear preload before anything is unloaded or loaded; a listener exception
			// is logged and does not stop the load.
			runPackageListenersPreload(name);
			if (refresh) {
				// The signal stays set for the whole refresh and is reset in the finally block.
				TriggerUtil.setRemoveSubscriptionSignal();
			}
			if (refresh && loadPredecessors) {
				// Walks the load order backwards, so packages later in the order are shut down and
				// flushed before earlier ones. Each manifest is first re-read into gManifests. A
				// package in allPreds whose manifest sets reloadWithDependentPackage and that is
				// enabled has its shutdown services run and its nodes flushed, while the package
				// stays registered. allPreds includes name, so the package being loaded is flushed
				// here too when its own manifest has the flag.
				String[] order = getLoadOrder();
				for (int i = order.length - 1; i >= 0; i--) {
					// preseve the existing manifest
					getManifest(order[i], true);
					boolean reloadWithDependentPackage = gManifests.get(order[i]).isReloadWithDependentPackage();
					if (reloadWithDependentPackage && allPreds.contains(order[i])) {
						if(getPackage(order[i]) != null && getPackage(order[i]).getState().isEnabled()) {
							runShutdownServices(getPackage(order[i]));
							flushPackage(getPackage(order[i]),false);
							getManifest(order[i], true);							
						}
					}
				}
			}
			
			Package p = getPackage(name);
			int loaded = -1;
			// loaded stays -1 when the package or its state is absent, so the flush below needs an
			// existing package with a load-ok count above zero.
			if(p != null) {
				PackageState pkgState = p.getState();
				if(pkgState != null) {
					loaded = pkgState.getLoadOkCount();	
				}
			}
			// A plain refresh without related packages shuts down and flushes only a package that
			// has loaded nodes, then re-reads its manifest into gManifests.
			if (refresh && !loadPredecessors && p != null && loaded > 0) {
				runShutdownServices(p);
				flushPackage(p, false);
				// preseve the existing manifest
				getManifest(name, true);
			}
			
			try {
				// A new Package and PackageState are built on every call and added to the
				// Namespace, so a Package reference taken before this call is not the object built
				// here; enablePackage fetches the package again for this reason.
				pkg = new Package(name);
				pkgstate = new PackageState(pkg);
				PackageLicenseManager.setPackageState(name, pkgstate);
				pkg.setState(pkgstate);
				if (gResources.getPackageLibsDir(name).exists()) {
					pkg.setPackageType(2);
				}
				Namespace.current().addPackage(pkg);
				// Plugin factories from the package's own nsplugins.cnf are registered before its
				// manifest is processed, so its plugin node types can be created while its nodes
				// load.
				registerPluginConfig(name);
				Manifest manifest = gManifests.get(name);

				// A refresh always re-reads the manifest from disk; otherwise the cached copy in
				// gManifests is used and disk is read only when there is none.
				if (refresh) {
					// fetch the manifest
					manifest = getManifest(name, true);
				} else if(null == manifest) {
					manifest = getManifest(name, true);
				}

				// getManifest returns null only when a manifest file exists but cannot be decoded.
				// The package then gets a new enabled 1.0 manifest and is marked changed, so the
				// save below writes it and moves an unreadable manifest.v3 to manifest.bak. No
				// nodes are loaded on that path.
				if (manifest != null) {
					packageLoader.getLoadOrder(gManifests);
					processPackageManifest(pkg, manifest);
				} else {
					manifest = new Manifest(new Values());
					manifest.setVersion("1.0");
					pkg.setManifest(manifest);
					pkgstate.setEnabled(true);
					pkg.setChanged(true);
				}
                
				// A package may ship whitelistclasses.xml in its config directory; it is added to
				// WhiteListClassChecker on each load and removed again by disablePackage.
				File whiteListfile = new File(
						Server.getResources().getPackageConfigDir(
								pkg.getName()), "whitelistclasses.xml");
				if (whiteListfile.exists()) {
					WhiteListClassChecker.add(whiteListfile);
				}
				
				// Startup services run here only for a non-batch refresh of an enabled package
				// with registerShutStartupSvcs set; after a first load, enablePackage or
				// runStartupServices() runs them instead.
				if (!batch) {
					if (refresh && pkg.isEnabled() && registerShutStartupSvcs) {
						runStartupServices(pkg);
					}
				}
				// Only a package marked changed during loading is written back.
				if (pkg.isChanged()) {
					savePackageConfiguration(pkg);
				}
			} catch (Throwable tr) {
				logError(tr);
			}
            
			File pubDir = gResources.getPackagePubDir(name);			
			
			// The pub directory and every directory below it are registered with the dependency
			// manager whether or not the package is enabled.
			registerPubDir(pubDir);

			if (pkgstate.isEnabled()) {
                if(!refresh) {
				    JournalLogger.logDebugPlus (1, 32, 28, name);
                } else {
                    JournalLogger.logDebugPlus (1, 33, 28, name);
                }
			}
			
			// After the package itself is loaded, flagged packages from allPreds that were flushed
			// above are loaded again. This pass runs in forward load order and skips name itself
			// and anything this thread's batch still means to load. The nested call passes
			// lockPackage false because this call already holds their locks, and lockPackages
			// refuses names already held.
			if (refresh && loadPredecessors) {
				String[] order = getLoadOrder();
				Set<String> pkgToBeLoadedSet = (HashSet<String>) pkgsToBeLoadedThread.get();
				// Reload any predecessors marked as reloadable.
				for (int i = 0; i < order.length; i++) {
					boolean reloadWithDependentPackage = gManifests.get(order[i]).isReloadWithDependentPackage();
					if (allPreds.contains(order[i]) && reloadWithDependentPackage && !order[i].equals(name)) {
						if (checkPkgToBeLoaded(order[i], pkgToBeLoadedSet)) {
							loadPackage(order[i], true, false, false);
	                    }			    	
					}			    
				}
			} 
		} finally {
			// Unlocks with the same allPreds that was used for locking, so exactly those names are
			// released.
			if (lockPackage) {
				unlockPackages(name, allPreds);
			}
			if (refresh) {
				TriggerUtil.resetRemoveSubscriptionSignal();
			}
		}
		CSRFGuardManager.processPackage (name);
		// Statistics count user and system packages separately; a package without a manifest
		// counts as a system package.
		if (isUserPackage (pkg))  {
			Statistics.incrPackageCount ();	
        }
        else {
        	Statistics.incrSystemPackageCount ();
        }

		return true;
	}
	
	/**
	 * Builds a new ConcurrentRequestLimitConfig from the service's override properties and
	 * installs it only if at least one value is valid; the caller then forces a disk commit.
	 * concurrentRequestLimitEnabled must be true or false in any case, and maxConcurrentRequests
	 * must parse as a long above zero. For example, enabled yes and max abc each log an error and
	 * nothing is installed. Enabled TRUE with max 0 installs a config with only the flag set, and
	 * the zero is dropped without a log.
	 */
	private static boolean updateDynamicServiceProperties(BaseService baseService) {
		JournalLogger.logInfo(70, 28, baseService.getNSName().getFullName());
		boolean servicePropertiesUpdated = false;

		Properties servicePropertiesToOverride = dynamicServicesProperties.get(baseService.getNSName().getFullName());
		if (MapUtils.isNotEmpty(servicePropertiesToOverride)) {
			ConcurrentRequestLimitConfig concurrentRequestLimitConfig = new ConcurrentRequestLimitConfig();

			String limitEnabled = servicePropertiesToOverride.getProperty("concurrentRequestLimitEnabled");
			if(!Strings.isEmpty(limitEnabled)) {
			    if (limitEnabled.equalsIgnoreCase("true") || limitEnabled.equalsIgnoreCase("false")) {
				    concurrentRequestLimitConfig.setConcurrentRequestLimitEnabled(Boolean.parseBoolean(limitEnabled));
				    servicePropertiesUpdated = true;
				    JournalLogger.logDebug(71, 28, new Object[] { "concurrentRequestLimitEnabled", baseService.getNSName().getFullName() });
			    } else {
			        JournalLogger.logError(72, 28, new Object[] { limitEnabled, "concurrentRequestLimitEnabled", baseService.getNSName().getFullName() });
			        Server.logError(new IllegalArgumentException("invalid value " + limitEnabled +
			                " passed  for concurrentRequestLimitEnabled for the service " + baseService.getNSName().getFullName()));
			    }
			}

			String maxRequestsString = servicePropertiesToOverride.getProperty("maxConcurrentRequests");
			if(!Strings.isEmpty(maxRequestsString)) {
				try {
					Long maxRequests = Long.parseLong(maxRequestsString);
					if(maxRequests > 0) {
						concurrentRequestLimitConfig.setMaxConcurrentRequests(maxRequests);
						servicePropertiesUpdated = true;
						JournalLogger.logDebug(71, 28, new Object[] { "maxConcurrentRequests", baseService.getNSName().getFullName() });
					}
				} catch(NumberFormatException numberFormatException) {
					JournalLogger.logError(72, 28, new Object[] { maxRequestsString, "maxConcurrentRequests", baseService.getNSName().getFullName() });
					Server.logError(numberFormatException);
				}
			}

			if(servicePropertiesUpdated) {
				baseService.setConcurrentRequestLimitSettings(concurrentRequestLimitConfig);
			}
		}
		return servicePropertiesUpdated;
	}
	
	/**
	 * True when this thread has no to-be-loaded set or the set lacks the package, meaning a
	 * refresh may reload it now.
	 */
	static private boolean checkPkgToBeLoaded (String dependentPkgName, Set pkgToBeLoadedSet) {
		return (pkgToBeLoadedSet == null ||  (pkgToBeLoadedSet != null && !pkgToBeLoadedSet.contains(dependentPkgName)));		
	}
	
	/**
	 * Registers the directory itself, then recurses depth-first into each subdirectory; plain
	 * files are not registered individually.
	 */
	private static void registerPubDir(File pubDir) {
		if (pubDir != null) {
			((NSDependencyManager)NSDependencyManager.current())
					.register(pubDir);
			if (pubDir.isDirectory()) {
				// register the sub-directories recursively
				File[] subDirs = pubDir
						.listFiles(new FileFilter() {
							public boolean accept(File f) {
								return f.isDirectory();
							}
						});
				if (subDirs != null) {
					for (int i = 0; i < subDirs.length; i++) {
						registerPubDir(subDirs[i]);
					}
				}
			}
		}
	}

	/**
	 * Locks the package being loaded and any predecessors it might have. This
	 * prevents any other packages from being loaded at the same time. It should
	 * be unlocked after the loading is complete.
	 */
	private static boolean lockPackages(String name, Vector<String> allPreds) {
		// All-or-nothing: every name is checked before any is added, so a conflict leaves nothing
		// locked. It is not reentrant, because a name already held, even by the same thread, makes
		// the call fail, which is why nested loads pass lockPackage false. With a non-empty
		// allPreds only its members are locked, so allPreds must contain name itself, as
		// getAllPredecessors ensures.
		synchronized (gPackagesLocked) {
			// Are all packages free to be loaded?
			if ((allPreds != null) && (allPreds.size() > 0)) {
				for (int i = 0; i < allPreds.size(); i++) {
					if (gPackagesLocked.contains(allPreds.elementAt(i))) {
						return false;
					}
				}

				// Yes, we locked them
				for (int i = 0; i < allPreds.size(); i++) {
					gPackagesLocked.addElement(allPreds.elementAt(i));
				}
				return true;
			} else {
				if (gPackagesLocked.contains(name)) {
					return false;
				}

				// Yes, we locked it
				gPackagesLocked.addElement(name);
				return true;
			}
		}
	}

	/**
	 * Unlocks the package being loaded and any predecessors it might have.
	 */
	private static void unlockPackages(String name, Vector<String> allPreds) {
		// Must get the same name and allPreds as the matching lockPackages call; a different set
		// leaves names held, and later loads of them return false.
		synchronized (gPackagesLocked) {
			if ((allPreds != null) && (allPreds.size() > 0)) {
				for (int i = 0; i < allPreds.size(); i++) {
					gPackagesLocked.removeElement(allPreds.elementAt(i));
				}
			} else {
				gPackagesLocked.removeElement(name);
			}
		}
	}

	/**
	 * Fetch the names of all the packages that this package is dependent upon.
	 * @param name  package to be checked
	 * @param allPreds  all predecessors or package dependent on
	 */
	public static void getAllPredecessors(String name, Vector<String> allPreds) {
		// Depth-first walk that adds name first and then the transitive results of
		// getPredecessors, with the contains checks stopping cycles and repeats. If A reports [B]
		// and B reports [A, C], allPreds ends as [A, B, C]. Each step rebuilds the dependency
		// graph inside getPredecessors.
		if (!allPreds.contains(name)) {
			allPreds.add(name);
		}
		String[] preds = getPredecessors(name);
		if (preds != null) {
			for (int i = 0; i < preds.length; i++) {
				if (!allPreds.contains(preds[i])) {
					getAllPredecessors(preds[i], allPreds);
				}
			}
		}
	}

	/**
	 * handle a manifest file
	 */
	static void processPackageManifest(Package pkg, Manifest aManifest) {
		// The manifest is attached only if the package has none yet, hidden is set by hidden=yes
		// in any case, and enabled is copied from the manifest. Node loading, the messaging and
		// streaming runtime hooks and the .access files are processed only for an enabled manifest
		// or offline, so a disabled package is registered without nodes.
		if (aManifest == null)
			return;		
		Manifest manifest = aManifest;		
		PackageState pkgstate = pkg.getState();
		
		if (pkg.getManifest() == null) {
			pkg.setManifest(manifest);			
		}
		
		String hidden = (String)manifest.getProperty("hidden");
		if (hidden != null && hidden.equalsIgnoreCase("yes")) {
			pkgstate.setHidden(true);
			}
		pkgstate.setEnabled(manifest.isEnabled());
		if (manifest.isEnabled() || isOffline()) {
			RuntimeConfiguration cmRuntime = CommonMessagingSubsystem
					.getInstance().getRuntimeConfiguration();
			if (cmRuntime != null) {
				cmRuntime.processPackage(pkg);
			}			
			com.wm.app.b2b.server.streaming.RuntimeConfiguration stRuntime =
			StreamingSubsystem
			.getInstance().getRuntimeConfiguration();
			if (stRuntime != null) {
				stRuntime.processPackage(pkg);
			}
			loadServices(pkg);
			readAccessEntries(pkg);
		}
		// identify and record the ns files which had load errors
		Hashtable errs = aManifest.getErrors();
		// Per-file errors kept on the manifest are moved into the package state as not-loaded
		// entries and removed from the manifest, so a later call does not report them again.
		if (errs != null) {
			Enumeration keyEnum = errs.keys();
			while (keyEnum.hasMoreElements()) {
				String key = (String) keyEnum.nextElement();
				pkgstate.setNotLoaded(key, (String) errs.get(key));
				errs.remove(key);
			}
		}
	}

	/**
	 * Tokens are split on commas without trimming, so A, B yields A and a second name with a
	 * leading space that matches no package directory. Without the property the set stays null,
	 * and offline loading skips every package.
	 */
	static void getPackagesToDeploy() {
		String pkgs = System.getProperty(WATT_DEPLOYER_PACKAGES);
		if (pkgs == null) {
			return;
		}
		pkgsToDeploy = new HashSet<String>();  
		StringTokenizer tokens = new StringTokenizer(pkgs, ",");
		while (tokens.hasMoreTokens()) {
			pkgsToDeploy.add(tokens.nextToken());
		}
	}
	
    /**
     * PackageManager.loadServices(Package inPkg) - loads the folders of the
     * package first, then its nodes, sorted into load order by orderNodes().
     * The nodes are taken from the service manifest when that is enabled,
     * otherwise from the file system.
     */
    public static void loadServices(Package pkg) {
    	// Loads every node of the package without unregistering existing ones first.
    	loadServices(pkg, null, false);
    }
    
    /**
     * Folder nodes load first so leaf nodes find their interfaces in place. When
     * gUseServiceManifest is set the service manifest is tried, and a null result (file absent or
     * unreadable) falls back to scanning node.ndf files. Only that scan can write a new service
     * manifest, and only when gGenerateServiceManifest is set. nsNames limits both sources to
     * those names, and null means all.
     */
    private static void loadServices(Package pkg, NSName[] nsNames, boolean unregisterFirst) {
        loadFolders(pkg);		
		Vector nodes = null;
		if (gUseServiceManifest) {
			nodes = getServiceManifestNodes(pkg, nsNames);
			orderNodes(nodes);
		}
        if (nodes == null) {
        	nodes = getFileSystemNodes(pkg, nsNames);
			if ( nodes == null )
				return;

			orderNodes(nodes);
			if (gGenerateServiceManifest) {
				generateServiceManifest(pkg, nodes);
			}
		}
		if ( isUserPackage(pkg) ) {
			// Counts the candidate nodes of user packages before registration, so nodes that fail
			// to register are still counted.
			long count = nodes.size ();
			if ( count > 0L ) {
				Statistics.incrServiceCount ( count );
			}
		}
		loadNodes(pkg, nodes, unregisterFirst);
	}

	/**
	 * Each property key is a node name and its value the node.ndf path under the ns directory; the
	 * path is used only for the read-only check in getNode, while the node description comes from
	 * the store. A missing file returns null. Any other read error deletes the file and returns
	 * null, so the next load scans the file system. A ServiceSetupException stops the scan and
	 * returns the nodes found so far.
	 */
	private static Vector<NSNode> getServiceManifestNodes(Package pkg, NSName[] nsNames) {
		Vector<NSNode> newNodeList = new Vector<NSNode>();
		PackageStore store = pkg.getStore();
		File configDir = store.getPackageDir();
		File manifestFile = new File(configDir, MANIFEST_SVC);			
		Properties properties = new Properties();
		NSNode newnode;
		try {			
			properties.load(new FileInputStream(manifestFile));			
			Enumeration names = properties.propertyNames();			
			try {				
				while(names.hasMoreElements()) {					
					String name = (String)names.nextElement();					
					String fileName = properties.getProperty(name);				
					File file = new File(store.nsDir, fileName);					
					NSName nsName = NSName.create(name);
					newnode = null;
					if (nsNames != null && nsNames.length > 0) {
						for (int i = 0; i < nsNames.length; i++) {
							if (nsName.toString().equals(nsNames[i].toString())) {
								newnode = getNode(file, pkg, store, nsName);
								break;
							}
						}
					} else {
						newnode = getNode(file, pkg, store, nsName);
					}
					
					if (newnode != null) {	
						newNodeList.add(newnode);
					}					
				}
				return newNodeList;
			} catch (ServiceSetupException e) {
				logError(e);
				return newNodeList;
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			if (manifestFile.exists()) {
				manifestFile.delete();
			}
			return null;
		}
	}

	/**
	 * Writes one property per node, mapping its name to the relative node.ndf path, under the
	 * heading Service Manifest. A FileNotFoundException is ignored; any other write error deletes
	 * the partial file so it is never read.
	 */
	private static void generateServiceManifest(Package pkg,
			Vector<NSNode> nodeList) {
		PackageStore store = pkg.getStore();		
		File configDir = store.getPackageDir();
		File manifestFile = new File(configDir, MANIFEST_SVC);			
		Properties properties = new Properties();				
		try {			
			for (int i = 0; i < nodeList.size(); i++) {
				NSNode node = nodeList.get(i);
				NSName nsName = node.getNSName();
				File file = store.getNodePath(nsName);
				String path = getRelativePath(store.getNSDir(), file);				
				properties.setProperty(nsName.toString(), path);				
			}			
			properties.store(new FileOutputStream(manifestFile), SERVICE_MANIFEST);
		} catch (FileNotFoundException e) {
			return;
		} catch (IOException e) {
			if (manifestFile.exists()) {
				manifestFile.delete();
			}
			return;
		}		
	}
	
	/**
	 * With the file gone, the next load of this package scans node.ndf files and writes a fresh
	 * manifest when generation is enabled.
	 */
	public static void deleteServiceManifest(Package pkg) {
		if (pkg == null) {
			return;
		}
		PackageStore store = pkg.getStore();
		File configDir = store.getPackageDir();
		File manifestFile = new File(configDir, MANIFEST_SVC);
		if (manifestFile.exists()) {
			manifestFile.delete();
		}		
	}
	
	/**
	 * Cuts the ns directory prefix off the node directory by length, appends node.ndf and switches
	 * to forward slashes. For example, nsDir /p/ns and node directory /p/ns/a/b give /a/b, then
	 * ./a/b\node.ndf, then ./a/b/node.ndf. ndfFile must lie under nsDir for the cut to be right.
	 */
	private static String getRelativePath(File nsDir, File ndfFile) {
		int len = nsDir.toString().length();
		String path = ndfFile.toString().substring(len);
		path = "." + path + "\\node.ndf";
		path = path.replace('\\', '/');
		return path;
	}

	/**
	 * Unlike loadServices, this tries the service manifest whatever gUseServiceManifest says, and
	 * scans node.ndf files only when that file is absent or unreadable.
	 */
	public static Vector<NSNode> getNodes(Package pkg) {
		Vector<NSNode> newNodeList = getServiceManifestNodes(pkg, null);
		if (newNodeList == null) {
			newNodeList = getFileSystemNodes(pkg, null);
		}
		return newNodeList;	
	}
    
    /* sorts the nodes into their load order */ 
    private static void orderNodes(Vector nodes) {
        // Sorts in place by score: schemas -2; services, records and fields -1; the four listed
        // class names 0 to 3; triggers and REST resources 4; all others 5. Collections.sort is
        // stable, so nodes of equal score keep their relative order. For example [trigger, flow
        // service, schema] becomes [schema, flow service, trigger]. Loading uses this ascending
        // order, and unloading walks it backwards.
        if (nodes == null) {
            return;
        }
		
		final String[] LOAD_ORDER = {
			"com.wm.pkg.art.ns.ConnectionDataNode",
			"com.wm.pkg.art.ns.ListenerNode",
			"com.wm.pkg.art.ns.NotificationNode",
			"com.wm.pkg.art.ns.AdapterServiceNode"
		};
 		
		Comparator comp = new Comparator() {
			protected int getScore(Object obj) {
				// Class names are compared exactly, so subclasses of the listed classes fall
				// through to the instanceof checks below.
				final String className = obj.getClass().getName();			
                for (int loi = 0; loi < LOAD_ORDER.length; loi++) {
                    if (className.equals (LOAD_ORDER[loi])) {
                        return loi;						
                    }
                }
                if (obj instanceof NSSchema) return -2; // schema should be loaded before NSField and NSRecord
                if ((obj instanceof BaseService) || 
			(obj instanceof NSRecord) ||
			(obj instanceof NSField)) {
				return -1;
			}
			if (obj instanceof NSTrigger) {
				return LOAD_ORDER.length;
			}
			if (obj instanceof NSRESTResource) {
				return LOAD_ORDER.length;
			}
			return LOAD_ORDER.length+1;
			}

			public int compare(Object o1, Object o2) {
				int s1 = getScore(o1);
				int s2 = getScore(o2);
				// Scores stay between -2 and 5, so the subtraction cannot overflow.
				int cmp = s1-s2;
				return cmp;
			}
		};
		
		Collections.sort(nodes, comp);
	}

	/**
	 * The package name goes into this thread's loaded set before any node is processed. With
	 * unregisterFirst, a node already registered under the same name is unregistered before the
	 * new one takes its place. Other node types are checked for a license feature, an invalid
	 * descriptor version and a name clash with another package before being put into the
	 * Namespace. A ServiceSetupException affects only its own node, and the loop continues.
	 */
	private static void loadNodes(Package pkg, Vector nodes, boolean unregisterFirst) {
        JournalLogger.logInfo(5, 28, pkg.getName());

        PackageState pkgstate = pkg.getState ();
		boolean  hasNewPublishableDocumentTypes = false;
		Set<String> loadedPkgSet =(HashSet<String>) alreadyLoadedPkgsThread.get();
		if (loadedPkgSet != null) {
			loadedPkgSet.add(pkg.getName());
		}
		for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements();) {
			NSNode newnode = (NSNode) nodeEnum.nextElement();
			NSNode unregNode = null;
			try {
				if (unregisterFirst) {
					boolean triggerExecutable = false;
					NSName nodename = newnode.getNSName();
					if (nodename != null) {
						unregNode = Namespace.current().getNode(nodename);
					}
										
					if (unregNode != null) {
						// The new trigger's execute flag is read before the old node is
						// unregistered, and set on the new trigger again afterwards when it was
						// true.
						if ((Object) newnode instanceof Trigger) {
							triggerExecutable = ((Trigger) (Object) newnode).getExecuteEnabled();
						}
						unregNode.unregister();
						if (triggerExecutable == true) {
							((Trigger) (Object) newnode).setExecuteEnabled(triggerExecutable);
						}						
					}
				}
				if (newnode instanceof NSRESTResource) {				
				    ((NSRESTResource)newnode).getResource();
					boolean checkForDuplicate = true;
					if(QuiesceModeManager.getInstance().isQuiesceMode()) {
						// Check for the resource already existing only if the package
						// being loaded is not the package already disabled by quiescing
						NSNode node = Namespace.current().getNode(newnode.getNSName());
						if(node != null) {
							if(node.getPackage().getName().equals(newnode.getPackage().getName())) {
								checkForDuplicate = false;
							}
						}
					}
				}
                // OAuth scopes of these descriptors are cached only when a config store cache
                // loader and the Core cache manager both exist; a failure is logged and the node
                // is still registered below.
                if ( newnode instanceof NSRESTV2Descriptor ){
					try{ 
						if((ConfigStore.getInstance().getCacheLoader() != null) &&
							(CacheManagerConfig.getCacheManager(CacheManagerUtil.generateCacheManagerName("Core")) != null) ){
							OauthScope.addScopetoCache((NSRESTV2Descriptor) newnode);
						}
					}
					catch (ServiceException e) {
						JournalLogger.logError(9998, 141, e.getMessage());
					}
				}
				if ( newnode instanceof NSProviderDescriptor ){
					try{ 
						if((ConfigStore.getInstance().getCacheLoader() != null) &&
							(CacheManagerConfig.getCacheManager(CacheManagerUtil.generateCacheManagerName("Core")) != null) ){
							OauthScope.addScopetoCache((NSProviderDescriptor) newnode);
						}
					}
					catch (ServiceException e) {
						JournalLogger.logError(9998, 141, e.getMessage());
					}
				}
				// Services, records, fields, schemas, WebSocket endpoints and gRPC descriptors go
				// through their own register methods, which handle name clashes and load status
				// themselves.
				if (newnode instanceof BaseService) {
					registerBaseService(pkg, (BaseService) newnode);
				} else if (newnode instanceof NSRecord) {
					registerRecord(pkg, (NSRecord) newnode);
					/**
					 * See if this is an publishable record. If so, we need to
					 * reregister any associated outbound triggers so that
					 * adding the new publishable record changes the previous
					 * condition associated with the trigger
					 */
					if (Server.isRunning() && ((NSRecord) newnode).isPublishable()) {
						hasNewPublishableDocumentTypes = true;
					}
				} else if (newnode instanceof NSField) {
					registerField(pkg, (NSField) newnode);
				} else if (newnode instanceof NSSchema) {
					registerSchema (pkg, (NSSchema) newnode);
				} else if (newnode instanceof NSWebSocketEndpoint) {
					registerWebSocketEndpoint(pkg, (NSWebSocketEndpoint) newnode);
				} else if (newnode instanceof NSGRPCDescriptor) {
					registerGRPCServices(pkg,(NSGRPCDescriptor) newnode);
				} else {
					// JMS triggers of type 1 need the WebServices feature
					if ( newnode instanceof JMSTrigger && ((JMSTrigger)newnode).getJmsTriggerType() == 1
							&& !Features.isAvailable("WebServices")) {
						String exceptionMessage = Features.getExceptionMessage("WebServices");
						pkgstate.setNotLoaded(newnode.getNSName(), exceptionMessage);
						JournalLogger.logError(69,28,new String[] {
								newnode.getNSName().toString(),
								exceptionMessage});
						continue;
					}
					if ( newnode instanceof NSWSDescriptor ){
						// A web service descriptor with an invalid version is recorded as not
						// loaded and skipped.
						String invVersion = ((NSWSDescriptor)newnode).getInvalidVersion();		
						if (invVersion != null) {
							Object args[] = { invVersion };
							ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.WSD_VERSION_INVALID, "", args);
							pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), sse.getMessage());
							JournalLogger.logError(64,28,newnode.getNSName(),sse.getLocalizedMessage());
							continue;
						}
					}					
					if ( newnode instanceof NSWSDescriptor && !gOffline ){
						
						// Without the WebServices feature, a descriptor in a system package is
						// skipped with a warning and no not-loaded entry, while one in a user
						// package is recorded as not loaded. Offline this whole block, including
						// deployment, is skipped.
						if(!Features.isAvailable("WebServices")) {
							String exceptionMessage = Features.getExceptionMessage("WebServices");
							if(pkg.isSystemPackage()){
                                                                 JournalLogger.logWarning(68, 28, new String[]{newnode.getNSName().toString(),exceptionMessage});
                                                                continue; 
                             }
							else
							{
								JournalLogger.logError(68,28,new String[] {
										newnode.getNSName().toString(),
										exceptionMessage});
								pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), exceptionMessage);
								continue;
							}
						}
						// A failed deployment is logged, but the descriptor is still registered
						// below.
						try {
							// Try to deploy the WSD
							WSStackDeploymentUtils.deployWSDToAxis((NSWSDescriptor)newnode);					
						} catch (Exception ex) {
							JournalLogger.logError(9998,141,ex.getMessage());
							logError(ex);
						}
					}
					// A name held by another package marks this node not loaded; otherwise the
					// node is put into the Namespace and recorded with NodeType.OTHER.
					NSNode loadedNode = Namespace.current().getNode(newnode.getNSName());
					Package pkg2 = null;
					if (loadedNode != null) {
						pkg2 = getPackage(loadedNode.getPackage().getName());
					}

					if (loadedNode != null && !pkg.equals(pkg2)) {
						Object args[] = { pkg2.getName() };
						ServiceSetupException sse = new ServiceSetupException(
							ServiceSetupExceptionBundle.class, 
							ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED,
							"", args);	
						pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(),
							sse.getMessage());
						JournalLogger.logError(41, 28, newnode.getNSName(),
							sse.getLocalizedMessage());
					} else {
						Namespace.current().putNode(newnode, false, pkg);
						pkgstate.setLoaded(newnode.getNSName().getFullName (), 
							PackageState.NodeType.OTHER);
					}
				}
			} catch (ServiceSetupException e) {
				logError(e);
			}			
			// Removal happens per node, so a package with no nodes is not removed from the
			// to-be-loaded set here.
			Set<String> pkgToBeLoadedSet = (HashSet<String>) pkgsToBeLoadedThread.get();
			if(pkgToBeLoadedSet != null) {
				pkgToBeLoadedSet.remove(pkg.getName());
			}			
		}
		
		// Done once after the loop, so triggers are re-registered only after every new publishable
		// record is in place.
		if (hasNewPublishableDocumentTypes)
			TriggerManager.getDefault().reregisterAssociatedTriggers(Trigger.ErrorType.PDT_DOES_NOT_EXIST);
	}
	
	/**
	 * Scans every directory under the ns directory and creates a node for each node.ndf, keeping
	 * requested names only unless nsNames is null or empty. The relative directory is split at its
	 * last slash into a dotted interface name and a node name. a/b/svc gives interface a.b and
	 * node svc, while a top-level svc gives an empty interface. Returns an empty vector, not null,
	 * when nothing is found.
	 */
	private static Vector<NSNode> getFileSystemNodes(Package pkg, NSName[] nsNames) {
		Vector<NSNode> newNodeList = new Vector<NSNode>();
		PackageStore store = pkg.getStore();
		File ns = store.getNSDir();
		Hashtable contents = gFileUtil.getDirectoryContents(ns);
		if (contents == null)
			return newNodeList;
		
		for (Enumeration fileEnum = contents.keys(); fileEnum
				.hasMoreElements();) {
			NSName sn;			
			String dir = (String) fileEnum.nextElement();
			
			String relPath = dir;
			String ifcName, nodeName;
			int slash = relPath.lastIndexOf("/");
			if (slash > 0) {
				ifcName = relPath.substring(0, slash);
				ifcName = ifcName.replace('/', '.');
				nodeName = relPath.substring(slash + 1);
			} else {
				ifcName = "";
				nodeName = relPath;
			}
			
			File[] files = (File[]) contents.get(dir);
			NSNode newnode = null;
			if (files == null) {
				continue;
			}
			for (int i = 0; i < files.length; i++) {
				String fname = files[i].getName();
				try {
					if (fname.equals("node.ndf")) {
						sn = NSName.create(ifcName, nodeName);
						// getNode may return null for an unknown type or a node without a package;
						// such nodes are not collected.
						newnode = null;
						if (nsNames != null && nsNames.length > 0) {
							for (int j = 0; j < nsNames.length; j++) {
								if (sn.toString().equals(nsNames[j].toString())) {
									newnode = getNode(files[i], pkg, store, sn);
									break;
								}
							}
						} else {
							newnode = getNode(files[i], pkg, store, sn);
						}
						
						if ( newnode != null ) {
							newNodeList.add(newnode);
						}
					}
				} catch (ServiceSetupException e) {
					logError(e);
				}
			}			
		}		
		return newNodeList;
	}

	/**
	 * Builds the node from its stored description. When one is created, it is locked under a
	 * system user if its node file or any existing persisted file of it is not writable, and any
	 * system lock is cleared otherwise. Returns null when no node was created or the node has no
	 * package.
	 */
	private static NSNode getNode(File file, Package pkg, PackageStore store, NSName nsName) throws ServiceSetupException {		
		Values nodeVals = Values.use(store.getDescription(nsName));
		NSNode newnode = createNode(pkg, nsName, nodeVals);
		if ( newnode != null ) {
			boolean hasReadOnly = !file.canWrite();
			if (!hasReadOnly && newnode instanceof HasPersistedFiles) {
				HasPersistedFiles pers = (HasPersistedFiles) newnode;
				List persistedFiles = pers.getPersistedFiles();
				if (persistedFiles != null) {
					Iterator it = persistedFiles.iterator();
					while (!hasReadOnly && it.hasNext()) {
						File pfile = (File) it.next();
						hasReadOnly = pfile.exists() && !pfile.canWrite();
					}
				}
			}
			if (hasReadOnly) {
				// using a system specific user principal, therefore,
				// not using currently logged in user.
				NSLockManager.lock(newnode.getNSName().getFullName(),
						"WM_NS_SYSTEM_USER", ServerAPI
								.getServerName());
			} else {
				NSLockManager.systemUnLock(
						newnode.getNSName().getFullName(), false);
				}
		}		
		if ( newnode != null && newnode.getPackage() != null ) {
			return newnode;
		} else {
			return null;
		} 
	}

	/**
	 * PackageManager.loadFolders(Package inPkg) - load the node.idf files to
	 * reconstruct the folder nodes for this package (ns dir)
	 */
	private static void loadFolders(Package pkg) {
		// Creates an Interface for every directory holding node.idf, turning a/b into a.b. Folders
		// already in the Namespace are left as they are, so a folder shared by several packages
		// stays with whichever package registered it first. Failures are logged per folder.
		PackageStore store = pkg.getStore();
		File ns = store.getNSDir();
		Hashtable contents = gFileUtil.getDirectoryContents(ns);

		if (contents == null)
			return;

		for (Enumeration fileEnum = contents.keys(); fileEnum
				.hasMoreElements();) {
			NSName sn;
			String dir = (String) fileEnum.nextElement();
			String relPath = dir;
			String ifcName, nodeName;
			int slash = relPath.lastIndexOf("/");
			if (slash > 0) {
				ifcName = relPath.substring(0, slash);
				ifcName = ifcName.replace('/', '.');
				nodeName = relPath.substring(slash + 1);
			} else {
				ifcName = "";
				nodeName = relPath;
			}

			File[] files = (File[]) contents.get(dir);
			if (files == null)
				continue;
			for (int i = 0; i < files.length; i++) {
				String fname = files[i].getName();
				if (fname.equals("node.idf")) {
					if (ifcName.length() == 0) {
						sn = NSName.create(nodeName);
					} else {
						sn = NSName.create(Strings.cat(ifcName, ".", nodeName));
					}

					try {
						Interface newIfc = new Interface(sn);

						if (!Namespace.current().nodeExists(sn)) {
							Namespace.current().putNode(newIfc, false, pkg);
						}
					} catch (Exception e) {
						logError(e);
					}

				}
			}
		}
	}
	
	
	/**
	 * A publishable record whose event type name already resolves to an existing node, or whose
	 * name is held by another package, is recorded as not loaded and logged without throwing. A
	 * failure while putting the node is recorded, logged and rethrown wrapped in
	 * ServiceSetupException.
	 */
	public static void registerRecord(Package pkg, NSRecord newnode) throws ServiceSetupException {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();
		if (isDuplicateEventTypeDef(newnode)) {
			Name n = newnode.getEventDescription()
					.getBrokerEventTypeName();
			NSName testnsname = EventTypeRegistry.current().resolve(n);
			Object args[] = { sn, n, testnsname };
			ServiceSetupException sse = new ServiceSetupException(
					ServiceSetupExceptionBundle.class, 
					ServiceSetupExceptionBundle.DUPE_EVENT_TYPE_NAME,
					"", args);
			pkgstate.setRecordSchemaNotLoaded(sn, sse.getMessage());
			JournalLogger.logError(36, 28, args);
			return;
		} else {
			NSNode loadedNode = Namespace.current().getNode(sn);

			if (loadedNode != null
					&& !loadedNode.getPackage().getName().equals(pkg.getName())) {
				Object args[] = { loadedNode.getPackage().getName() };
				ServiceSetupException sse = new ServiceSetupException(
						ServiceSetupExceptionBundle.class, 
						ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED,
						"", args);
				pkgstate.setRecordSchemaNotLoaded(sn, sse.getMessage());
				JournalLogger.logError(39, 28, sn, sse
						.getLocalizedMessage());
				return;
			} else {
				try {
					Namespace.current().putNode(newnode, false, pkg);
					pkgstate.setRecordSchemaLoaded(sn);
					return;
				} catch (Exception e) {
					pkgstate.setRecordSchemaNotLoaded(sn, e.getLocalizedMessage());
					logError(e);
					throw new ServiceSetupException(e);
				}
			}
		}
	}	
	
	/**
	 * Same rules as registerRecord without the event type check: a name held by another package is
	 * recorded and logged, and a put failure is recorded, logged and rethrown.
	 */
	public static void registerField(Package pkg, NSField newnode) throws ServiceSetupException {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();
		
		NSNode loadedNode = Namespace.current().getNode(sn);
		if (loadedNode != null
				&& !loadedNode.getPackage().getName().equals(pkg.getName())) {
			Object args[] = { loadedNode.getPackage().getName() };
			ServiceSetupException sse = new ServiceSetupException(
					ServiceSetupExceptionBundle.class, 
					ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED,"", args);
			pkgstate.setRecordSchemaNotLoaded(sn, sse.getMessage());
			JournalLogger.logError(39, 28, sn, sse
					.getLocalizedMessage());
			return;
		} else {
			try {
				Namespace.current().putNode(newnode, false, pkg);
				pkgstate.setRecordSchemaLoaded(sn);
				return;
			} catch (Exception e) {
				pkgstate.setRecordSchemaNotLoaded(sn, e.getLocalizedMessage());
				logError(e);
				throw new ServiceSetupException(e);
			}
		}
	}	
	
	/**
	 * The owner is compared by looking up the owning package by name and using equals; an
	 * exception from putNode here is not recorded in the package state.
	 */
	public static void registerSchema(Package pkg, NSSchema newnode) throws ServiceSetupException {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();
		
		NSNode loadedNode = Namespace.current().getNode(sn);
		Package pkg2 = null;
		if (loadedNode != null) {
			pkg2 = getPackage(loadedNode.getPackage().getName());
		}

		if (loadedNode != null && !pkg.equals(pkg2)) {
			Object args[] = { pkg2.getName() };
			ServiceSetupException sse = new ServiceSetupException(
					ServiceSetupExceptionBundle.class,
					ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED,
					"", args);
			pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), sse.getMessage());
			JournalLogger.logError(40, 28, sn, sse
					.getLocalizedMessage());
			return;
		} else {
			Namespace.current().putNode(newnode, false, pkg);
			pkgstate.setRecordSchemaLoaded(sn);
		}
	}
	
	/**
	 * Rejects a name held by another package, otherwise puts the node; in both cases it then tries
	 * to register the gRPC provider. Every failure is recorded as not loaded and logged, and
	 * nothing is thrown.
	 */
	public static void registerGRPCServices(Package pkg, NSGRPCDescriptor newnode) {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();
		NSNode loadedNode = Namespace.current().getNode(newnode.getNSName());

		Package pkg2 = null;
		if (loadedNode != null) {
			pkg2 = getPackage(loadedNode.getPackage().getName());
		}

		if (loadedNode != null && !pkg.equals(pkg2)) {
			Object args[] = { pkg2.getName() };
			ServiceSetupException sse = new ServiceSetupException(
					ServiceSetupExceptionBundle.class,
					ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "",
					args);
			pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(),
					sse.getMessage());
			JournalLogger.logError(41, 28, newnode.getNSName(),
					sse.getLocalizedMessage());
		} else {
			try {
				Namespace.current().putNode(newnode, false, pkg);
				pkgstate.setLoaded(sn.getFullName(),
						PackageState.NodeType.OTHER);
			} catch (Exception e) {
				pkgstate.setNotLoaded(sn, e.getMessage());
				logError(e);
			}
		}

		try {
			GRPCAdmin.registerProvider(newnode);
		} catch (Exception e) {
			pkgstate.setNotLoaded(sn,e.getMessage());
			logError(e);
		}

	}
	
	/**
	 * Same name check and put as for gRPC descriptors, without a provider step; failures are
	 * recorded and logged, never thrown.
	 */
	public static void registerWebSocketEndpoint(Package pkg, NSWebSocketEndpoint newnode) {
		PackageState pkgstate = pkg.getState();
		NSName sn = newnode.getNSName();
		NSNode loadedNode = Namespace.current().getNode(newnode.getNSName());

		Package pkg2 = null;
		if (loadedNode != null) {
			pkg2 = getPackage(loadedNode.getPackage().getName());
		}

		if (loadedNode != null && !pkg.equals(pkg2)) {
			Object args[] = { pkg2.getName() };
			ServiceSetupException sse = new ServiceSetupException(
					ServiceSetupExceptionBundle.class,
					ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "",
					args);
			pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(),
					sse.getMessage());
			JournalLogger.logError(41, 28, newnode.getNSName(),
					sse.getLocalizedMessage());
		} else {
			try {
				Namespace.current().putNode(newnode, false, pkg);
				pkgstate.setLoaded(sn.getFullName(),
						PackageState.NodeType.OTHER);
			} catch (Exception e) {
				pkgstate.setNotLoaded(sn, e.getMessage());
				logError(e);
			}
		}

	}
	

	/**
	 *  Determines  whether the record being registered is a duplicate
	 * of an existing record type.  If the record is publishable, it will
	 * be registered with the eventTypeRegistry.  If the fully qualified
	 * name of the ntn that is being registered is already being used, then
	 * the record being registered is a dupe.
	 *
	 * @param nsrec - record type being registered
	 * @return true if dupe; false - not a dupe
	 */
	private static boolean isDuplicateEventTypeDef(NSRecord nsrec) {
		// True only when the record is publishable, the registry resolves its event type name to a
		// node name, and a node of that name currently exists in the Namespace.
		if (!nsrec.isPublishable()) {
			return false;
		}
		Name n = nsrec.getEventDescription().getBrokerEventTypeName();
		NSName testnsname = EventTypeRegistry.current().resolve(n);
		if (testnsname == null) {
			return false;
		} else {
			if (Namespace.current().nodeExists(testnsname)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Reads and processes the .access files found in our public directory. They
	 * contain ACLs for the public directory itself as well as anything below
	 * it.
	 */
	static void readAccessEntries(Package pkg) {
		// Starts the recursive .access scan at the package's pub directory.
		File pubDir = pkg.getStore().getPubDir();
		readAccessEntry(pkg, pubDir);
	}

	/**
	 * Recurses through every entry below dir. Each file named .access, in any case, is read in its
	 * detected encoding: the first token on a line names a file in the same directory and the
	 * second its ACL, while blank or one-token lines add nothing. For example, index.html
	 * Developers in pub/docs maps the canonical path of pub/docs plus the separator and index.html
	 * to Developers, upper-cased on a case-insensitive file system. An IOException quietly ends
	 * reading that file.
	 */
	static void readAccessEntry(Package pkg, File dir) {
		if (dir == null) {
			return;
		}
		
		if (dir.isDirectory()) {
			// process sub-directories recursively
			String[] files = dir.list();
			if (files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File dirFile = new File(dir, files[i]);
					readAccessEntry(pkg, dirFile);
				}
			}
		} else if (dir.isFile() && ".access".equalsIgnoreCase(dir.getName())) {
			BufferedReader r;
			String line;

			try {
				// get the canonical path of the parent directory
				String parent = dir.getParent();

				File parentFile = new File(parent);
				parent = parentFile.getCanonicalPath();

				// detect the charset of the file
				String charset = EncUtil.detectEncoding(dir);
				String fileEncoding = MimeUtility.javaCharset(charset);

				InputStreamReader isr = new InputStreamReader(new FileInputStream(dir), fileEncoding);
				r = new BufferedReader(isr);

				while ((line = r.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(line);
					if (st.countTokens() < 1)
						continue;
					// extract the file names and access control before we add
					// it on to the package
					
					String file = null;
					if (FileUtil.isFileSystemCaseSensitive) {
						file = Strings.cat(parent, File.separator, st
								.nextToken());
					} else {
						file = Strings.cat(parent, File.separator, st
								.nextToken()).toUpperCase();
					}
					
					if (st != null && st.hasMoreElements()) {
						pkg.addPublicACLFile(file, st.nextToken());
					}					
				}
				r.close();
				r = null;
				parentFile = null;
				dir = null;
			} catch (IOException e) {
			}
		}
		
	}

	/**
	 * Synchronized form that flushes without removing the package or passing removeLocks.
	 */
	public synchronized static void flushPackage(Package pkg) {		
		Vector pkgnodes = null;
		pkgnodes = Namespace.current().getNodes(pkg);
		flushPackage(pkg,false,false, pkgnodes);
	}

	/**
	 * PackageManager.flushPackage(Package pkg)
	 * 
	 * Unregister all items in a package from the namespace
	 */
	public static void flushPackage(Package pkg, boolean remove) {				
		// Flushes with removeLocks false through the synchronized four-argument form; the package
		// stays in the Namespace unless remove is true.
		Vector pkgnodes = Namespace.current().getNodes(pkg);
		flushPackage(pkg, remove, false, pkgnodes);
	}

	/**
	 * Listeners get preunload first, and the node list is read again because a partly loaded
	 * package may hold nodes the caller's list lacks. ListenerAdmin, URLAliasAdmin, the messaging
	 * runtime and the class loader drop the package before its nodes are deleted in reverse
	 * orderNodes order. Others and triggers go first, schemas last. Deletion is non-permanent, and
	 * nodes now owned by another package are skipped. With remove, the package also leaves the
	 * Namespace and gManifests; postunload listeners run last.
	 */
	public synchronized static void flushPackage(Package pkg, boolean remove,
			boolean removeLocks, Vector pkgnodes) {
		if (pkg == null)
			return;

		// delete all nodes
        JournalLogger.logDebugPlus (42, 28, pkg.getName ());   	
		runPackageListenersPreunload(pkg.getName());
		// Refresh the nodes again, because the package may have been partially loaded.
		pkgnodes = Namespace.current().getNodes(pkg);
		ListenerAdmin.removePackage(pkg);
		URLAliasAdmin.removePackage(pkg);
		RuntimeConfiguration cmRuntime = CommonMessagingSubsystem
				.getInstance().getRuntimeConfiguration();
		if (cmRuntime != null) {
			cmRuntime.removePackage(pkg);
		}		
		PackageState pkgstate = pkg.getState();
		ServerClassLoader.delPackage(pkg.getName());
		ServerClassLoader.reset(pkg.getName());
		
		// Order the services before deleting them
		orderNodes(pkgnodes);
		OutboundPasswordAdministrator.removePkgPassMan(pkg.getName());
		if (pkgnodes != null) {
			for (int i = pkgnodes.size() - 1; i >= 0; i--) {
				NSNode node = (NSNode) pkgnodes.elementAt(i);

				if (node == null)
					continue;

				NSName nsname = node.getNSName();

                NSNode loadedNode = Namespace.current().getNode(nsname);

                if(loadedNode != null && !loadedNode.getPackage().getName().equals(pkg.getName()))
                    continue;

				// systemUnLock gets true when the package is removed or removeLocks is set, and
				// false on a plain flush.
				if (!remove && !removeLocks) {
					NSLockManager.systemUnLock(nsname.getFullName(), false);
				} else {
					NSLockManager.systemUnLock(nsname.getFullName(), true);
				}

				if (pkgstate.isLoaded(nsname)) {
					pkgstate.removeLoaded(nsname);
				}
				if (pkgstate.isNotLoaded(nsname)) {
					pkgstate.removeNotLoaded(nsname);
				}
				// undeploy web service descriptors
				if (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE) && Features.isAvailable("WebServices") ) {
					try {
						WSStackDeploymentUtils.undeployWSDFromAxis((NSWSDescriptor)node);
					} catch (ServiceException e) {
						logError(e);
					}
				}
				if (node.getNodeTypeObj().equals(NSGRPCDescriptor.TYPE)) {
					try {
						GRPCAdmin.unRegisterProvider((NSGRPCDescriptor)node);
					} catch (ServiceException e) {
						logError(e);
					}
				}
				deleteService(nsname, false);				
			}
		}

		// unregister the package's node factories
		NodeMaster.unregisterFactory(pkg.getName());
		if (remove) {
			Namespace.current().deletePackage(pkg);
			gManifests.remove(pkg.getName());
		}
		runPackageListenersPostunload(pkg.getName());
		// Mirrors the counts made at load: a user package lowers the package count and the service
		// count by the number of nodes found now, any other the system package count.
		if ( isUserPackage(pkg) ) {
			Statistics.decrPackageCount ();
			long count = pkgnodes.size ();
			if ( count > 0L ) {
				Statistics.decrServiceCount ( count );
			}
		}
		else {
			Statistics.decrSystemPackageCount ();
		}
	}
	
	/**
	 * A package without a manifest counts as a system package.
	 */
	private static boolean isUserPackage(Package pkg) {
		Manifest mf = pkg.getManifest();
		if(mf != null && !mf.isSystemPkg()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts from the root interface and walks each top-level folder the package's store has a
	 * description for, deleting nodes of type nst, or of every type when nst is null.
	 */
	private static void unregisterNodes(NSType nst, Package pkg) {
		Interface inf = Namespace.getInterface(null);
		if (inf == null)
			return;
		NSNode[] nodes = inf.getNodes();		
		for (int j = 0; (nodes != null) && (j < nodes.length); j++) {
			if (isPkgNode(nodes[j], pkg)) {
				unregisterNodes((Interface) nodes[j], pkg, nst);
			}
		}
	}

	/**
	 * With a type, getNodesByType returns only nodes of that type, so nested folders are descended
	 * only when nst is the interface type; with null every child is visited.
	 */
	private static void unregisterNodes(Interface inf, Package pkg, NSType nst) {
		NSNode[] nodes;
		if (inf != null) {
			if (nst != null) {			
				NSType[] nsType = { nst };
				nodes = inf.getNodesByType(nsType);
				unregisterNodes(nodes, pkg, nst);
			} else {
				nodes = inf.getNodes();
				unregisterNodes(nodes, pkg, nst);
			}
		}
	}

	/**
	 * Folders recurse and other nodes are deleted non-permanently.
	 */
	private static void unregisterNodes(NSNode[] nodes, Package pkg, NSType nst) {
		for (int j = 0; (nodes != null) && (j < nodes.length); j++) {
            if (isPkgNode(nodes[j], pkg)) {                
				if (nodes[j].getNodeTypeObj().equals(NSInterface.TYPE)) {
					unregisterNodes((Interface) nodes[j], pkg, nst);
				} else {
					deleteService(nodes[j].getNSName(), false);
				}
			}
		}
	}


    /**
     * A folder is not owned by one package, so it counts as the package's when its store holds a
     * description path for it; any other node must have this exact Package object as owner.
     */
    public static boolean isPkgNode(NSNode node,  Package pkg){		
    	if ( node == null )
    		return false;
	if (node.getNodeTypeObj().equals(NSInterface.TYPE)) {
		return pkg.getStore().descriptionPathExists(node.getNSName());
	} else {
		return pkg== (Package) node.getPackage();
	}
    }

	/*
	 * PackageManager.checkDependencyVersion()
	 * 
	 * If the required version number is <= the installed version, then return
	 * true; otherwise return false
	 */
	public static boolean checkDependencyVersion(String reqVersion,
			String actualVersion) {
		// True when VersionComparator orders reqVersion at or before actualVersion, that is, when
		// the installed version meets the requirement.
		int cmp = new VersionComparator().compare(reqVersion, actualVersion);
		return cmp <= 0;
	}

	/*
	 * PackageManager.getPredecessors()
	 * 
	 * Method to get predecessors, which are packages it is dependent on
	 */
	public static String[] getPredecessors(String name) {
		// Rebuilds the whole dependency graph from gManifests on each call and returns the named
		// node's predecessor list as an array, or null when the package is unknown or has no list.
		// For many lookups, build the graph once and use the two-argument form.
		String[] predecessors = null;

        List<GraphNode> gNodesWithNoDeps = new LinkedList<GraphNode>();
        Hashtable<String, GraphNode> graph = packageLoader.makeGraph(gManifests, gNodesWithNoDeps);
		
		GraphNode g = graph.get(name);
		List<String> l = null;
		if (g != null && (l = g.getPredecessorList()) != null) {
			predecessors = new String[l.size()];
			for (int i = 0; i < l.size(); i++) {
				predecessors[i] = l.get(i);
			}
		}
		return predecessors;
	}

	/*
	 * PackageManager.getPredecessors(Hashtable<String, GraphNode> graph, String
	 * name)
	 * 
	 * Method to get predecessors, which are packages it is dependent on
	 */
	public static String[] getPredecessors(Hashtable<String, GraphNode> graph, String name) {
		// Same lookup against a graph the caller already built.
		String[] predecessors = null;
		
		GraphNode g = graph.get(name);
		List<String> l = null;
		if (g != null && (l = g.getPredecessorList()) != null) {
			predecessors = new String[l.size()];
			for (int i = 0; i < l.size(); i++) {
				predecessors[i] = l.get(i);
			}
		}
		return predecessors;
	}
	
	/*
	 * PackageManager.getSuccessors(Hashtable graph, String name)
	 * 
	 * Method to get successors, which are packages dependent on it
	 */
	public static String[] getSuccessors(Hashtable<String, GraphNode> graph, String name) 
    {
		// Reads the successor list from a prebuilt graph; null when the package is absent or has
		// no list.
		String[] successors = null;
		
		GraphNode g = graph.get(name);
		List<String> l = null;
		if (g != null && (l = g.getSuccessorList()) != null) {
			successors = new String[l.size()];
			for (int i = 0; i < l.size(); i++) {
				successors[i] = l.get(i);
			}
		}
		return successors;
	}
	
	/*
	 * PackageManager.getAllManifests() Fetches all the manifest.v3 files from
	 * all of the package directories. This is used for load order calculations
	 */
	public static Hashtable<String, Manifest> getAllManifests() {		
		// look at the name server
		Resources resources = Server.getResources();
		// Returns null when the server reports no package list. Every name is checked for WmRoot
		// casing before the offline filter, which keeps only names in pkgsToDeploy. A package
		// whose manifest cannot be decoded is left out, while one with no manifest file is
		// included with an empty Manifest.
		String[] pkgnames = resources.getPackageList();
		if (pkgnames == null)
			return null;
		Hashtable<String, Manifest> manifests = new Hashtable<String, Manifest>(pkgnames.length);
		for (int i = 0; i < pkgnames.length; i++) {
			if(ROOT_PKGNAME.equalsIgnoreCase(pkgnames[i]))
			{
				ROOT_PKGNAME = pkgnames[i];
			}
			if (isOffline() && (pkgsToDeploy == null || !pkgsToDeploy.contains(pkgnames[i]))) {
				continue;
			}
			Manifest manifest = getManifest(pkgnames[i]);
			if (manifest != null) {
				manifests.put(pkgnames[i], manifest);
			}
		}
		return manifests;
	}
	
	/**
	 * Reads without touching the gManifests cache.
	 */
	public static Manifest getManifest(String name) {
		return getManifest(name, false);
	}
	
	
	/**
	 * Reads manifest.v3, or manifest.bak when that is absent. With update, a decoded manifest
	 * replaces the cache entry, so gManifests must already exist. Returns null after a read or
	 * decode error, leaving the cache unchanged. Returns a new empty Manifest when neither file
	 * exists, and that one is not cached even with update.
	 */
	public static Manifest getManifest(String name, boolean update) {
		Manifest manifest = null;
		File pkgdir = new File(gPackDir, name);
		File manifestFile = new File(pkgdir, MANIFEST_V3_INIT);
		boolean hasManifest = false;
		if (manifestFile.exists()) {
				hasManifest = true;
		} else { // search for backup.
			manifestFile = new File(pkgdir, MANIFEST_V3_BACK);
			if (manifestFile.exists()) {
				JournalLogger.logInfo(8, 28);
				hasManifest = true;
			}
		}
		if( hasManifest ) {
			Coder coder = new XMLCoder(true);
			try {
				Values manvals = coder.readFromFile(manifestFile);
				manifest = new Manifest(manvals);				

				if (update) {
					gManifests.put(name, manifest);
				}
			} catch (IOException e) {
				JournalLogger.logError(9, 28, name);
			}
			catch (InvalidDatatypeException ide) {
				JournalLogger.logError(9, 28, name);
			}
		} else {
			manifest = new Manifest();
		}
		return manifest;
	}	
	
	/**
	 * Loads className through the package's own class loader and creates it with its no-argument
	 * constructor. Only node plugin factories and dependency resolvers are returned; any other
	 * instance is logged and null returned. A missing package loader, a null class or any
	 * Throwable also yields null, with a log entry naming the class and package.
	 */
	private static Object createInstance(String pkg, String className) {
		try {
			ServerClassLoader sc = ServerClassLoader.getPackageLoader(pkg);
			if (sc != null) {
				Class cls = sc.forName(className);
				if (cls != null) {
					Object instance = cls.newInstance();
					if (instance instanceof NSPluginNodeFactory) {
						NSPluginNodeFactory n = (NSPluginNodeFactory) instance;
						return n;
					}
					if (instance instanceof DependencyResolver) {
						return (DependencyResolver) instance;
					}
					JournalLogger.logError(29,28,className,pkg);
					return null;
				}
			}
			JournalLogger.logError(28,28,new String[] { className, pkg, null });
		} catch (Throwable t) {
			JournalLogger.logError(28, 28, new String[] { className, pkg,
				t.getClass().getName() });
		}
		return null;
	}	
	
    /**
     * Offline the file is nsplugins.cnf under the directory from
     * watt.server.packages.nsplugins.dir plus the package name; online it is in the package config
     * directory. Returns the vector stored under nsplugins, null when the file is absent, and null
     * with an error log when it cannot be decoded.
     */
    public static Vector getPluginConfig(String pkgName) {
		File config = null;
		if (isOffline()) {
			String pluginsDir = System.getProperty("watt.server.packages.nsplugins.dir");
			config = new File(new File(pluginsDir, pkgName), "nsplugins.cnf");
		} else {
			config = new File(Server.getResources().getPackageConfigDir(pkgName), 
				"nsplugins.cnf");
		}
		if (config.exists()) {
            IDataXMLCoder coder = new IDataXMLCoder();
            Vector plugins = null;
			try {
                IData data = coder.decode(new FileInputStream(config));
                IDataSharedCursor cursor = data.getSharedCursor();
                cursor.first("nsplugins");
                plugins = (Vector)cursor.getValue();
                cursor.destroy();
			} catch (Throwable t) {
				JournalLogger.logError(26, 28, pkgName);
			}
			return plugins;
		}
		return null;
	}
		
	/**
	 * Retrieve information about a particular plugin whose service style
	 * (svc_type) is "typeName". Note this is used for both record style plugins
	 * (such as adapters) and all other plugins (such as WebTap).
	 * 
	 * @param typeName
	 *            the svc_type (adapter only)
	 * @param locale
	 *            the locale used for localizing the result ( may be null)
	 * @return the IData tree describing the plugin info. This can be nested
	 */
	public static IData getPluginInfo(String typeName, Locale locale) {
		// Only node plugin factories carry display data; other or unknown types give null. The
		// result holds plugin_display_name and plugin_display_info for the given locale.
		if (typeName == null) 
		{
			return null;
		}
		NodeFactory nf = NodeMaster.getFactory(typeName);
		if ((nf != null) && (nf instanceof NSPluginNodeFactory)) {
			NSPluginNodeFactory pnf = (NSPluginNodeFactory) nf;
			IData pluginData = IDataFactory.create();
			IDataCursor idc = pluginData.getCursor();
			IDataUtil.put(idc, "plugin_display_name", pnf
					.getDisplayName(locale));
			IDataUtil.put(idc, "plugin_display_info", pnf.getDisplayInfo(locale));
			idc.destroy();
			return pluginData;
		}
		return null;
	}
	
	/**
	 * Return a File corresponding to a node in the ns/ directory. The dir path
	 * may be created (if it doesn't already exist) if it doesn't already exist
	 * if "create" is true. This is intended for useby the ns factories when
	 * trying to locate ancillary files unique to a given node.
	 * 
	 * @param root
	 *            the ns/ directory
	 * @param node
	 *            a fully qualified NSName pointing to the leaf
	 * @param create
	 *            create the path if necessary
	 * @return the directory containing the node.
	 */	
	public static File getNSPath(File root, NSName node) {
		return getNSPath(root, node, false);
	}
	
	/**
	 * Maps the node's interface name to nested directories under root, so interface a.b becomes
	 * root/a/b; the leaf name is not part of the path. mkdirs runs only when create is set and the
	 * directory is absent, and its result is not checked.
	 */
	public static File getNSPath(File root, NSName node, boolean create) {
		String rpath = node.getInterfaceName().toString().replace('.',
				File.separatorChar);
		File dir = new File(root, rpath);		
		if(!dir.exists() && create) {
			dir.mkdirs();
		}		
		return dir;
	}
	
	/**
	 * Should we backup the .ndfs and manifests? (dev. feature)
	 * 
	 * @return backup
	 */
	public static boolean backupNodes() {
		// Reflects the system property as of the latest registerBaseService call.
		return gBackup;
	}	
	
	/**
	 * create a node from a name, factory type and a node definition values
	 */
	public static NSNode createNode(Package pkg, NSName name, Values nodeDef) throws ServiceSetupException {						
		// Picks the factory in this order: svc_type, then a record, field or schema key, then
		// node_type; a definition with both record and node_type uses the record factory. Java
		// services whose svc_subtype is webtap are skipped with a debug log. With no factory, null
		// is returned, logged at debug level for widl types and as an error otherwise. A null name
		// throws; a null definition logs and returns null.
		if (name == null) {
			throw new ServiceSetupException(ServiceSetupExceptionBundle.class, 
				ServiceSetupExceptionBundle.SVC_NAME_MISSING, "");
		}
		NodeFactory factory = null;
		if (nodeDef == null) {
			JournalLogger.logError(10, 28, "unknown", name.toString());
			return null;
		}
		String sType = nodeDef.getString("svc_type");
		String nType = nodeDef.getString("node_type");
		// pick the factory from the svc_type, the record/field/schema
		// keys or the node_type
		if (sType != null) {
			factory = NodeMaster.getFactory(sType);
		} else if (nodeDef.getString("record") != null) {
			factory = NodeMaster.getFactory("record");
		} else if (nodeDef.getString("field") != null) {
			factory = NodeMaster.getFactory("field");
		} else if (nodeDef.getString("schema") != null) {
			factory = NodeMaster.getFactory("schema");
		}else {
			// see if it's a plugin or unknown for now let it fall through ...
			if (nType != null) {
				factory = NodeMaster.getFactory(nType);
			}
		}

		if (sType != null) {
			if(sType.startsWith("java") 
				&& "webtap".equals(nodeDef.getString("svc_subtype"))) {
					Object[] logArgs = {nodeDef.getString("svc_subtype"), name.toString(), pkg.getName()};
					JournalLogger.logDebug(30, 28, logArgs);
					return null;
				
			}
		}
		
		if (factory != null) {
			return factory.createFromNodeDef(pkg, name, nodeDef);
		} else {
			if (sType != null && sType.startsWith("widl")) {
				Object[] logArgs = {sType, name.toString(), pkg.getName()};
				JournalLogger.logDebug(30, 28, logArgs);
			} else {
				JournalLogger.logError(10, 28, sType, name.toString());
			}		
			return null;
		}
	}
	
    /**
	 * register a basic service having the pkg-unique name "key" with the
	 * correct package based on the NSName "name". (Commit changed on disk as
	 * well.)
	 */
    public static void registerBaseService(Package pkg, BaseService svc)
			throws ServiceSetupException {
		// Validates but commits nothing to disk.
		registerBaseService(pkg, svc, false, true);
	}

	/**
	 * register a basic service having the pkg-unique name "key" with the
	 * correct package based on the NSName "name". Optionally commit changed on
	 * disk as well. This variety is used to load the service.
	 */
	public static void registerBaseService(Package pkg, BaseService svc,
			boolean commitToDisk) throws ServiceSetupException {
		// Validates, and commits only when asked.
		registerBaseService(pkg, svc, commitToDisk, true);
	}
	
	/**
	 * Registers svc under pkg, replacing this package's earlier service of the same type. Cache
	 * and prefetch are switched on only online, and the service is a system service exactly when
	 * the package manifest says so. A name owned by another package, or reused here by a service
	 * of another type, is recorded as failed and rethrown. Other ServiceSetupExceptions and any
	 * Error only mark the service unavailable with the message and record it as not loaded.
	 */
	public static synchronized void registerBaseService(Package pkg, BaseService svc,
			boolean commitToDisk, boolean validate) throws ServiceSetupException {
		boolean floatup = false; 
		PackageState pkgstate = pkg.getState();	
		JournalLogger.logDebugPlus (1,1,26, svc.getNSName().toString()); 
		if(!gOffline && svc.isCacheEnabled())
		{
			svc.enableCache();
		}
		if (!gOffline && svc.isPrefetchEnabled()) {
			svc.enablePrefetch();
		}
		svc.setPackageName(pkg.getName());
		gBackup = System.getProperty("watt.server.ns.backupNodes", "false")
				.equals("true");
		// services of system packages are system services
		svc.setSystemService(pkg.getManifest().isSystemPkg());
		
        // The existing service is looked up before the old node may be deleted below.
        BaseService bs = Namespace.getService(svc.getNSName());
		try {			
            NSNode loadedNode = Namespace.current().getNode(svc.getNSName());
            if (loadedNode != null) {
                Package pkg2 = (Package) loadedNode.getPackage();
                if(!pkg.getName().equals(pkg2.getName())) {
					// floatup marks the two name-conflict errors that must reach the caller after
					// being recorded.
					floatup = true;
					throw new ServiceSetupException(
							ServiceSetupExceptionBundle.class, 
							ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED,
							"", pkg2.getName());
                }
                if (bs != null) {
					if (!svc.getServiceType().equals(bs.getServiceType())) {
						floatup = true;
						Object args[] = { svc, pkg2.getName() };
						throw new ServiceSetupException(
								ServiceSetupExceptionBundle.class,
								ServiceSetupExceptionBundle.SVC_NAME_ALREADY_USED,
								"", args);
					}
					else {
						try {
							// get rid of the old service
							Namespace.current().deleteNode(bs.getNSName(),
									false, null);
                        } catch (Exception e) {
							throw new ServiceSetupException(e);
                        }
					}
				}
			}

			// Apply dynamic service properties
			if(!svc.isSystemService() && MapUtils.isNotEmpty(dynamicServicesProperties) && dynamicServicesProperties.containsKey(svc.getNSName().getFullName())) {
				boolean servicePropertiesUpdated = updateDynamicServiceProperties(svc);
				if(servicePropertiesUpdated) {
					commitToDisk = true;
				}
			}
			
			// put the node back in the namespace
			try {
				Namespace.current().putNode(svc, false, pkg);
			} catch (Exception e) {											  
				throw new ServiceSetupException(e);
			}

                // keep a list in the package to track the service, but don't
                // commit to disk (where expected)
			if (commitToDisk) {
				// Only committed services are kept in the package's service info.
				pkg.setServiceInfo(svc.getNSName(), svc);
			}
			
            // if this is a java service, validate it ([Re]compile)
			if (svc.getServiceType().isJavaService()) {
				// Java services are validated unless the server evaluates lazily, in which case
				// only their ACL is set up; flow services are saved when committing and validated
				// when asked.
				if (!Server.isLazyEval() && validate ) {
					((JavaService) svc).validate();
				} else if (Server.isLazyEval() ) {
					svc.initAcl();
				}
			} else if (svc.getServiceType().isFlowService()) {
                // if flow, save it to disk (if requested)
				if (commitToDisk) {
					FlowManager.saveFlow(svc);
				}
				if (validate ) {
					((FlowSvcImpl) svc).validate();
				}
			}

			// Recorded as loaded only after every step above succeeded.
			pkgstate.setLoaded(svc.getNSName());
		} catch (Error err) {
			// something bad and unexpected has happened...
			String msg;
			// An Error's message may be null, so its toString stands in, and the localized message
			// falls back to that.
			if ((msg = err.getMessage()) == null)
				msg = err.toString();
			String locMsg = err.getLocalizedMessage();
			if (locMsg == null)
				locMsg = msg;
			JournalLogger.logError(2, 26, svc.getNSName().toString(), locMsg);
			svc.setAvailable(false);
			svc.setLoadErr(locMsg);
			pkgstate.setNotLoaded(svc.getNSName(), locMsg);
        } catch (ServiceSetupException sse) {
        	Server.logError(sse);
			// something bad and unexpected has happened...
			JournalLogger.logError(2, 26, svc.getNSName().toString(), sse
				.getLocalizedMessage());
			svc.setAvailable(false);
			svc.setLoadErr(sse.getMessage());
			pkgstate.setNotLoaded(svc.getNSName(), sse);
			if (floatup) {
                throw new ServiceSetupException(sse);
            }
        }
	}

    /**
	 * Completely remove a service from its package and from the namespace.
	 */
	public static void removeService(Package pkg, NSName sn)
			throws ServerException {
		// Detaches the service from the package's service info and load status before deleting it
		// permanently from the Namespace.
		PackageState pkgstate = pkg.getState();
		// get rid of it from being part of the package
		pkg.setServiceInfo(sn, null);
		// get rid of any load status
		pkgstate.removeLoaded(sn);
		pkgstate.removeNotLoaded(sn);
		// delete the service. This handles all removal from the namespace and
		// package for us.
		deleteService(sn);
	}

	/**
	 * Completely remove a service from the namespace. Permanently.
	 */
	public static void deleteService(NSName name) {
		// Permanent deletion, which also writes the info log entry.
		deleteService(name, true);
	}

	/**
	 * 
	 * Completely remove a service from the namespace with option to keep
	 * readonly nodes.
	 */
	public static void deleteService(NSName name, boolean permanent) {
		// Any failure is swallowed and written only to the debug log; the info entry appears only
		// for a permanent deletion that succeeded.
		try {			
			Namespace.current().deleteNode
				(name, permanent);
			if (permanent) {
				JournalLogger.logInfo(54, 28, name.toString());
			}
		} catch (Throwable e) {
			JournalLogger.logDebugPlus (1, 23, 28, e);
		}
	}

	/**
	 * PackageManager.registerService
	 * 
	 * Register a new service based on a node definition and a implementation
	 * the service will be put on the disk too.
	 */
	public static NSService registerService(String pkgname, NSName name,
			boolean validate, NSServiceType impltype, String parm1, String parm2)
			throws ServiceSetupException {
		// Same as the full form with no extra node values.
		return registerService(pkgname, name, validate, impltype, parm1, parm2,
				null);
	}

	/**
	 * Registers a service; for Java services parm1 and parm2 are the Java
	 * class and method.
	 */
	public static NSService registerService(String pkgname, NSName name,
			boolean validate, NSServiceType impltype, String parm1,
			String parm2, Values vals) throws ServiceSetupException {
		// A given vals is modified in place. Spec services get svc_type spec, and Java services
		// get svc_type java plus, when parm1 is set, java_data with class parm1 and method parm2.
		// A flow service without flow.xml has an empty flow written and logged, and null is
		// returned without registering a node. Otherwise the node is registered with commit to
		// disk and audited per service kind if the package is enabled; a disabled package throws
		// UNABLE_TO_REG_SVC. pkgname must name a registered package.
		NSNode node;
		Values implvals, nodeVals = null;
		// get the package
		Package pkg = getPackage(pkgname);
		PackageState pkgstate = pkg.getState();	
		PackageStore store = pkg.getStore();
		boolean create = true;

		// first deal with java/flow vs. spec
		if (vals == null) {
			nodeVals = new Values();
		} else {
			nodeVals = vals;
		}

		if (impltype.isSpecService()) {
			nodeVals.put("svc_type", "spec");
		}

		if (impltype.isJavaService()) {
			if (parm1 != null) {
				implvals = new Values();
				implvals.put("class", parm1);
				implvals.put("method", parm2);
				nodeVals.put("java_data", implvals);
			}
			nodeVals.put("svc_type", "java");
        }
		else if (impltype.isFlowService()) {
			File flowDir = store.getNodePath(name);
			File flow = new File(flowDir, "flow.xml");
			if (!flow.exists()) {
				FlowRoot fr = new FlowRoot(new Values());
				FlowManager.saveFlow(pkg, fr, name);
				JournalLogger.logInfo(53, 28, name.toString());
				create = false;
			}
		}
		if (create) {
			// create a node from the node definition
			node = createNode(pkg, name, nodeVals);
			// A node that is null or not a BaseService falls through, and null is returned.
			if ( node != null && node instanceof BaseService ) {
				if ( pkgstate.isEnabled() ) {
					// now register it back into the namespace
					registerBaseService(pkg, (BaseService) node, true, validate);
					// Log the service creation to logger
					JournalLogger.logInfo(53, 28, name.toString());

					if (AuditLogManager.isSecurityLogEnabled()) {
						if (impltype.isFlowService()) {
							AuditLogManager.securityLog(secEventType, "40",
									SUCCESS, new Object[]{name.toString(),pkgname});
						} else if (impltype.isJavaService()) {
							AuditLogManager.securityLog(secEventType, "41",
									SUCCESS, new Object[]{name.toString(),pkgname});
						} else if (impltype.isSpecService()) {
							AuditLogManager.securityLog(secEventType, "276",
									SUCCESS, new Object[]{name.toString(),pkgname});
						} else {
							AuditLogManager.securityLog(secEventType, "288",
									SUCCESS, new Object[]{name.toString(),pkgname});
						}
					}
					return (BaseService) node;
				} else {
					throw new ServiceSetupException(
							ServiceSetupExceptionBundle.class, 
							ServiceSetupExceptionBundle.UNABLE_TO_REG_SVC,
							"", pkgname);
				}
			}
		}
		return null;
	}

	/**
	 * PackageManager.savePackageConfiguration(name)
	 * 
	 * Save the package manifest to disk.
	 */
	public static synchronized void savePackageConfiguration(String pkgname) {
		// An unknown name reaches the Package form as null, which returns at once.
		savePackageConfiguration(getPackage(pkgname));
	}

	/**
	 * PackageManager.savePackageConfiguration(pkg)
	 * 
	 * Save the package manifest to disk, keeping the previous one as
	 * manifest.bak. A missing manifest is created, together with a README.md
	 * for non-system packages.
	 */
	public static synchronized void savePackageConfiguration(Package pkg) {
		// Writes the manifest as XML after deleting any manifest.bak and renaming the current
		// manifest.v3 to it. A package without a manifest gets a new 1.0 manifest with a created
		// date, and only then, and only for non-system packages, a README.md. changed is cleared
		// only after a successful write; write errors are logged, not thrown.
		if (pkg == null) {
			return;
		}
		Manifest manifest = pkg.getManifest();
		PackageStore store = pkg.getStore();
		boolean isCreateReadMe = false;
		if (manifest == null) {
			manifest = new Manifest(new Values());
			manifest.setVersion("1.0");
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-YYYY HH:mm:ss z");
			manifest.setCreatedDate(formatter.format(Calendar.getInstance().getTime()));
			pkg.setManifest(manifest);
			isCreateReadMe = true;
		}
		if(manifest.getVersion() == null)
		{
			manifest.setVersion("1.0");
		}
		Coder coder = new XMLCoder(true);
		File backfile = new File(store.getPackageDir(), MANIFEST_V3_BACK);
		File savefile = new File(store.getPackageDir(), MANIFEST_V3_INIT);
		// If the rename succeeds and the write then fails, only manifest.bak remains, which
		// getManifest falls back to.
		if (savefile.exists()) {
			backfile.delete();
			savefile.renameTo(backfile);
		}


		try {
			coder.writeToFile(savefile, manifest.getValues());
			pkg.setChanged(false);
		} catch (Exception e) {
			JournalLogger.logError(11, 28, e.getMessage());
		}
		try{
		// create README.md for git
		if (!pkg.isSystemPackage() && isCreateReadMe ){
			createGitREADME(manifest.getValues(), store);
		}
		}catch(IOException e){
			JournalLogger.logError(11, 28, e.getMessage());
		}
	}

	/**
	 * create the git friendly README.md file
	 *
	 * @param values the manifest values
	 * @param store the package store
	 *  
	 */
	public static void createGitREADME(Values values, PackageStore store) throws IOException {
		// Does nothing when either argument is null or README.md already exists. The file holds a
		// heading with the trimmed package name, a description line when the manifest has one, and
		// a fixed paragraph pointing to the manifest and the package home page.
		if (values == null || store == null)
			return;
		File readmeMD = new File(store.getPackageDir(), README_MD);
		if (readmeMD.exists())
			return;
		readmeMD.createNewFile();

		String title = store.getName().trim();
		IDataMap manData = new IDataMap(values);
		String description = manData.getAsString("description");

		StringBuilder sb = new StringBuilder();
		sb.append("# Package Name : " + title + "\n");
		if (!Strings.isEmpty(description)){
			sb.append("## Package Description :: " + description + "\n");
		}
			
		sb.append(	"This is a "
					+ "webMethods package and requires a webMethods Integration Server to host it. "
					+ "Package versioning and configuration can be found in the package [manifest](./"
					+ title + "/manifest.v3) file. "
					+ "Service and API documentation is available on the package's home page http://&lt;server&gt;:&lt;port&gt;/&lt;packagename>.");
		FileWriter fw = new FileWriter(readmeMD);
		fw.write(sb.toString());
		fw.flush();
		fw.close();
	}

	/**
	 * Show/hide a package to the outside world
	 */
	public static boolean hidePackage(String pkgName, boolean isHidden) {
		// Updates both the in-memory state and the manifest's hidden property (yes or no), then
		// saves; false only for an unknown package.
		Package pkg = getPackage(pkgName);

		if (pkg == null)
			return false;

		Manifest man = pkg.getManifest();
		PackageState pkgstate = pkg.getState();

		if (isHidden) {
			pkgstate.setHidden(true);
			man.setProperty("hidden", "yes");
		} else {
			pkgstate.setHidden(false);
			man.setProperty("hidden", "no");
		}

		savePackageConfiguration(pkg);
		return true;
	}

	/**
	 * call-through to enabling packages with no logical enable/disable
	 */
	public static boolean enablePackage(String pkgName) {
		// Not logical, so the enabled flag is written to the manifest file.
		return enablePackage(pkgName, false);
	}

	/**
	 * Enable a package from within the server (runtime maint.) Enable package
	 * sets enabled="true" in the manifest.v3 for the package (unless the
	 * enable is logical), loads it and runs its startup services.
	 */
	public static boolean enablePackage(String pkgName, boolean isLogical) {
		// Checks license and required packages, marks the manifest enabled, saves it unless
		// isLogical, reloads the package and runs startup services only if the reloaded package
		// reports enabled. Each outcome is audited with its own code when security logging is on.
		// A failed check returns false before the manifest is touched.
		Package pkg = PackageManager.getPackage(pkgName);

		if (pkg == null) {
            //reporting start of enablePackage failure if package doesn't exist.
            if (AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog(secEventType, "117", FAILURE, new Object[]{pkgName});
            }

			return false;
		}

		boolean valid = packageIsValid(pkg);

		if (!valid) {
            // reporting enablePackage failure when package is not Valid.
            if (AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog(secEventType, "116", FAILURE, new Object[]{pkgName});
            }

			return false;
		}

		Manifest man = pkg.getManifest();
		PackageState pkgstate = pkg.getState();

		man.setEnabled(true);
		// if we don't do this on new packages then the load will
		// not occur
		if (!isLogical) {
			// With isLogical the enabled flag changes only in memory, and the manifest file keeps
			// its previous value.
			savePackageConfiguration(pkg);
		}

		loadPackage(pkgName);
		// loadPackage builds a new Package object, so the package is fetched again before its
		// state is used.
		pkg = PackageManager.getPackage(pkgName);
		pkgstate = pkg.getState();
		PackageLicenseManager.setPackageState(pkgName, pkgstate);
		
		// run startup services only if the package is enabled successfully.
		if (isEnabled(pkgName)) {
		    runStartupServices(pkg);
            // The quiesce handler records packages enabled at runtime; runStartupServices() and
            // runAdminServices skip packages it reports as enabled.
            quiesceHandler.addEnabledPackage(pkgName);
                    // reporting enablePackage Success.
            if (AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog(secEventType, "118", SUCCESS, new Object[]{pkgName});
            }
			return true;
		} else {
			return false;
		}
	}

	public static boolean packageIsValid(Package pkg) {
		// check licensing
		Manifest man = pkg.getManifest();
		String pkgName = pkg.getName();
		// A license refusal calls disablePackage with disableDependents set and returns false.
		// Each requires entry must then name a registered, enabled package whose version meets the
		// requirement; the first that does not is logged as critical and false is returned.
		boolean valid = PackageLicenseManager.loadPackage(pkgName);
		
		if(!valid) {
			PackageManager.disablePackage(pkgName, true, false);
			return false;
		}

		// check that the required packages are loaded, enabled and of a
		// matching version
		Vector reqList = man.getRequires();
		if (reqList != null) {
			Manifest.Requires req;
			for (int i = 0; i < reqList.size(); i++) {
				req = (Manifest.Requires) reqList.elementAt(i);
				Package reqPkg = PackageManager.getPackage(req.getPackage());
				if (reqPkg == null) {
					JournalLogger.logCritical(6, 28, pkgName);
					JournalLogger.logInfo(7, 28, req.getPackage(), req.getVersion().trim());
					return false;
				}
				PackageState reqPkgstate = reqPkg.getState();
				if (!reqPkgstate.isEnabled()) {
					JournalLogger.logCritical(6, 28, pkgName);
					JournalLogger.logInfo(7, 28, req.getPackage(), req.getVersion().trim());
					return false;
				}
				boolean match = checkDependencyVersion(req.getVersion(), reqPkg.getVersion());
				if (!match) {
					JournalLogger.logCritical(6, 28, pkgName);
					JournalLogger.logInfo(7, 28, req.getPackage(), req.getVersion().trim()); 
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * call-through to disable packages with no logical enable/disable
	 */
	public static boolean disablePackage(String pkgName) {
		// Disables only this package and writes the change to the manifest file.
		return disablePackage(pkgName, false, false);
	}

	/**
	 * checks if the given operation like enable or disable or delete will
	 * impact the dependant packages
	 * 
	 * @param pkgName
	 * @param operation
	 * @return
	 */
	public static boolean isDependantFor(String pkgName, String operation) {
		// Treats the names from getPredecessors as possible dependants. For each registered one
		// with a manifest it finds that manifest's requires entry for pkgName. It counts the
		// package when it is enabled and the required version is met by the target's version,
		// which defaults to 1.0 when the target or its manifest is absent. If any match, one info
		// entry is logged, for example: Cannot disable Foo. Enabled packages [Bar] depend on Foo.
		boolean dpndantExst = false;
		String[] dependants = getPredecessors(pkgName);
		Package targetPkg = PackageManager.getPackage(pkgName);
		String targetVersion = "1.0";
		if(targetPkg != null)
		{
			Manifest targetManifest = targetPkg.getManifest(); 
			if(targetManifest != null)
			{
				targetVersion = targetManifest.getVersion();
			} 
		}

		if (dependants != null) {
			int dSize = dependants.length;
			List<String> pkgList = new ArrayList<String>();
			String dependentVersion = "1.0";
			for (int index = 0; index < dSize; index++) {
				Package pkg = PackageManager.getPackage(dependants[index]);
				if (pkg != null) {
					Manifest manifest = pkg.getManifest();
					if (manifest != null) {
						Vector requires = manifest.getRequires();
						Manifest.Requires mr = null;
						if (requires != null && requires.size() > 0) {
							for (int i = 0; i < requires.size(); i++) {
								mr = (Manifest.Requires) requires.get(i);

								if (mr != null && pkgName != null
										&& pkgName.equals(mr.getPackage())) {
									dependentVersion = mr.getVersion();
									break;
								}
							}
						}

						if (manifest.isEnabled()
								&& checkDependencyVersion(dependentVersion,
										targetVersion)) {
							pkgList.add(pkg.getName());
							dpndantExst = true;
						}

					}
				}
			}
			if (dpndantExst) {
				// Placeholder 0 is the lower-cased operation, 1 the package name and 2 the list of
				// matching package names.
				String pattern = "Cannot {0} {1}. Enabled packages {2} depend on {1}";
				Object[] args = new Object[] { operation.toLowerCase(), pkgName,
						pkgList.toString() };
				String message = MessageFormat.format(pattern, args);
				JournalLogger.logInfo(9999, 28, message);
			}
		}
		return dpndantExst;
	}

	/**
	 * Disable a package from within the server (to support runtime maint.)
	 * Disabling a package sets enabled="false" in the manifest.v3 for the
	 * package (unless the disable is logical).
	 * 
	 * Package flush also un-registers all the services and package listeners
	 * from the memory (but does not remove them from disk).
	 */
	public static boolean disablePackage(String pkgName, boolean disableDependents, boolean isLogical) {
		// The lock covers pkgName alone, or the whole collected set when disableDependents is set;
		// if any name is already held, the call is audited as a failure and returns false. With
		// disableDependents each enabled member of the set is passed, in reverse load order, to a
		// nested disablePackage call without dependents. Otherwise this package alone is shut down
		// and flushed.
		Vector<String> allPreds = new Vector<String>();		
		if (disableDependents) {
			getAllPredecessors(pkgName, allPreds);
        }
		// Fail if any of the packages is currently being loaded
		if (!lockPackages(pkgName, allPreds)) {
			// reporting disablePackage Failure. Package laoding is in progress.
			if (AuditLogManager.isSecurityLogEnabled()) {
				AuditLogManager.securityLog(secEventType, "119", FAILURE, new Object[]{pkgName});
			}
			return false;
		}
		
		try {
			// unload the dependent packages first before unloading the main
			// package
			if (disableDependents) {
				String[] order = getLoadOrder();
				for (int i = order.length - 1; i >= 0; i--) {
					if (allPreds.contains(order[i])
							&& PackageManager.getPackage(order[i])
								.getState().isEnabled()) {
						disablePackage(order[i], false, isLogical);
					}
				}
			} else {
				// disable the base package and flush it from memory
				JournalLogger.logDebugPlus (0, 34, 28, pkgName);
				Package pkg = PackageManager.getPackage(pkgName);				
				PackageState pkgstate = pkg.getState();			
				// Shutdown services run before the flush because runShutdownServices looks them up
				// in the Namespace, so they must still be registered.
				runShutdownServices(pkg);
				// The flush passes removeLocks true and keeps the package registered in the
				// Namespace.
				flushPackage(pkg, false, true, Namespace.current().getNodes(pkg));
				if (pkg != null) {
					pkgstate.setEnabled(false);
					PackageLicenseManager.setPackageState(pkgName, pkgstate);					
				}
				Manifest man = pkg.getManifest();
				man.setEnabled(false);
				// With isLogical only the in-memory manifest is marked disabled.
				if(!isLogical) {
					savePackageConfiguration(pkg);	
				}
				quiesceHandler.removeEnabledPackage(pkgName);
			}
			
		} finally {
			// only unlock it after ALL shutdown services have a "chance"
			// to complete
			unlockPackages(pkgName, allPreds);
			// Runs after the same set that was locked has been released; the package's whitelist
			// file is then removed from WhiteListClassChecker, and any error there is ignored.
			OutboundPasswordAdministrator.removePkgPassMan(pkgName);
			try{
				File whiteListfile = new File(Server.getResources().getPackageConfigDir(pkgName), "whitelistclasses.xml");
				if (whiteListfile.exists()) {
					WhiteListClassChecker.remove(whiteListfile);	
				}
			}catch(Exception e){}
			
		}
		// reporting disablePackage Success.
		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog(secEventType,"120",SUCCESS, new Object[]{pkgName});
		}
		return true;
	}

	
	/**
	 * Clears the quiesced flag and reloads the package with a refresh that includes related
	 * packages; the audit entry reports success whatever the load result.
	 */
	public static void resumePackage(String packagename) {
		Package pkg = PackageManager.getPackage(packagename);
		if (pkg != null) {
			pkg.getState().setQuiesced(false);
		}
		loadPackage(packagename, true);
		// reporting resumePackage Success.
		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog("PACKAGES", "121",
					SUCCESS, new Object[]{packagename});
		}
	}
	
	/**
	 * Only an enabled package is quiesced. Its shutdown services run and it is marked disabled and
	 * quiesced in memory, but the manifest file is not saved and its nodes stay registered;
	 * quiesceAllPackages flushes them afterwards.
	 */
	public static void quiescePackage(String pkgName) {
		Package pkg = PackageManager.getPackage(pkgName);
		if (pkg == null || !pkg.getState().isEnabled()) {
			return;
		}
		JournalLogger.logDebugPlus (0, 34, 28, pkgName);
		runShutdownServices(pkg);
		pkg.getState().setEnabled(false);
		PackageLicenseManager.setPackageState(pkgName, pkg.getState());
		Manifest man = pkg.getManifest();
		man.setEnabled(false);
		pkg.getState().setQuiesced(true);
		// reporting quiescePackage Success.
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType,"122",SUCCESS, new Object[]{pkgName});
        }
		OutboundPasswordAdministrator.removePkgPassMan(pkgName);
	}
	
	/**
	 * WmRoot and WmAdmin, in any case, and any name that is a key in exclusions are left alone.
	 */
	public static void resumeAllPackages(Values exclusions) {
		Package[] pkgs = PackageManager.getAllPackages();		
		for (int i = 0; i < pkgs.length; i++) {
			String pkg = pkgs[i].getName();
			if (!pkg.equalsIgnoreCase("wmroot") && !pkg.equalsIgnoreCase("wmadmin") &&
					(exclusions == null || !exclusions.containsKey(pkg))) {
				resumePackage(pkg);	
			}			
		}		
	}
	
	/**
	 * Each eligible package is quiesced and then flushed without being removed from the Namespace.
	 */
	public static void quiesceAllPackages(Values exclusions) {
		Package[] pkgs = PackageManager.getAllPackages();
		for (int i = 0; i < pkgs.length; i++) {
			String pkg = pkgs[i].getName();
			if (!pkg.equalsIgnoreCase("wmroot") && !pkg.equalsIgnoreCase("wmadmin") &&
					(exclusions == null || !exclusions.containsKey(pkg))) {
				quiescePackage(pkg);
				flushPackage(pkgs[i], false);
			}
		}
	}
	
	/**
	 * False for an unknown package or one without state.
	 */
	public static boolean isEnabled(String pkgName) {
		Package pkg = PackageManager.getPackage(pkgName);
		return (pkg != null && pkg.getState() != null && pkg.getState().isEnabled());
	}
	
	/**
	 * For example, a file whose templates record holds page.html with encoding UTF-8 returns UTF-8
	 * for page.html. Returns null for an unknown package, an absent or empty file, a read error or
	 * a file with no entry for filename.
	 */
	public static String getTemplateEncoding(String pkgname, String filename) {
		Package pkg = PackageManager.getPackage(pkgname);
		Values v;

		if (pkg == null)
			return null;
		File configDir = Server.getResources().getPackageConfigDir(pkg.getName());
		File config = new File(configDir, TEMPLATES_CNF);
		Values vals;
		try {
			vals = load_template_enc(config);
		} catch (IOException ioe) {
			return null;
		}
		if (vals == null) {
			return null;
		} else {
			Values templates = vals.getValues("templates");
			if (templates == null)
				return null;
			else {
				if (templates.containsKey(filename)) {
					v = (Values) templates.getValue(filename);
					String encoding = (String) v.getValue("encoding");
					return encoding;
				}
				else
					return null;
			}
		}
	}	
	
	/**
	 * Creates the file, the templates record and the file entry as needed, then writes the whole
	 * file back; read and write errors are ignored silently.
	 */
	public static void setTemplateEncoding(String pkgname, String filename, String encoding) {
		Package pkg = PackageManager.getPackage(pkgname);
		Values v;

		if (pkg == null)
			return;
		File configDir = Server.getResources().getPackageConfigDir(pkg.getName());
		File config = new File(configDir, TEMPLATES_CNF);
		Values vals;
		try {
			vals = load_template_enc(config);
		} catch (IOException ioe) {
			return;
		}
		if (vals == null) {
			vals = new Values();
		}
		Values templates = vals.getValues("templates");
		if (templates == null) {
			templates = new Values();
		}
		if (templates.containsKey(filename)) {
			v = (Values) templates.getValue(filename);
			v.setValue("encoding", encoding);
		} else {
			v = new Values();
			v.setValue("encoding", encoding);
			templates.setValue(filename, v);
			vals.setValue("templates", templates);
		}
		try {
			_save_template_enc(config, vals);
		} catch (IOException e) {
		} 
	}
	
	/**
	 * Writes the file back even when filename had no entry; an unknown package or an absent file
	 * does nothing.
	 */
	public static void removeTemplateEncoding(String pkgname, String filename) {
		Package pkg = PackageManager.getPackage(pkgname);	

		if (pkg == null)
			return;
		File configDir = Server.getResources().getPackageConfigDir(pkg.getName());
		File config = new File(configDir, TEMPLATES_CNF);
		Values vals;
		try {
			vals = load_template_enc(config);
		} catch (IOException ioe) {
			return;
		}
		if (vals == null) {
			return;
		}
		Values templates = vals.getValues("templates");
		if (templates == null) {
			return;
		}
		if (templates.containsKey(filename)) {
			templates.remove(filename);
		}
		try {
			_save_template_enc(config, vals);
		} catch (IOException e) {
		} 
	}
	/**
	 * An absent, empty or non-regular file gives null; OID use is turned off here and in
	 * _save_template_enc alike, so reader and writer agree.
	 */
	private static Values load_template_enc(File file) throws IOException {
		if (file.exists() && file.isFile() && file.length() > 0) {
			XMLCoder coder = new XMLCoder(true);
			coder.setUseOIDs(false);
			return coder.readFromFile(file);
		} else {
			return null;
		}
	}	
	
	protected static void _save_template_enc(File file, Values vals) throws IOException {
		XMLCoder coder = new XMLCoder(true);
		coder.setUseOIDs(false);
		coder.writeToFile(file, vals);
	}	
	
	/**
	 * A listener equal to one already registered is not added again.
	 */
	public static void addPackageListener(PackageListener pl) {
		if (!gPackageListenerList.contains(pl)) {
			gPackageListenerList.add(pl);
		}
	}

	public static void removePackageListener(PackageListener pl) {
		gPackageListenerList.remove(pl);
	}

	/**
	 * Listeners are called in registration order, and an exception from one is logged without
	 * stopping the rest; the preload, preunload and postunload runs use logError, while the
	 * postload run calls Server.logError even offline.
	 */
	public static void runPackageListenersPreload(String pkgName) {
		PackageListener pl;
		for (Iterator it = gPackageListenerList.iterator(); it.hasNext();) {
			pl = (PackageListener) it.next();
			try {
				pl.preload(pkgName);
			} catch (Throwable tr) {
				logError(tr);
			}
		}
	}

	public static void runPackageListenersPostload(String pkgName) {
		PackageListener pl;
		for (Iterator it = gPackageListenerList.iterator(); it.hasNext();) {
			pl = (PackageListener) it.next();
			try {
				pl.postload(pkgName);
			} catch (Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	public static void runPackageListenersPreunload(String pkgName) {
		PackageListener pl;
		for (Iterator it = gPackageListenerList.iterator(); it.hasNext();) {
			pl = (PackageListener) it.next();
			try {
				pl.preunload(pkgName);
			} catch (Throwable tr) {
				logError(tr);
			}
		}
	}

	public static void runPackageListenersPostunload(String pkgName) {
		PackageListener pl;
		for (Iterator it = gPackageListenerList.iterator(); it.hasNext();) {
			pl = (PackageListener) it.next();
			try {
				pl.postunload(pkgName);
			} catch (Throwable tr) {
				logError(tr);
			}
		}
	}

	// Initialization Service Management
	// ---------------------------------------------------------------------
	// This segment has methods for running the startup and shutdown
	// services configured with each package.
	// ---------------------------------------------------------------------

	/**
	 * runs the startup services specified by their respective packages, in
	 * load order. If the server is started in Safe Mode, only startup services
	 * in WmRoot and WmAdmin will be run.
	 */
	public static void runStartupServices() {
		// With isSafeBoot only WmRoot's and WmAdmin's startup services run. Otherwise packages run
		// in load order, skipping those doLoadPkg rejects and those the quiesce handler already
		// enabled, and only enabled packages run. false is passed, so listeners and URL aliases
		// are not started here; runAdminServices handles them by name with the same skip rule.
		String[] pkgs = getLoadOrder();
		if (isSafeBoot) {
			Package p = PackageManager.getPackage(ROOT_PKGNAME);
			runStartupServices(p, false);
			Package pAdmin = PackageManager.getPackage(ADMIN_PKGNAME);
			runStartupServices(pAdmin, false);
		} else {
			for (int i = 0; i < pkgs.length; i++) {
				if (!doLoadPkg(pkgs[i]) || quiesceHandler.isEnabledPackage(pkgs[i])) {
					continue;
				}
				Package p = PackageManager.getPackage(pkgs[i]);
				if ( p != null && p.getState().isEnabled() ) {
					runStartupServices(p, false);
				}
			}
		}
	}
	
	/**
	 * Also starts the package's listeners and URL aliases after its services.
	 */
	public static void runStartupServices(Package pkg) {
		runStartupServices(pkg, true);
	}
	
	/**
	 * run a specific package's startup services list.
	 */
	public static void runStartupServices(Package pkg, boolean startListenersAndAliases) {
		// Each startup service named by the package runs in list order as the admin user in a
		// session named startup. A name that is not registered, or belongs to another package, is
		// logged as an error and skipped. Postload listeners run afterwards in every case, even
		// when the package lists no startup services.
		if (pkg == null) {
			return;
		}
		Vector initializers = pkg.getStartupServices();
		Session ssn = new Session("startup", 0L, "Administrator");
		ssn.setUser(UserManager.adminUser);
		// for each startup service in the Priority init service list,
		// run it from the namespace with null inputs
		if (initializers != null) {
			for (int i = 0; i < initializers.size(); i++) {
				String sn = (String) initializers.elementAt(i);
				// retrieve the service from the namespace
				BaseService se = Namespace.getService(NSName.create(sn));
				if (se != null
						&& se.getPackageName().equalsIgnoreCase(pkg.getName())) {
					// In quiesce mode WmRoot's wm.server.tx:init startup service is skipped, and
					// only a debug entry is written.
					if (QuiesceModeManager.getInstance().isQuiesceMode()
							&& "WmRoot".equalsIgnoreCase(pkg.getName())
							&& "wm.server.tx:init".equalsIgnoreCase(sn)) {
						JournalLogger.logDebugPlus(908, 145);
					} else {
						JournalLogger.logInfo(12, 28, pkg.getName(), sn);
                        invokeService(se, ssn, 13);
					}
				} else {
					JournalLogger.logError(14, 28, pkg.getName(), sn);
				}
			}
		}
		runPackageListenersPostload(pkg.getName());
		if (startListenersAndAliases) {
			ListenerAdmin.processPackage(pkg, true);
			URLAliasAdmin.processPackage(pkg);
		}
        // Package key stores are loaded only when Server.inILive() is true; failures are logged.
        if (Server.inILive()) {
            try {
                ISKeyStoreManager.getInstance().loadPackageStores(pkg.getName());
            } catch (Exception e) { 
                JournalLogger.logError(62, 28, pkg.getName());      
                Server.logError(e);
            }
        }
	}

    /**
     * Never throws: an $error value in the result and any exception are both logged under
     * inErrMsgId.
     */
    private static void invokeService(final BaseService inSvc,
                                      final Session inSession,
                                      final int inErrMsgId) {
        try {
            final SessionInvoke sessInv = new SessionInvoke(inSession, UserManager.adminUser, inSvc.getNSName(), null, true);
            final String err = inSession.invoke(sessInv).getString("$error");
            if (err != null) {
                JournalLogger.logError(inErrMsgId, 28, err);
            }
        }
        catch (Exception e) {
            JournalLogger.logError(inErrMsgId, 28, e.toString());
        }
    }

	/**
	 * run all the shutdown services for all the packages, in the order reverse
	 * of server startup
	 */
	public static void runShutdownServices() {
		// Walks the load order backwards, so packages shut down in reverse of how they started;
		// each enabled package runs its shutdown services and then has its nodes unregistered.
		String[] pkgs = getLoadOrder();
		for (int i = pkgs.length - 1; i >= 0; i--) {
            Package p = PackageManager.getPackage(pkgs[i]);
            if ( p != null && p.getState().isEnabled() ) {
                runShutdownServices(p);
                unregisterPackageNodes(p);
            }
		}
	}

	/**
	 * WmRoot and WmPublic, matched exactly, keep their nodes. Other enabled packages unregister
	 * their own nodes in reverse orderNodes order; an error on one node is logged and the rest
	 * continue.
	 */
	static void unregisterPackageNodes(Package pkg){
        Package p = (Package) pkg;
        // avoid unregistering for WmRoot and WmPublic
        if (p.getName().equals("WmRoot"))
            return;
        if (p.getName().equals("WmPublic"))
            return;
        if ( p != null && p.getState().isEnabled() ) {
            Vector nodes = Namespace.current().getNodes(p);
            if (nodes == null) {
                return;
            }
            orderNodes(nodes);
            for (int j = nodes.size() - 1; j >= 0; j--) {
                NSNode node = (NSNode) nodes.elementAt(j);
                if (node != null ) {
                    if (node.getPackage() != null && node.getPackage().getName() !=null){
                        if (p.getName().equals(node.getPackage().getName())) {
                            try {
                                node.unregister();
                            } catch (Exception ex) {
                                JournalLogger.logError(43, 28, node, ex.getLocalizedMessage());
                            }
                        }
                    }
                }
            }
        }
	}
			
	/**
	 * run a specific package's shutdown services/finalizer services.
	 */
	public static void runShutdownServices(Package pkg) {
		// don't run finalizers if server loaded improperly
		if ( pkg == null || !pkg.getState().isEnabled() 
			|| (pkg.getState().getLoadOkCount() < 1 
			&& pkg.getState().getLoadWarningCount() < 1)) {
			return;
		}
		// The guard above skips a null or disabled package, and one with neither successful nor
		// warning loads. Each listed service owned by the package then runs as admin; unlike
		// startup, its $error result is ignored and only exceptions are logged.
		Session ssn = new Session("startup", 0L, "Administrator");
		ssn.setUser(UserManager.adminUser);

		// run the finalizer (shutdown services) services
		Vector finalizers = pkg.getShutdownServices();
		if (finalizers != null) {
			for (int i = 0; i < finalizers.size(); i++) {
				String sn = (String) finalizers.elementAt(i);
				// retrieve the service from the namespace
				BaseService se = Namespace.getService(NSName.create(sn));
				if (se != null
						&& se.getPackageName().equalsIgnoreCase(pkg.getName())) {
					JournalLogger.logInfo(15, 28, pkg.getName(), sn);
					try {
						SessionInvoke sessInv = new SessionInvoke(ssn,
								UserManager.adminUser, se.getNSName(),
								null, true);
						ssn.invoke(sessInv).getString("$error");
					} catch (Exception e) {
						logError(e);
						JournalLogger.logError(16, 28, e.toString());
					}
				} else {
					JournalLogger.logError(17, 28, pkg.getName(), sn);
				}
			}
		}
		// Key stores are unloaded only when Server.inILive() is true.
		if (Server.inILive()) {
	        try {
                ISKeyStoreManager.getInstance().unLoadPackageStores(pkg.getName());

            } catch (Exception e) { 
                JournalLogger.logError(63, 28, pkg.getName());      
                Server.logError(e);
            }

	    }	
	}
	
	/**
	 * Processes listeners and URL aliases per package name in the given order, skipping packages
	 * doLoadPkg rejects or the quiesce handler already enabled. For WmRoot with a microservices
	 * license, the aliases metrics, health, health/liveness and health/readiness are added to
	 * WmRoot unless an alias of that name exists; failures are logged.
	 */
	public static void runAdminServices(String[] packages) {
		for (int i = 0; i < packages.length; i++) {
			if (!doLoadPkg(packages[i]) || quiesceHandler.isEnabledPackage(packages[i])) {
				continue;
			}
			ListenerAdmin.processPackage(packages[i]);
			URLAliasAdmin.processPackage(packages[i]);
			if ("WmRoot".equalsIgnoreCase(packages[i]) && Server.isMicroservicesLicensed()) {
				Map<String, String> preDefinedAlias = new HashMap<>();
				preDefinedAlias.put("metrics", "invoke/wm.server.query"
						+ ":getPrometheusStats");
				preDefinedAlias.put("health","invoke/wm.server.query"
						+ ":getServerHealth");
				preDefinedAlias.put("health/liveness", "invoke/wm.server"
						+ ":ping");
				preDefinedAlias.put("health/readiness", "invoke/wm.server.query"
						+ ":getServerHealth");
				preDefinedAlias.entrySet().stream().forEach(entry -> {
					if (!URLAliasAdmin.isAlias(entry.getKey())) {
						try {
							URLAliasAdmin.addToPackageAndRegister(entry.getKey(), entry.getValue(), "WmRoot", new IData[0]);
						} catch (Exception e) {
							Server.logError(e);
						}
					}});
			}
		}
	}
	
	/**
	 * Returns false only for WmRoot and WmPublic, in any case, while quiesce mode is on and the
	 * status is ACTIVE; every other case returns true.
	 */
	public static boolean doLoadPkg(String pkgName) {
		if(QuiesceModeManager.getInstance().isQuiesceMode() &&
				IS_STATUS.ACTIVE.equals(QuiesceModeManager.getInstance().getISStatus())) {
			// If the package being checked is WmRoot/WmPublic, don't load it
			// as the package is already preloaded by the quiesce handler
			if(pkgName.equalsIgnoreCase("WmRoot") || pkgName.equalsIgnoreCase("WmPublic")) {
				return false;
			}
		}
		return true;
	}
	
}
