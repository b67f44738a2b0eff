package com.zallador.msc;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.JSONCoder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 
 * Enables dynamic configuration of integration server features that are dependent on external packages that may (or
 * may not) be installed. 
 * 
 * <p> The goal is to decouple features from packages that provide component implementations.  For example, if a 
 * microservices package called "MyServices" requires access to a web services server (which is maintained by a 
 * different package called WebServicesPackage), and is INSTALLED on the same server as instance, it may be possible 
 * to invoke a web services query provided by the MyServices package. If WebServicesPackage is not present (or installed),
 * on the integration server, all access to web services should be disabled. The Features class will provides a way to 
 * verify that WebServicesPackage is present. </p>
 * 
 * <p>To properly use this feature, a feature definition file named <code>features.cnf</code> (in the microservices
 * configuration sub-directory of the integration server) is used. If it is missing, it is created with default values.</p>
 * 
 */
public class Features {

	/////////////////////////////////////////////////////////////////////////////////////
	// Public Static constants--Names of allowable features
	/////////////////////////////////////////////////////////////////////////////////////

	/** The common directory service */
	public final static String CDS = "CDS";


	/** The ODBC to IS driver */
	public final static String DD_CJDBC = "DD-CJDBC";	

	/** The CentraSite package */
	public static final String CENTRASITE = "CentraSite"; 


	/** Digital Event Services */
	public final static String DES = "DES";
	
	/** WmTomcat package */
	public final static String WMTOMCAT = "WmTomcat"; 

	/** Support for Web Services */
	public final static String WEB_SERVICES = "WebServices";


	/////////////////////////////////////////////////////////////////////////////////////
	// Private Static Fields
	/////////////////////////////////////////////////////////////////////////////////////

	/** Name of config file */
	private static final String configFileName = "features.cnf"; // to be created in configuration subdirectory!

	/** Names of the installed features; null means not initialized */
	private static HashSet availableFeatures = null;
	/**
	 * Built lazily in featureIsInstalled for directory checks and then reused across later init
	 * calls.
	 */
	private static Resources resources = null; // null means not initialized 

	/** The feature map */
	private static HashMap<String, IDataMap> allFeatures = null;

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Names of keys in feature node
	/////////////////////////////////////////////////////////////////////////////////////////////

	/** Name of class to verify otherwise null. */
	private final static String FEATURE_CLASS = "class"; 
	/** Name of file to verify if class is null */
	private final static String FEATURE_DIRECTORY = "directory";

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Private Static Methods
	/////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the resource bundle for the microservices module.
	 * 
	 * @return the resource bundle for the microservices module
	 */
	private static ResourceBundle getBundle() {
		String bundleNm = "com.zallador.is.resources.MicroservicesResourceBundle";
		Locale locale = InvokeState.getCurrentLocale();
		// With no locale on the current invocation, the bundle's default locale is used.
		if (locale == null) return BundleUtil.getBundle(bundleNm);
		else return BundleUtil.getBundle(bundleNm, locale);
	}

	/**
	 * Determines if a feature is available on this server
	 * @param feature
	 * @return true if the feature is available, false otherwise
	 * @note If the features.cnf file does not exist, it will be created. The default values of 
	 * the file will contain names of feature and classes that can be tested. This method consults this file
	 * only until the features have been initialized
	 * @note getExceptionMessage(feature) may be used to get a meaningful message involving
	 * a feature 
	 */
	public static boolean isAvailable(String feature)  {
		// A null set means init has not yet succeeded, so a failed load is retried on the next
		// call.
		if (availableFeatures == null) {
			try {
				init();
			} catch( IOException e) {
				String msg = BundleUtil.getString(getBundle(), "ISS.0058.8001", e.getLocalizedMessage() );
				// eat the exception so the caller can proceed; the error is logged instead
				Server.logError(e, msg);
				// A config read failure reports every feature as unavailable rather than failing
				// the caller.
				return false;
			}
		}
		// A feature name missing from features.cnf is reported as unavailable.
		return availableFeatures.contains(feature);
	}

	/**
	 * Verify that a feature is available. If the feature is not available this
	 * method raises FeatureUnavailableException
	 * @param feature The feature name
	 */
	public static void verifyAvailable( String feature) throws FeatureUnavailableException {
		if (!isAvailable(feature)) {  
			// The message is computed only on failure, since it needs a bundle lookup.
			String msg = getExceptionMessage(feature);
			throw new FeatureUnavailableException(msg);
		}
	}

	/**
	 * Gets a detailed message suitable for use in a FeatureUnavailableException when a feature is not available
	 * @param feature Name of the feature provided
	 * @return The localized message
	 */
	public static String getExceptionMessage( String feature) {
		String msg = null;
		// Before init has run, or for names not in the config, the generic "not in the list"
		// message is used.
		if  (allFeatures!= null && allFeatures.containsKey(feature)) {
			IDataMap featureData = allFeatures.get(feature); 
			if (featureData != null) {
				// The readable name comes from the "name" entry written by appendFeature.
				String featureNm = featureData.getAsString("name");
				// featurenm not found. Please verify that it is installed and active on this Integration Server
				msg = BundleUtil.getString(getBundle(), "ISS.0058.8002",new String[]{featureNm, feature}); 
			} else {
				// Feature was not found in the list of features. Features for which validation is supported are found in the file ...
				msg = BundleUtil.getString(getBundle(), "ISS.0058.8003",new String[] {feature,Features.configFileName});
			}
		} else {
			// Feature was not found in the list of features. Features for which validation is supported are found in the file ...
			msg = BundleUtil.getString(getBundle(), "ISS.0058.8003",new String[] {feature,Features.configFileName});
		}
		return msg;
	}

	/**
	 * Re-verify all features
	 * @note That all features are re-verified (not just the ones that previously failed verification)
	 */
	public static void init() throws IOException {
		// Results are collected in locals and published at the end, so a failing read leaves the
		// previous state in place.
		HashSet installedFeatures = new HashSet();
		HashMap<String,IDataMap> features = new HashMap<String, IDataMap>();

		// Read the config file and verify the existence of the featuers
		File cfgFile = new File(Server.getResources().getMicroservicesConfigDir(), Features.configFileName );
		// Creates the file with default entries first if it does not exist.
		IData cfg = Features.readConfigFile( cfgFile );
		// Iterate over nodes
		IDataCursor cfgCur = cfg.getCursor();
		while( cfgCur.next()) {
			String featureKey = cfgCur.getKey(); // feature name
			// Each top-level value must be an IData node; any other value type fails the cast.
			IData feature = (IData)cfgCur.getValue();
			IDataMap featureMap = new IDataMap(feature);
			features.put(featureKey, featureMap);
			// determine if the feature is installed
			if(featureIsInstalled(featureKey, featureMap)) {
				installedFeatures.add(featureKey);
			}
		}
		// allFeatures is assigned before availableFeatures, because isAvailable tests
		// availableFeatures to decide whether init has already run.
		Features.allFeatures = features;
		Features.availableFeatures = installedFeatures;
	}
	/**
	 * Determines if a feature is installed on the server.
	 * @param key The name of the feature
	 * @param feature the feature data (map)
	 * @return True if the feature is installed/available, false otherwise.
	 */
	private static boolean featureIsInstalled( String key, IDataMap feature) {
		boolean installed = false;
		// Empty strings count as absent, so "class": "" falls through to the directory check.
		String classNm = feature.getAsNonEmptyString(Features.FEATURE_CLASS);
		String dirNm = feature.getAsNonEmptyString(Features.FEATURE_DIRECTORY);
		if( classNm == null && dirNm == null) {
			// Check for a valid config file. No feature definitions were found for feature [{0}] in config file [{1}]
			String msg = BundleUtil.getString(getBundle(), "ISS.0058.8004", new String[]{
					key, Features.configFileName
			});
			// Unchecked, so it passes through the IOException handler in isAvailable to the
			// caller.
			throw new IllegalStateException(msg);
		} 
		// verify the existence of the actual feature
		if( classNm != null) {
			// The class entry takes precedence; the directory entry is ignored whenever a class is
			// named.
			try {
				// The feature is installed if the class can be loaded
				Class.forName(classNm); 
				installed = true;
			} catch(ClassNotFoundException e) {
				// eat it
			}
		} else if(dirNm != null){
			// create resources object for the server home directory if it does not exist
			if(Features.resources == null) {
				// Without the watt.server.homeDir property, the working directory is the root.
				Features.resources = new Resources(System.getProperty("watt.server.homeDir", "."), false);
			}
			File instanceDir = Features.resources.getRootDir();
			File featureDir = new File( instanceDir, dirNm);
			// Any existing path counts, including a plain file with that name.
			if( featureDir.exists()) {
				installed = true;
			} 
		}
		return installed;
	}

	/**
	 * Reads the config file (or creates it if there is none).
	 * @param file
	 * @return IData of features with one level, where the key is the feature name. 
	 * The value portion contains the name (in the name field) and the class or directory to verify
	 * @throws IOException
	 */
	private static IData readConfigFile(File file) throws IOException {
		if(!file.exists()) {
			// create file with default values
			Features.createConfigFile();
		}
		Coder coder = Features.getCoder();
		Values vals = coder.readFromFile(file);
		// An empty or unreadable result gives an empty IData, so no features are available.
		IData result =  vals == null ? IDataFactory.create() : vals.getIData();
		return result;
	}

	/**
	 * Creates the baseline config file for features
	 */
	private static void createConfigFile() throws IOException {
		// prep file
		IDataMap features = new IDataMap();
		// Append features of interest with default iniialization
		Features.appendFeature(features, Features.CDS, "Common Directory Services", "com.talrero.sc.directory.IDirectorySession", Features.FEATURE_CLASS);
		// Each default entry sets exactly one of the class or directory keys, matching the check
		// in featureIsInstalled.
		Features.appendFeature(features, Features.DD_CJDBC , "Data Direct Connect JDBC Driver", "com.wm.dd.jdbc.oracle.OracleDriver", Features.FEATURE_CLASS);
		Features.appendFeature(features, Features.CENTRASITE, "CentraSite", "com.zallador.centrasite.appl.framework.beans.RegistryBean", Features.FEATURE_CLASS);
		Features.appendFeature(features, Features.DES, "Digital Event Services", "com.zallador.events.routing.EventRouting", Features.FEATURE_CLASS);
		// The directory path is resolved against the server root directory, not against the config
		// directory.
		Features.appendFeature(features, Features.WMTOMCAT, "WmTomcat package", "packages/WmTomcat", Features.FEATURE_DIRECTORY);
		Features.appendFeature(features, Features.WEB_SERVICES, "WebServices Support", "org.apache.axis2.engine.AxisEngine", Features.FEATURE_CLASS);

		// save file
		File cfgFile = new File(Server.getResources().getMicroservicesConfigDir(), Features.configFileName );
		Values vals = Values.use(features.getIData());
		Coder coder = Features.getCoder();
		// Writes to the same path that init later reads.
		coder.writeToFile(cfgFile, vals);
	}

	/**
	 * Appends a feature to the set of features 
	 * @param features
	 * @param key
	 * @param name
	 * @param item
	 * @param featureType directory (files) or class
	 */
	private static void appendFeature(IDataMap features, String key, String name, String item, String featureType) {
		// add to map
		IDataMap feature = new IDataMap();
		feature.put("name", name);
		feature.put(featureType, item);
		features.put(key, feature);
	}

	/**
	 * Obtain the coder class for JSON operations
	 * @return A pretty-printing JSON coder
	 */
	private static Coder getCoder() {
		JSONCoder coder = new JSONCoder();
		coder.setPrettyPrint(true);
		return coder;
	}
}
