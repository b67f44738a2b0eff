package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.app.b2b.ws.ns.NSFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class to handle administrative functions related to
 * url aliases.
 * 
 * Provides methods to handle adding, deleting, and updating
 * of url aliases. Also, provides methods to load and save
 * the url alias config from/to package and "server".
 * 
 * A small amount of initialization occurs here as well.
 * The data structures are initialized and the configs
 * are loaded at the correct point in startup.
 */

public class URLAliasAdmin {
	/**
	 * Map of url aliases, mapping Strings of the alias
	 * to an instance of UrlAlias
	 */
	static Map<String, UrlAlias> httpUrlAliases = null;

	/**
	 * Name of the config file containing the alias definitions
	 */
	public static final String URL_ALIAS_FILE = "urlalias.cnf";

	/**
	 * Flag signifying whether we should do partial matching of urls, or not
	 */
	public static final boolean doPartialMatching = Boolean
			.getBoolean("watt.server.url.alias.partialMatching");

	/**
	 * Server directive that allows 'rest' to be customized 
	 */
	public static final String CUSTOM_REST_DIRECTIVE = Config.getProperty("rest", "watt.server.RESTDirective");

	/**
	 * Server directive that allows 'restV2' to be customized
	 */
	public static final String CUSTOM_RESTV2_DIRECTIVE = Config.getProperty("restv2", "watt.server.RESTDirective.V2");

	/**
	 * Server directive that allows 'invoke' to be customized
	 */
	public static final String CUSTOM_INVOKE_DIRECTIVE = Config.getProperty("invoke", "watt.server.invokeDirective");

	/**
	 * get the list of URL Aliases
	 *
	 * @return a array of IData containing information about the url alias
	 */
	public static IData[] getAliasList() {
		// Copying into a TreeMap returns the entries sorted by alias string, whichever map type
		// backs httpUrlAliases.
		TreeMap<String, UrlAlias> sortedMap = new TreeMap<String, UrlAlias>(
				httpUrlAliases);
		ArrayList aliasEntryList = new ArrayList();
		Set<Map.Entry<String, UrlAlias>> aliasEntries = sortedMap.entrySet();
		for (Map.Entry<String, UrlAlias> entry : aliasEntries) {
			String aliasPath = entry.getKey();
			UrlAlias alias = entry.getValue();
			IData aliasIData = alias.getDisplayIData();
			aliasEntryList.add(aliasIData);
		}
		IData[] aliasList = new IData[aliasEntryList.size()];
		aliasList = (IData[]) aliasEntryList.toArray(aliasList);
		return aliasList;
	}

	/**
	 * Add the given url alias information
	 * 
	 * @param urlAlias
	 *            the url alias string
	 * @param targetURL
	 *            the target to which the url maps
	 * @param association
	 *            whether the url alias is server-level or package-level
	 * @param pkgName
	 *            the name of the package, set if it is a package-level alias
	 * @param portMapList
	 *            the port number to service mapping for this alias, or null
	 */
	public static void addUrlAlias(String urlAlias, String targetURL,
			String association, String pkgName, IData... portMapList)
			throws NSException {
		addUrlAlias(new UrlAlias(urlAlias, targetURL, association, pkgName,
				portMapList));
	}

	/**
	 * Add the given url alias information
	 *
	 * @param data
	 *            the alias information in an IData format
	 */
	public static void addUrlAlias(IData data) throws NSException {
		UrlAlias newAlias = new UrlAlias(data);
		addUrlAlias(newAlias);
	}

	/**
	 * Add the given url alias information
	 *
	 * @param alias
	 *            the alias to add
	 */
	public static void addUrlAlias(UrlAlias alias) throws NSException {
		// The alias is logged even when addUrlAliasUtil skipped it for a missing alias, missing
		// association or a disabled package.
		addUrlAliasUtil(alias, httpUrlAliases);
		String[] args = new String[]{alias.alias, alias.defaultTargetUrlPath};
		JournalLogger.logInfo(7, 53, args);
	}

	/**
	 * add a new url-alias pair to the urlAlias map
	 * 
	 * @param alias
	 *            the UrlAlias instance of the alias to add
	 * @param httpUrlAliases
	 *            the map to add the alias to
	 */
	public static void addUrlAliasUtil(UrlAlias alias,
			Map<String, UrlAlias> httpUrlAliases) {
		// An alias with no path or no association is dropped silently rather than rejected.
		if (alias.alias == null || alias.assn == null) {
			return;
		}

		// if package-association and package is disabled, then don't add it to
		// map just yet
		Package pkg = PackageManager.getPackage(alias.pkgName);
		if (alias.pkgName == null || pkg != null && pkg.getManifest().isEnabled())
			httpUrlAliases.put(alias.alias, alias);
	}

	/**
	 * removes the specified url-alias pair from the urlAlias map
	 * 
	 * @param urlAlias
	 *            a string value representing the url-alias, such as
	 *            /user/profile
	 */
	public static void removeUrlAlias(String urlAlias) {
		httpUrlAliases.remove(urlAlias);
	}

	/**
	 * removes the specified url-alias pair from its package config, and also
	 * from the map
	 * 
	 * @param urlAlias
	 *            a string value representing the url-alias, such as
	 *            /user/profile
	 */
	public static void removeAliasFromPackage(String urlAlias) {
		UrlAlias alias = httpUrlAliases.get(urlAlias);
		if (alias == null)
			return;

		// remove from httpUrlAliases
		httpUrlAliases.remove(urlAlias);

		// A server-level alias has no package file, so removal from the map is all that is done.
		if (alias.pkgName == null)
			return;

		// package-level association
		Package pkg = PackageManager.getPackage(alias.pkgName);
		if (pkg == null)
			return; // nowhere to remove it from

		// exists in a package, therefore remove from package as well
		File cnfFile = getAliasConfigFile(alias.pkgName, false);
		Values aliases = getValuesFromConfigFile(cnfFile);
		if (aliases == null && cnfFile != null && cnfFile.exists()) {
			throw new IllegalStateException(cnfFile + " cannot be read");
		}
		if (aliases == null) {
			aliases = new Values();
		}
		aliases.remove(alias.alias);
		// If this removal leaves no aliases, saveToPackage deletes the package file instead of
		// writing an empty one.
		saveToPackage(cnfFile, aliases);
	}

	/**
	 * Renames the alias of a service node
	 * 
	 * @param newAlias
	 *            the new alias string
	 * @param oldAlias
	 *            the existing alias string
	 */
	public static void updateNodeAlias(String newAlias, String oldAlias) {
		// oldAlias must exist in the map; a missing key leaves alias null and the assignment below
		// throws.
		UrlAlias alias = httpUrlAliases.get(oldAlias);
		httpUrlAliases.remove(oldAlias);
		alias.alias = newAlias;
		// The old key is removed before the new one is put, so renaming an alias to itself still
		// leaves exactly one entry.
		httpUrlAliases.put(newAlias, alias);
		// store the new alias on the service node itself
		updateSvcNode(newAlias, alias.assn);
	}

	/**
	 * Removes the alias of a service node
	 *
	 * @param aliasStr
	 *            name of the alias path
	 */
	public static void removeNodeAlias(String aliasStr) {
		// aliasStr must be a registered alias, or reading alias.assn throws.
		UrlAlias alias = httpUrlAliases.get(aliasStr);
		httpUrlAliases.remove(aliasStr);
		// clear the alias on the service node itself
		updateSvcNode(null, alias.assn);
	}
	
	
	/**
	 * set the url invoke alias of the given service node and save the node
	 * 
	 * @param newAlias
	 *            the alias to set, or null to clear it
	 * @param nsname
	 *            the name of the service node
	 */
	static void updateSvcNode(String newAlias, String nsname) {
		// assn is used here as the service's namespace name; the cast fails if the node is not a
		// service.
		NSService svc = (NSService) Namespace.current().getNode(nsname);
		svc.setUrlInvokeAlias(newAlias);
		try {
			// A failed node save is only logged, so the in-memory alias map and the stored node
			// can disagree afterwards.
			NSFacade.updateNSNode(svc);
		} catch (Exception e) {
			Server.logError(e);
		}
	}

	/**
	 * Check whether it's an existing alias
	 * 
	 * @param urlAlias
	 *            a string representation of a urlAlias
	 */
	public static boolean isAlias(String urlAlias) {
		return httpUrlAliases != null && urlAlias != null
				&& httpUrlAliases.containsKey(urlAlias);
	}

	/**
	 * Given a url alias, resolve it so that it can map to a service directly.
	 * For example: /myMonitor may resolve to /invoke/pub.server/monitor to
	 * perform port monitoring.
	 * 
	 * @param urlAlias
	 *            a string representation of an urlAlias
	 */
	public static String resolveUrlAliasUtil(String urlAlias, Integer port,
			Map<String, UrlAlias> aliases, boolean partialMatching) {
		UrlAlias targetAlias = null;
		String targetKey = null;
		String trailer = null;
		String newAlias = null;
		UrlAlias alias = null;
		
		if (aliases == null || urlAlias == null) {
			return urlAlias;
		}
		// The casts below assume that with partial matching on, the map is the TreeMap made by
		// initUrlAliasesUtil; passing another map type throws ClassCastException.
		if (partialMatching) {
			/**
			 * the aliases map is a TreeMap when partial matching is on, so the
			 * closest keys can be retrieved directly
			 */
			String ceilingKey = ((TreeMap<String, UrlAlias>) aliases)
					.ceilingKey(urlAlias);
			String floorKey = ((TreeMap<String, UrlAlias>) aliases)
					.floorKey(urlAlias);

			// The floor key is tried first because any stored prefix of urlAlias sorts at or below
			// it. For example, with key "a/b" and request "a/b/c", floorKey is "a/b" and the
			// trailer is "/c". Only the nearest lower key is checked, so a shorter prefix hidden
			// behind another key is not found.
			if ((floorKey != null) && urlAlias.startsWith(floorKey)) {
				targetAlias = (UrlAlias) aliases.get(floorKey);
				targetKey = floorKey;
			} else if ((ceilingKey != null) && urlAlias.startsWith(ceilingKey)) {
				targetAlias = (UrlAlias) aliases.get(ceilingKey);
				targetKey = ceilingKey;
			}

			if (targetAlias != null) {
				// An exact match leaves the trailer null; only a longer request produces one.
				if (urlAlias.length() > targetKey.length()) {
					trailer = urlAlias.substring(targetKey.length());
				}
			}

		} else {
			/**
			 * exact matching, ignoring a trailing slash
			 */
			String[] restArr = urlAlias.split("/");

			// "x/" is looked up as "x", but "x//" only loses a single slash.
			if (urlAlias.endsWith("/")) {
				String tempUrlAlias = urlAlias.substring(0,
						urlAlias.length() - 1);
				targetAlias = (UrlAlias) aliases.get(tempUrlAlias);
			} else {
				targetAlias = (UrlAlias) aliases.get(urlAlias);
			}

			/**
			 * check if we are not able to find the alias and the urlAlias uses
			 * Rest APIs
			 */
			if (targetAlias == null && restArr.length >= 2) {
				newAlias = urlAlias.substring(0, urlAlias.indexOf("/"));
				boolean flag = isCustomDir(newAlias);

				if (flag) {
					alias = (UrlAlias) aliases.get(newAlias);
					/*
					 * Instance where there is a rest alias created and a
					 * urlAlias is provided. The alias might might be an actual
					 * service name. Hence, we check whether the alias maps to
					 * rest and return targetAlias if true
					 */
					if (alias != null) {
						// The first-segment alias is accepted only when its default target starts
						// with a REST directive, so an ordinary alias name is not mistaken for a
						// REST prefix.
						if (alias.getDefaultTargetUrlPath().startsWith("rest")
								|| alias.getDefaultTargetUrlPath()
										.startsWith(CUSTOM_REST_DIRECTIVE)
								|| alias.getDefaultTargetUrlPath()
										.startsWith("restv2")
								|| alias.getDefaultTargetUrlPath()
										.startsWith(CUSTOM_RESTV2_DIRECTIVE)
								|| alias.getDefaultTargetUrlPath()
										.startsWith("rad")) {
							targetAlias = (UrlAlias) aliases.get(newAlias);
						}
					}
				}
			}
		}

		if (targetAlias == null) {
			return urlAlias;
		}

		// The port picks the target from the alias's port map; a null result means no usable
		// target, and the request passes through unchanged.
		String targetUrlPath = targetAlias.getTargetUrlPath(port);
		if (targetUrlPath == null) {
			return urlAlias;
		}

		/**
		 * an alias was found; rest targets get their path adjusted, and any
		 * trailer from partial matching is appended
		 */
		if (trailer == null) {
			// Only a first-segment REST match sets newAlias, and only then does modiyTargetUrlPath
			// append the rest of the request path.
			boolean isRestReq = isRestRequest(targetUrlPath);

			if (isRestReq) {
				targetUrlPath = modiyTargetUrlPath(targetUrlPath, newAlias,
						trailer, urlAlias);
			}
			return targetUrlPath;
		} else {
			boolean isRestReq = isRestRequest(targetUrlPath);

			if (isRestReq) {
				targetUrlPath = modiyTargetUrlPath(targetUrlPath, newAlias,
						trailer, urlAlias);
			}
			// The trailer keeps the unmatched tail of the request, e.g. target "invoke/f/s" plus
			// "/x" gives "invoke/f/s/x".
			return targetUrlPath + trailer;
		}
	}

	/**
	 * overloading - see above
	 */
	public static String resolveUrlAlias(String urlAlias, Integer port) {
		return resolveUrlAliasUtil(urlAlias, port, httpUrlAliases,
				doPartialMatching);
	}

	/**
	 * Modifies TargetURL path for Rest Request
	 * 
	 * @param targetUrlPath
	 *            the current service path of the targetAlias
	 * @param newAlias
	 *            the new url alias value to perform validation on
	 * @param trailer
	 *            the trailing url
	 * @param urlAlias
	 *            the current urlAlias
	 * 
	 *            NOTE: 'targetUrlPath' can be used for Rest service specific
	 *            request and also for URLs which are aliases
	 */
	private static String modiyTargetUrlPath(String targetUrlPath,
			String newAlias, String trailer, String urlAlias) {
		// strip a trailing slash
		if (targetUrlPath.endsWith("/")) {
			targetUrlPath = targetUrlPath.substring(0,
					targetUrlPath.length() - 1);
		}

		// A trailing HTTP-method resource such as "/_get" is cut off so the request path can be
		// appended to its folder. For example, "rest/a/b/_get" becomes "rest/a/b".
		if (targetUrlPath != null && targetUrlPath.indexOf("/_") != -1) {
			String newtargetUrlPath = targetUrlPath.substring(targetUrlPath
					.lastIndexOf("/_") + 1);

			switch (newtargetUrlPath) {
			case "_get":
			case "_post":
			case "_put":
			case "_delete":
			case "_default":
			case "_patch":
				targetUrlPath = targetUrlPath.substring(0,
						targetUrlPath.indexOf("/_"));
				break;
			}
		}

		if (newAlias != null) {
			// This recomputes the trailer from urlAlias and ignores the parameter. For
			// "orders/123", "/123" is appended to the stripped target.
			trailer = urlAlias.substring(urlAlias.indexOf("/"));
			targetUrlPath = targetUrlPath + trailer;
		}
		return targetUrlPath;
	}

	/**
	 * Verifies if the newAlias is a custom REST dir
	 * 
	 * @param newAlias
	 *            string representing the first segment in trailer value
	 * @return true, if newAlias value is not default value, else false
	 * 
	 */
	private static boolean isCustomDir(String newAlias) {
		// Only the literal names "invoke" and "rest" count as defaults; a customised directive
		// name still returns true.
		if (newAlias.equals("invoke") || newAlias.equals("rest")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Verifies if the targetUrlPath is a REST or ADAPTER REST request
	 * 
	 * @param targetUrlPath
	 *            String representation of the targetUrlPath
	 * @return true if the targetUrlPath maps to a REST service, else false
	 * 
	 */
	public static boolean isRestRequest(String targetUrlPath) {
		if (targetUrlPath != null
				&& targetUrlPath.indexOf('/') >= 0){
				// The directive is the text before the first slash, so a path with no slash is
				// never treated as REST.
				String directive = targetUrlPath.substring(0, targetUrlPath.indexOf('/'));
				return(directive.equals("rest") || directive.equals(CUSTOM_REST_DIRECTIVE) || directive.equals("restv2") || directive
		.equals(CUSTOM_RESTV2_DIRECTIVE) || directive.equals("rad"));
			}else
				return false;
	}

	/**
	 * Return the resolved url from a given Namespace. This is needed for
	 * service-node related aliases
	 * 
	 * @param nsName
	 *            the name of the service in the form of nsName
	 * @return the url that corresponds to the nsName for this service
	 */
	public static String getServiceType(NSName nsName) {
		String url = null;
		String serviceType = nsName.getNodeName().toString();

		switch (serviceType) {
		case "_get":
		case "_post":
		case "_put":
		case "_delete":
		case "_default":
		case "_patch":
			// REST method nodes map to their folder as a path with dots turned into slashes, e.g.
			// "a.b:_get" gives "<rest directive>/a/b"; other services keep "interface/node" after
			// the invoke directive.
			url = CUSTOM_REST_DIRECTIVE + "/"
					+ nsName.getInterfaceName().toString().replace(".", "/");
			break;
		default:
			url = CUSTOM_INVOKE_DIRECTIVE + "/" + nsName.getInterfaceName() + "/"
					+ nsName.getNodeName();
			break;
		}
		return url;
	}

	/**
	 * get the urlAlias Object from the given string
	 * 
	 * @param urlAlias
	 *            a string value representing the url-alias, such as
	 *            /user/profile
	 * @return UrlAlias the urlAlias Object if exists, otherwise null.
	 */
	public static UrlAlias getAlias(String urlAlias) {
		if (urlAlias == null)
			return null;

		UrlAlias alias = httpUrlAliases.get(urlAlias);
		return alias;
	}

	/**
	 * get the Map instance for the given boolean value, signifying whether we
	 * are to perform partial matching on urls or not.
	 * 
	 * @param doPartialMatching
	 *            whether we do partial matching on urls or not
	 * @return a Map instance
	 */
	public static Map<String, UrlAlias> initUrlAliasesUtil(
			boolean doPartialMatching) {
		if (doPartialMatching) {
			return new TreeMap<String, UrlAlias>();
		}
		// Exact matching needs no ordering, so a concurrent hash map is used; the TreeMap used for
		// partial matching is not synchronized.
		return new ConcurrentHashMap<String, UrlAlias>();
	}

	static void initUrlAliases() {
		// The map is built once; later calls only reload the server-level file into it.
		if (httpUrlAliases == null) {
			httpUrlAliases = initUrlAliasesUtil(doPartialMatching);
		}
		loadServerAliasMap();
	}

	/**
	 * add a package level URL-alias mapping and register it.
	 * 
	 * @param urlAlias
	 *            the URL path to be mapped to a service/folder/etc
	 * @param targetURL
	 *            the URL path's target address
	 * @param pkgName
	 *            the name of the package
	 * @param portMapList
	 *            the port-number to service-name mapping for this url
	 */
	public static synchronized void addToPackageAndRegister(String urlAlias,
			String targetURL, String pkgName, IData[] portMapList)
			throws NSException {
		if (pkgName == null) {
			return;
		}

		Package pkg = PackageManager.getPackage(pkgName);
		if (pkg == null) {
			return;
		}

		// "1" marks a package-level association.
		UrlAlias candidateURLAlias = new UrlAlias(urlAlias, targetURL, "1",
				pkgName, portMapList);
		UrlAlias oldURLAlias = (UrlAlias) httpUrlAliases.get(urlAlias);

		// if there isn't a mapping for this alias, then create one and add it
		if (oldURLAlias == null) {
			addToPackage(candidateURLAlias);
			// The new alias is written to the package file before it enters the map, and it skips
			// the package-enabled check made by addUrlAliasUtil.
			httpUrlAliases.put(urlAlias, candidateURLAlias);
			return;
		}

		// length >= 0 always holds, so any non-null port map list replaces the ports; only a null
		// list keeps the existing port map and changes just the default target.
		if ((portMapList != null) && portMapList.length >= 0) {
			oldURLAlias.setUrlPath(targetURL, portMapList);
			addToPackage(oldURLAlias);
			return;
		}

		oldURLAlias.defaultTargetUrlPath = targetURL;
		addToPackage(oldURLAlias);
	}

	/**
	 * add the given URL Alias to its package config file
	 * 
	 * @param alias
	 *            of type UrlAlias, the alias of some url to be mapped to some
	 *            service, folder, and so on
	 */
	static void addToPackage(UrlAlias alias) {
		File cnfFile = getAliasConfigFile(alias.pkgName, true);
		Values aliases = null;
		aliases = getValuesFromConfigFile(cnfFile);

		if (aliases == null && cnfFile.exists())
			throw new IllegalStateException(cnfFile + " cannot be read");
		if (aliases == null)
			aliases = new Values();
		aliases.put(alias.alias, alias.getConfigIData());

		saveToPackage(cnfFile, aliases);
	}

	/**
	 * updates a particular url-alias pair for the given package
	 * 
	 * @param urlAlias
	 *            the URL path to be mapped
	 * @param targetURL
	 *            to which the URL path maps to.
	 * @param association
	 *            whether the url alias is server-level or package-level
	 * @param pkgName
	 *            is the package which this url-pair maps to
	 * @param portMapList
	 *            the port-number to service-name mapping for this url
	 * 
	 * @throws NSException
	 *             if the alias cannot be created
	 */
	public static synchronized void updatePackage(String urlAlias,
			String targetURL, String association, String pkgName,
			IData[] portMapList) throws NSException {
		updatePackage(new UrlAlias(urlAlias, targetURL, association, pkgName,
				portMapList));
	}

	/**
	 * replace the entry of the given alias in its package config file
	 * 
	 * @param alias
	 *            the new UrlAlias Object that is to be saved in place of the
	 *            existing entry
	 */
	public static void updatePackage(UrlAlias alias) {
		if (alias.pkgName == null) {
			return;
		}

		Package pkg = PackageManager.getPackage(alias.pkgName);
		if (pkg == null)
			return;

		File cnfFile = getAliasConfigFile(alias.pkgName, true);
		Values aliases = getValuesFromConfigFile(cnfFile);
		if (aliases == null && cnfFile.exists()) {
			throw new IllegalStateException(cnfFile + " cannot be read");
		}
		if (aliases == null) {
			aliases = new Values();
		}
		// Removing first makes this a replacement even if put would keep the old entry.
		aliases.remove(alias.alias);
		aliases.put(alias.alias, alias.getConfigIData());

		saveToPackage(cnfFile, aliases);
	}

	// -------------------------------------------------------------------------
	// saving routines
	// -------------------------------------------------------------------------

	/**
	 * save the given values to the config file; an empty set of values
	 * deletes the file
	 * 
	 * @param cnfFile
	 *            the URL Alias configuration file of the package
	 * @param aliases
	 *            the aliases to save
	 */
	static void saveToPackage(File cnfFile, Values aliases) {
		try {
			// An empty set deletes the file, so an alias file never holds zero entries.
			if (aliases.isEmpty()) {
				cnfFile.delete();
				return;
			}
			XMLCoder coder = new XMLCoder(true);
			coder.writeToFile(cnfFile, aliases);
		} catch (java.io.IOException e) {
			// Write failures are swallowed, so the alias map can go out of step with the saved
			// file.
			Object[] os = {e.toString(), cnfFile.toString()};
		}
	}

	// -------------------------------------------------------------------------
	// loading routines
	// -------------------------------------------------------------------------

	/**
	 * process Package urlalias config file if exists
	 * 
	 * @param pkgName
	 *            takes the package name, as a string, within which the urlAlias
	 *            is be sought
	 */
	public static void processPackage(String pkgName) {
		if (pkgName == null || pkgName.length() == 0) {
			return;
		}
		processPackage(PackageManager.getPackage(pkgName));
	}

	/**
	 * process Package urlalias config file, if exists
	 * 
	 * @param pkg
	 *            takes in the package within which the urlAlias is sought
	 */
	static void processPackage(Package pkg) {
		if (pkg == null)
			return;

		File config = getAliasConfigFile(pkg.getName(), false);
		if (config == null || !config.exists())
			return; // no config

		// A package that exists but is disabled has its file ignored; its aliases are registered
		// once it is processed while enabled.
		if (pkg.getState().isEnabled()) {
			Values vals = getValuesFromConfigFile(config);
			registerCnfContents(vals, pkg);
		}
	}

	/**
	 * remove the aliases of the given package from the alias map
	 * 
	 * @param pkg
	 *            the package whose aliases are to be removed
	 */
	static void removePackage(Package pkg) {
		if (pkg == null)
			return;
		removePackage(pkg.getName());
	}

	/**
	 * remove the aliases of the given package from the alias map
	 * 
	 * @param pkgName
	 *            the name of the package whose aliases are to be removed
	 */
	static void removePackage(String pkgName) {
		if (pkgName == null || pkgName.length() == 0) {
			return;
		}

		// remove entry from the pkg based aliases
		Collection<UrlAlias> entries = httpUrlAliases.values();
		// Entries are removed through the values iterator, which takes them out of the backing
		// map.
		Iterator<UrlAlias> aliasI = entries.iterator();
		while (aliasI.hasNext()) {
			UrlAlias alias = aliasI.next();
			if (pkgName.equals(alias.pkgName)) {
				aliasI.remove();
			}
		}
	}

	/**
	 * get the urlalias config file for the given package if it is required and
	 * non-existent then create it first.
	 * 
	 * @param pkg
	 *            the package within which the config file is sought
	 */
	private static File getAliasConfigFile(String pkg, boolean force) {
		Resources srvResources = Server.getResources();
		if (!force) {
			// Without force, a fresh Resources built with false is used; a missing directory is
			// not created here but reported as null.
			srvResources = new Resources(srvResources.getRootDir(), false);
		}

		File configDir = srvResources.getPackageConfigDir(pkg);
		if (!configDir.exists()) {
			if (!force) {
				return null; // no config dir
			}
			// The result of mkdir is not checked; a failure shows up later when the file is
			// written.
			configDir.mkdir();
		}
		File cfgFile = new File(configDir, URL_ALIAS_FILE);
		return cfgFile;
	}

	/**
	 * returns an Values instance from the given configuration file containing
	 * the URLAlias information
	 * 
	 * @param cnfFile
	 *            the File where the URLAliases are present
	 */
	private static Values getValuesFromConfigFile(File cnfFile) {
		Values vals;
		if (cnfFile == null)
			return null;
		try {
			XMLCoder coder = new XMLCoder(true);
			// A missing or unreadable file gives null; callers that rewrite the file treat null as
			// no aliases only when the file does not exist.
			vals = (Values) coder.readFromFile(cnfFile);
			return vals;
		} catch (IOException e) {
			Object[] os = {e.toString(), cnfFile.toString()};
		}
		return null;
	}

	/**
	 * Process the Values config file.
	 * 
	 * @param vals
	 *            the IData containing the urlAliases within the config file
	 * @param pkg
	 *            the package within which the IData was found
	 */
	private static void registerCnfContents(IData vals, Package pkg) {
		String assn;
		String pkgName = null;

		// Server-level entries get association "0" and no package name; package entries get "1".
		if (pkg != null) {
			assn = "1";
			pkgName = pkg.getName();
		} else {
			assn = "0";
		}

		IDataCursor vc = vals.getCursor();
		while (vc.next()) {
			try {
				String aliasStr = vc.getKey();
				String urlPath = null;
				Map<Integer, String> portMap = null;
				Object urlAliasValue = vc.getValue();

				if (urlAliasValue instanceof String)
					urlPath = (String) urlAliasValue;
				else if (urlAliasValue instanceof IData) {
					IData urlAliasData = (IData) urlAliasValue;

					// extract urlPath
					IDataCursor idc = urlAliasData.getCursor();
					urlPath = IDataUtil.getString(idc, "urlPath");

					// extract portMap, if any
					Object portMapObj = IDataUtil.get(idc, "portMap");
					// A port map may be stored as a Map or as IData; IData keys are parsed as
					// integers, and a key that is not a number throws NumberFormatException, which
					// this catch does not handle.
					if (portMapObj != null && portMapObj instanceof Map) {
						portMap = (Map<Integer, String>) portMapObj;
					} else if (portMapObj instanceof IData) {
						portMap = new ConcurrentHashMap<Integer, String>();
						IData portMapData = (IData) portMapObj;
						IDataCursor pmC = portMapData.getCursor();
						while (pmC.next()) {
							portMap.put(new Integer(pmC.getKey()),
									(String) pmC.getValue());
						}
					}
				}

				UrlAlias oldalias = httpUrlAliases.get(aliasStr);

				// The first registration wins; later duplicates only log a warning and never
				// replace the existing entry.
				if (oldalias == null) {
					// place holder in which to store the new info
					UrlAlias newAlias = new UrlAlias(aliasStr, urlPath, assn,
							pkgName);
					if (portMap != null) {
						newAlias.setPortMap(portMap);
					}
					URLAliasAdmin.addUrlAlias(newAlias);
					continue;
				}

				// we will now check to see if we have a conflict
				String oldPkg = oldalias.pkgName;
				// A package colliding with an existing alias is marked loaded-with-warning; a
				// server-level collision is only logged.
				if (assn.equals("1")) {
					// we have a potential problem

					if ((oldPkg != null) && !oldPkg.equals("")) { // the mapping
																	// already
																	// exists
																	// in another
																	// package
						String[] args = {aliasStr,
								pkgName, oldPkg, oldalias.defaultTargetUrlPath};
						JournalLogger.logWarning(58, 28, args);
						Exception e = new ServiceSetupException(
								ServiceSetupExceptionBundle.class,
								ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED3,
								"", new String[]{aliasStr, oldPkg,
										oldalias.defaultTargetUrlPath});
						pkg.getState().setLoadedWithWarning(
								aliasStr,
								e.getLocalizedMessage());
					} else { // the mapping already exists in the server
								// config file. do not alter anything
						String[] args = {aliasStr, pkgName,
								oldalias.defaultTargetUrlPath};
						JournalLogger.logWarning(57, 28, args);
						Exception e = new ServiceSetupException(
								ServiceSetupExceptionBundle.class,
								ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED2,
								"", new String[]{aliasStr,
										oldalias.defaultTargetUrlPath});
						pkg.getState().setLoadedWithWarning(
								aliasStr,
								e.getLocalizedMessage());
					}
				} else if ((oldPkg != null) && !oldPkg.equals("")) {
					/**
					 * the config file trying to register the same alias url that
					 * is already registered by an existing package. do not
					 * alter anything
					 */
					String[] args = {aliasStr, oldPkg,
							oldalias.defaultTargetUrlPath};
					JournalLogger.logWarning(60, 28, args);
				} else { // the mapping already exists in the server config file
					String[] args = {aliasStr, oldalias.defaultTargetUrlPath};
					JournalLogger.logWarning(59, 28, args);
				}
			} catch (NSException e) {
				Server.logError(e);
			}
		}
	}

	// ------------------------------------------------------------------------
	// server urlAlias read & write utils
	// ------------------------------------------------------------------------

	/**
	 * server level aliases, as loaded from the server config file
	 */
	static Map serverAliases = null;

	/**
	 * initialize urlAliases map and load the server level aliases
	 */
	static {
		// Runs at class load, so the map exists before any static method uses it.
		initUrlAliases();
	}

	/**
	 * this method loads the server level URL-alias map.
	 */
	static void loadServerAliasMap() {
		File confDir = null;
		try {
			// A NullPointerException here is treated as having no config directory, and loading is
			// skipped.
			confDir = Server.getConfDir();
		} catch (NullPointerException e) {
			// server config directory not available; nothing to load
		}
		if ((confDir != null)) {
			File cnf = new File(confDir, URL_ALIAS_FILE);
			if (cnf.exists()) {
				Values vals = getValuesFromConfigFile(cnf);
				if (vals != null && !vals.isEmpty()) {
					/**
					 * convert the Values object to map and save it in order to
					 * make sure we can perform operations such as delete on the
					 * values
					 */
					serverAliases = ValuesUtil.valuesToMap(vals,
							new ConcurrentHashMap());
					registerCnfContents(vals, null);
				}
			}
		}
	}

	/**
	 * adds the given alias to the server level URL-alias map, registers it
	 * and saves the map to the server config file
	 * 
	 * @param alias
	 *            the server level UrlAlias to add
	 */
	public static void addServerAlias(UrlAlias alias) throws NSException {
		if (serverAliases == null) {
			serverAliases = new ConcurrentHashMap();
		}
		serverAliases.put(alias.alias, alias.getConfigIData());
		addUrlAlias(alias);
		saveServerAliasMap();
	}

	/**
	 * removes server level URL-alias map
	 * 
	 * @param urlAlias
	 *            string representing the urlAlias that is to be removed
	 */
	public static void removeServerAlias(String urlAlias) {
		// When no server file was loaded, the map entry is not removed either.
		if (serverAliases == null) {
			return; // no aliases saved in server
		}
		// remove entry from the aliases map (if applicable)
		httpUrlAliases.remove(urlAlias);
		if (!serverAliases.containsKey(urlAlias)) {
			return; // no alias to remove
		}

		serverAliases.remove(urlAlias);
		if (serverAliases.isEmpty()) {
			// Null, not an empty map, signals that saveServerAliasMap should delete the file.
			serverAliases = null;
		}

		saveServerAliasMap();
	}

	/**
	 * writes the server level aliases to the server config file; if there are
	 * none, the file is deleted.
	 */
	static void saveServerAliasMap() {
		File file = new File(Server.getConfDir(), URL_ALIAS_FILE);
		try {
			if (serverAliases == null) {
				file.delete();
				return;
			}

			XMLCoder coder = new XMLCoder(true);
			Values vals = ValuesUtil.getValues(serverAliases);
			coder.writeToFile(file, vals);
		} catch (IOException e) {
			Object[] os = {e.toString(), file.toString()};
		}
	}
}
