package com.wm.app.b2b.server.deployer.utils;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DeployerConfigConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.XOPObject;
import com.wm.util.security.WmSecureString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains utilities for assisting with commonly used Deployer specific tasks.
 */
public class DeployerUtils {
	
	/**
     * The name of the resource bundle which contains the Deployer messages.
     */
    private static final String BUNDLE_NAME =
        "com.wm.app.b2b.server.deployer.resources.DeployerMessageBundle";
	
	/**
	 * Loaded once per class with the JVM default locale; a locale change later does not affect
	 * messages.
	 */
	private static ResourceBundle _bundle
	=ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());

	private static final String ENV_VARIABLE_PATTERN = "\\$\\{(.*)\\}";
	private static Pattern envVariablePattern = Pattern.compile(ENV_VARIABLE_PATTERN);
		
	
	/**
	 * Form a unique work directory name. This directory can be used to create temporary directory
	 * during a deploy/undeploy phase.
	 * 
	 * @return File representing the work folder
	 */
	public static File getWorkDir() {
		return DeployerUtils.getWorkDir(Server.getPkgDeployerDir());
	}
	
	/**
	 * Form a unique work directory name. This directory can be used to create temporary directory
	 * during a deploy/undeploy phase.
	 * 
	 * @param rootDir root directory to be used.
	 * @return File representing the work folder
	 */
	public static File getWorkDir(File rootDir) {
		// A random UUID makes a collision between concurrent deploys unlikely; the directory is
		// only named here, not created.
		UUID id = UUID.randomUUID();
		StringBuffer sb = new StringBuffer()
							.append(rootDir)
							.append(File.separatorChar)
							.append("work_")
							.append(id);
		
		File workDir = new File(sb.toString());
		return workDir;
		
	}
	
	/**
	 * From an NSName form the namespace name of the form a.b.c.
	 * If the namespace name is form as a:b:c, then this will be converted to a.b.c format.
	 * @param name the service name
	 * @return The namespace name of the form a.b.c.
	 */
	public static String formNamespaceName(NSName name) {
		// Every ':' is replaced, not only the one before the node name.
		return name.getFullName().replace(':', '.');
	}
	
	/*
	 * Forms an NSName from the asset name by replacing the last '.' with ':'.
	 */
	public static NSName formNSNameFromAssetName(String assetName){
		// Only the last '.' is replaced, so "a.b.c.svc" becomes "a.b.c:svc". A name with no '.'
		// gives idx -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
		int idx = assetName.lastIndexOf(".");
		String assetNsName = assetName.substring(0, idx).concat(":").concat(assetName.substring(idx + 1));
		return NSName.create(assetNsName);
	}
	
	/**
	 * From an NSName form the component name of the form a.b.c.svcname
	 * If the NSName is of the form a:b:c:svcname, then this is converted to
	 * a.b.c.svcname form.
	 * @param name the Service name
	 * @return The namespace name of the form a.b.c.SvcName
	 */
	public static String formComponentName(NSName name) {
		return formComponentName(name.getFullName());
	}

	/**Returns component name for composite type. The passed name is returned 
	 * as is.
	 * @param name the composite name
	 * @return composite name as passed
	 */
	public static String formCompositeName(String name) {
		return name;
	}
	
	/**
	 * From an namespace node name, form the component name of the form a.b.c.svcname
	 * If the namespace node name is of the form a:b:c:svcname, then this is converted to
	 * a.b.c.svcname form.
	 * @param name the Service name
	 * @return The namespace name of the form a.b.c.SvcName
	 */
	public static String formComponentName(String name) {
		return name.replace(':', '.');		
	}
	
    /**Returns component name for a file asset. The component
     * name is based on a file's relative path within a composite.
     * @param parentDir parent directory to be used to calculate the relative path.
     * @param childDir the composite asset for which the relative path is is required.
     * @return relative file name with separators changed to '.'
     */
    public static String formComponentName(File parentDir, File childDir) {
		String relativeFileName = getRelativeFileName(parentDir, childDir);
		String name = relativeFileName.replace(File.separatorChar, '.');
		return name;
    }
    
    /** Returns the name of a blaze asset.
     * 
     * For a blaze deployment descriptor file, the asset name returned is of the form
     * <package>.config.<blaze-deployment-descriptor>
     * 
     * @param packageName name of the package
     * @param descriptorFile The blaze deployment descriptor file.
     * @return the asset name of the blaze deployment descriptor.
     */
    public static String formBlazeDeploymentDescriptor(String packageName, String descriptorFile){
    	return formComponentName(packageName.concat(".").concat("config").concat(".").concat(descriptorFile));
    }
    
    
    /** Returns the name of a blaze asset.
     * 
     * For a blaze compiled project file, the asset name returned is of the form
     * <package>.config.<blaze-compiled-project>, where the project file name is
     * given the suffix _service_0.adb if it does not already have it.
     * 
     * @param packageName name of the package
     * @param compiledProjectFile The blaze compiled project  file.
     * @return the asset name of the blaze compiled project.
     */
    public static String formBlazeCompiledProject(String packageName, String compiledProjectFile){
    	// Assumes the name contains ".adb"; indexOf returns -1 otherwise and substring throws
    	// StringIndexOutOfBoundsException. Only the text before the first ".adb" is kept, so
    	// "proj.adb" becomes "proj_service_0.adb" while "proj_service_0.adb" is kept unchanged.
    	String compiledProjectPrefix = compiledProjectFile.substring(0, compiledProjectFile.indexOf(".adb"));
        String compiledProjectModifiedFile = compiledProjectPrefix.endsWith("_service_0") ? compiledProjectFile : compiledProjectPrefix.concat("_service_0.adb");
        return formComponentName(packageName.concat(".").concat("config").concat(".").concat(compiledProjectModifiedFile));
    }
    
	/**
	 * From an namespace node name, form the component name of the form prefix.a.b.c
	 * If the namespace node name is of the form a:b:c, then this is converted to
	 * a.b.c form. Also prefix it with the given prefix, if any.
	 * @param prefix Prefix to be added to the name, may be null
	 * @param name the namespace name of the asset
	 * @return The namespace name of the form "prefix".a.b.c
	 */
	public static String formRuntimeComponentName(String prefix, String name) {
		String str = name.replace(':', '.');
		if(prefix != null) {
			// A null prefix leaves the name without a leading dot; an empty prefix would still add
			// one, e.g. ".a.b".
			StringBuffer sb = new StringBuffer(prefix).append('.').append(str);
			str = sb.toString();
		}
		return str;
	}
	
	/**
	 * Appends .zip to the passed in string.
	 * @param bundleName the name to which .zip is to be appended
	 * @return the string .zip is added to
	 */
	public static String createBundleZipFileName(String bundleName) {
		return bundleName + ".zip";
	}
	
	/**
	 * Appends .acdl to the passed in string.
	 * @param bundleName the name to which .acdl is to be appended
	 * @return the string .acdl is added to
	 */
	public static String createBundleDescriptorFileName(String bundleName) {
		return bundleName + ".acdl";
	}
	
	/**
	 * Check the asset type to see if  the asset is a namespace node. 
	 * @param assetType The asset type to be verified
	 * @return True, if the asset type is a namespace node, false otherwise.
	 */
	public static boolean isNamespaceAsset(String assetType) {
		return DeployerConfigConstants.NS_ASSETS.contains(assetType);
	}
	
	/**
	 * Check the asset type to see if  the asset is a runtime entity. 
	 * @param assetType The asset type to be verified
	 * @return True, if the asset type is a runtime entity, false otherwise.
	 */
	public static boolean isRuntimeAsset(String assetType) {
		return DeployerConfigConstants.RUNTIME_ASSETS.contains(assetType);
	}
	
	/**
	 * Copy ns files from server folder to bar folder for supporting assets.
	 * 
	 * @param component The component to be added
	 * @param fileHandler The File Handler which returns a reference to
	 * server/bar folder
	 * @param packageName The name of the package for this component
	 * @param addedFolders A list of folders which have already been copied over. This is
	 * used to avoid copying duplicate assets
	 * @throws DeployerException
	 */
	public static void addFiles(ComponentConfig component, FileHandler fileHandler, String packageName, List<String> addedFolders) throws DeployerException {
		String assetName = component.getName();
		// Dots in the asset name map one-to-one to nested folders under "ns", e.g. "a.b.svc" maps
		// to ns/a/b/svc.
		StringTokenizer tokenizer = new StringTokenizer(assetName, ".");
		File srcRoot = fileHandler.getRootDir();
		File targetRoot = fileHandler.getWorkDir();
		
		File srcFolder = new File(srcRoot, "ns");
		File targetFolder = new File(targetRoot, "ns");
		
		while(tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken();
			srcFolder = new File(srcFolder, token);
			targetFolder = new File(targetFolder, token);
			// The caller's list is mutated, so the same list must be passed across components for
			// duplicate suppression to work.
			if(! addedFolders.contains(srcFolder.getAbsolutePath())) {
				// Each path level is copied once per call chain: addedFolders records absolute
				// source paths, so components sharing a parent folder do not copy it again. The
				// last argument is true for every level except the leaf.
				fileHandler.copyFolder(srcFolder, targetFolder, false, tokenizer.hasMoreTokens());
				addedFolders.add(srcFolder.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Delete the ACLs associated with a namespace node.
	 * @param nodeName the namespace node name from which this has to be deleted.
	 */
	private static void deleteACLs(String nodeName) {
		ACLManager.setAclGroup(nodeName, null);
		ACLManager.setBrowseAclGroup(nodeName, null);
		ACLManager.setReadAclGroup(nodeName, null);
		ACLManager.setWriteAclGroup(nodeName, null);
	}

	/**
	 * Clear the ACLs for the top level node and each of its child nodes.
	 * @throws ServiceException if saving the modified ACLs fail.
	 */
	public static void clearACLs(CompositeConfig compositeConfig) throws ServiceException {
		String name = compositeConfig.getName();
		DeployerUtils.deleteACLs(name);
		
		List<ComponentConfig> components = compositeConfig.getComponents();
		for(ComponentConfig component : components) {
			// Components are cleared by display name, while the composite is cleared by its name.
			DeployerUtils.deleteACLs(component.getDisplayName());
		}

		Resources res = Server.getResources();
		try {
			// All four ACL files are rewritten even if a node had no ACL, so the in-memory clears
			// above are persisted together.
			ACLManager.saveAclMap(new File(res.getConfigDir(), "aclmap_sm.cnf"));
			ACLManager.saveBrowseAcl(new File(res.getConfigDir(), "acllist.cnf"));
			ACLManager.saveReadAcl(new File(res.getConfigDir(), "aclread.cnf"));
			ACLManager.saveWriteAcl(new File(res.getConfigDir(), "aclwrite.cnf"));				
		} catch (IOException ex) {
			throw new ServiceException(ex);
		}	
	}
	
	/**
	 * Apply saved ACLs for namespace nodes in a composite            
	 * @param packageName name of the package	
	 * @throws ServiceException if applying the saved ACLs fail.
	 */
	public static void applyACLs(String packageName, CompositeConfig compositeConfig) throws ServiceException {
		try {
			Resources res = Server.getResources();
			File config = res.getPackageConfigDir(packageName);

			if (config.exists()) {
				File aclmap = new File(config, "aclmap_pkg.cnf");
				if (aclmap.exists()) {
					// If load() throws, close() is skipped and the stream stays open until
					// collected; the IOException becomes a ServiceException below.
					FileInputStream fis = new FileInputStream(aclmap);
					Properties props = new Properties();
					props.load(fis);
					fis.close();

					// Properties keys are Objects; the raw cast is needed to iterate them as
					// Strings, and holds because load() only stores String keys.
					Set<String> keys = (Set<String>) (Set) props.keySet();
					boolean modified = false;
					// Only entries for nodes in this composite or its children are applied; other
					// entries in the file are ignored but still lost when the file is deleted
					// below.
					for (String nodename : keys) {
						if (compositeConfig
								.componentOrChildExistsWithName(nodename)) {		
							String acl = props.getProperty(nodename);		
							// An empty entry is mapped to null so the node's ACL assignment is
							// cleared rather than set to an empty group.
							acl = Strings.isEmpty(acl) ? null : acl;
							ACLManager.setAclGroup(nodename, acl);
							modified = true;
						}
					}
					// The main ACL map is saved to aclmap_sm.cnf here, as the browse, read and
					// write blocks save their own files.
					if (modified) {
						ACLManager.saveAclMap(new File(res.getConfigDir(),
								"aclmap_sm.cnf"));
					}
					// delete the acl file
					aclmap.delete();
				}

				// The same apply, save and delete sequence repeats for the browse, read and write
				// maps, each tied to its own server config file.
				aclmap = new File(config, "browsemap_pkg.cnf");
				if (aclmap.exists()) {
					FileInputStream fis = new FileInputStream(aclmap);
					Properties props = new Properties();
					props.load(fis);
					fis.close();

					Set<String> keys = (Set<String>) (Set) props.keySet();
					boolean modified = false;
					for (String nodename : keys) {
						if (compositeConfig
								.componentOrChildExistsWithName(nodename)) {
							String acl = props.getProperty(nodename);
							acl = Strings.isEmpty(acl) ? null : acl;
							ACLManager.setBrowseAclGroup(nodename, acl);
							modified = true;
						}
					}
					if (modified) {
						ACLManager.saveBrowseAcl(new File(res.getConfigDir(),
								"acllist.cnf"));
					}
					// delete the acl file
					aclmap.delete();
				}

				aclmap = new File(config, "readmap_pkg.cnf");
				if (aclmap.exists()) {
					FileInputStream fis = new FileInputStream(aclmap);
					Properties props = new Properties();
					props.load(fis);
					fis.close();

					Set<String> keys = (Set<String>) (Set) props.keySet();
					boolean modified = false;
					for (String nodename : keys) {
						if (compositeConfig
								.componentOrChildExistsWithName(nodename)) {
							String acl = props.getProperty(nodename);
							acl = Strings.isEmpty(acl) ? null : acl;
							ACLManager.setReadAclGroup(nodename, acl);
							modified = true;
						}
					}
					if (modified) {
						ACLManager.saveReadAcl(new File(res.getConfigDir(),
								"aclread.cnf"));
					}
					// delete the acl file
					aclmap.delete();
				}

				aclmap = new File(config, "writemap_pkg.cnf");
				if (aclmap.exists()) {
					FileInputStream fis = new FileInputStream(aclmap);
					Properties props = new Properties();
					props.load(fis);
					fis.close();

					Set<String> keys = (Set<String>) (Set) props.keySet();
					boolean modified = false;
					for (String nodename : keys) {
						if (compositeConfig
								.componentOrChildExistsWithName(nodename)) {
							String acl = props.getProperty(nodename);
							acl = Strings.isEmpty(acl) ? null : acl;
							ACLManager.setWriteAclGroup(nodename, acl);
							modified = true;
						}
					}
					if (modified) {
						ACLManager.saveWriteAcl(new File(res.getConfigDir(),
								"aclwrite.cnf"));
					}
					// delete the acl file
					aclmap.delete();
				}
			}
		} catch (IOException ioe) {
			throw new ServiceException(ioe);
		}
	}
	
	/**
	 * Given the value of a composite property and component property, compare the two
	 * values. If the component property value is none, override it with the value of the
	 * composite property.
	 * @param compositePropName Name of the composite property
	 * @param componentPropName Name of the component property
	 * @param composite The composite which contains the component
	 * @param component The component
	 * @return The value of the property
	 */
	public static String resolveCompositeComponentProperty(String compositePropName, String componentPropName, CompositeConfig composite, ComponentConfig component) {
		
		PropertyConfig compositeProp = composite.getProperty(compositePropName);
		PropertyConfig componentProp = component.getProperty(componentPropName);
		
		// A component value of "none" (any case) defers to the composite property. A missing
		// composite property also yields "none". A missing component property yields "none"
		// without consulting the composite.
		if(componentProp != null && "none".equalsIgnoreCase(componentProp.getValue())) {
			return compositeProp != null ? compositeProp.getValue() : "none";
		} else {
			return componentProp != null ? componentProp.getValue() : "none";
		}
	}
	
	/**
	 * From a handle fetch the password.
	 * @param handle The handle to be fetched.
	 * @return The password corresponding to the handle. Null returned if password does
	 * not exist.
	 * @throws PasswordManagerException
	 */
	public static String retrievePasswordFromHandle(String handle) throws PasswordManagerException {
	      String plainStr = null;      
	        // Conversion to a plain String happens only when a password exists; a null handle
	        // result returns null.
	        WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
	        if(secPw != null) {
				plainStr = secPw.toString();
			}          
	        return plainStr;
	}
	
	/**
	 * Get message for a key from the common message bundle.
	 * @param key  the key for the desired string.
	 * @return  the translated Message.
	 */
	public static String formatMessage(String key) {
		return formatMessage(key, null);
	}
   
	/**
	 * Get message for a key from the common Message
	 * bundle.
	 *
	 * @param key  the key for the desired string.
	 * @param args arguments used to format the string
	 * @return  the translated Message.
	 */
	public static String formatMessage(String key, Object[] args) {
           String msg=null;
           try {
            // getString never returns null for a present key; a missing key throws and falls back
            // to the key itself, so callers always get a non-null string.
            msg = _bundle.getString(key);
            if(msg==null) 
            	return key;
           } catch (MissingResourceException mre) {
              msg = key;
           }
           // Without arguments the message is returned raw, so quote and brace characters are not
           // processed by MessageFormat.
           if (args == null) {
                return msg;
            }
           // Patterns use MessageFormat syntax; a single quote in a bundle message must be doubled
           // when args are supplied.
           MessageFormat format = new MessageFormat(msg);
           StringBuffer formattedMsg = new StringBuffer();
           format.format(args, formattedMsg,null);
           return formattedMsg.toString();
	}
	
    /**
     * Given two File objects return the relative path of the second file from the
     * first one.
     * @param parentDir directory for which the relative path has to be calculated.
     * @param childFile The file object from which the relative path has to be calculated.
     * @return The path of childFile relative to parentDir, or the absolute path of
     * childFile if it does not lie under parentDir.
     */
    public static String getRelativeFileName(File parentDir, File childFile) {
    	String parentName = parentDir.getAbsolutePath();
    	String childName = childFile.getAbsolutePath();
    	if(childName.startsWith(parentName)) {
    		// The +1 skips the separator after the parent path, e.g. parent "/r/ns" and child
    		// "/r/ns/a/b" give "a/b". The check is a plain prefix test, so a sibling such as
    		// "/r/nsx/f" also matches and loses its first character; a child equal to the parent
    		// throws StringIndexOutOfBoundsException.
    		return childName.substring(parentName.length() + 1);
    	}
    	return childName;
    }

    /**Lists the file in given folder which have xml extension.
     * @param folder folder for which the list is needed.
     * @return An array containing file names - with just file name and no path.
     */
    public static String[] listXMLFilesInFolder(File folder) {
    	if(folder != null && folder.isDirectory()) {
    		String[] xmlFiles = folder.list(new FilenameFilter(){
        		public boolean accept(File dir, String name) {
        			File tempFile = new File(dir, name);
        			// Matching ignores case, so ".XML" files are included; directories named
        			// "*.xml" are excluded.
        			if(tempFile.isFile() && (name.toLowerCase().endsWith(".xml"))) {
        				return true;
        			} else {
        				return false;
        			}
        		}
        	});
        	
        	// list() returns null on an I/O error, which is turned into an empty array so callers
        	// never see null.
        	if(xmlFiles == null) {
        		xmlFiles = new String[0];
        	}
        	return xmlFiles;
      	} else {
      		return new String[0];
      	}
    }

    /**
     * Gets an XOPObject, String or byte[] object from the IData
     * and returns its InputStream.
     * 
     * @param iData the IData from which the document should be
     * retrieved.
     * @param key the key under which the document should be found.
     * @return the found InputStream, or null if there was none.
     * @throws IOException if a problem occurred reading the data.
     */
    public static InputStream getInputStream(IData iData, String key)
       throws IOException {

       InputStream inStream = null;
       // A null iData throws here; a missing key gives null and the method returns null.
       Object keyObject = IDataUtil.get(iData.getCursor(), key);
  
       // Any other value type falls through and returns null, like a missing key.
       if(keyObject instanceof XOPObject) {
        inStream = ((XOPObject) keyObject).getInputStream();
       } else if(keyObject != null && keyObject instanceof String) {
        // A String value is treated as Base64 text, not raw content, and is decoded using the
        // platform default charset bytes.
        inStream =
           new ByteArrayInputStream(
              Base64.decode(((String) keyObject).getBytes()));
       } else if(keyObject != null && keyObject instanceof byte[]) {
        inStream = new ByteArrayInputStream((byte[]) keyObject);
       }
       return inStream;
    }

    /**
     * Adds a new property called <b>exists</b> to the input <b>IData</b>.
     * The method to check if an asset exists will add/modify this property
     * based on the fact if the asset exists or not.
     * @param asset asset to which property has to be added/updated.
     * @param exists true to set the property to true, false to set it to false.
     */
    public static void addPropertyForCheckIfAssetExists(IData asset, boolean exists) {
    	// The value is stored as the text "true" or "false", overwriting any earlier value under
    	// "exists".
    	IDataUtil.put(asset.getCursor(), "exists", Boolean.toString(exists));
    }
    
    private static String[] getPathForTheAsset(String implementationType, String compositeName) {
    	String[] path = null;
    	// Runtime assets sit under "isconfiguration", the package itself under "ispackage", and
    	// every other asset under its package, e.g. composite "a:b" gives {"ispackage",
    	// "ISPackage.a.b"}.
    	if(isRuntimeAsset(implementationType)) {
    		path = new String[] {"isconfiguration"};
    	} else if("ispackage".equals(implementationType)){
    		path = new String[] {"ispackage"};
    	} else {
    		path = new String[] {"ispackage", formRuntimeComponentName("ISPackage", compositeName)};
    	}
    	return path;
    }
    
    
    /**
     * Create IData to be used to return in the getReferences API.
     * @param id A key to identify the asset
     * @param name Name of the asset
     * @param implementationType Type of the asset
     * @param compositeName Actual name of the composite to which the asset belongs
     * @param compositeType Actual type of the composite to which the asset belongs
     * @param parentId Id of the parent of the asset
     * @return the IData created
     */
    public static IData createGetReferencesIData(String id, String name, String implementationType, String compositeName, String compositeType, String parentId) {
    	
    	String[] path = getPathForTheAsset(implementationType, compositeName);
    	return IDataFactory.create(new Object[][] {
							        	{"type", implementationType},
							        	{"id", id},
							        	{"name", name},
							        	{"parentId", parentId},
							        	{"compositeName", compositeName},
							        	{"compositeType", compositeType},
							        	{"path", path}
							        });
    }
    
    /**
     * Creates a row to be used in the list assets API of the deployer service. 
     * @param assetId Actual id of the asset.
     * @param assetName Name of the asset
     * @param assetType Type of the asset
     * @param compositeName The name of the composite
     * @param compositeType The type of the composite
     * @param hasChildren Indicates if the asset has children
     * @param parentId Id of the parent of the asset
     * @param buildVersion Build version of the composite to which the asset belongs
     * @param status Indicates the status of the asset.
     * @param constructPath Use this flag to calculate the path for the object on the fly, or to use it as empty. If the value is
     * true, then path is calculated. If false, empty path is returned.
     * @return IData created.
     */
    public static IData createRowForListAssets(String assetId, String assetName, String assetType, String compositeName, String compositeType, boolean hasChildren, String parentId, String buildVersion, String status, boolean constructPath) {
    	String[] path = null;
    	if(constructPath) {
    		path = getPathForTheAsset(assetType, compositeName);
    	} else {
    		// An empty array, not null, is sent when the path is not constructed.
    		path = new String[0];
    	}
    	
		return IDataFactory.create(new Object[][] {
													{"type", assetType},
													{"id", assetId},
													{"name", assetName},
													{"path", path},
													{"parentId", parentId},
													{"hasChildren", Boolean.toString(hasChildren)},
													{"status", status},
													{"version", buildVersion},
													{"compositeName", compositeName},
													{"compositeType", compositeType},
		
												});
    }
    
    /**
     * Creates a row to be used in the list assets API of the deployer service. 
     * This method, delegates to createRowForListAssets, whereby path needs to be calculated on the fly.
     * @param assetId Actual id of the asset.
     * @param assetName Name of the asset
     * @param assetType Type of the asset
     * @param compositeName The name of the composite
     * @param compositeType The type of the composite
     * @param hasChildren Indicates if the asset has children
     * @param parentId Id of the parent of the asset
     * @param buildVersion Build version of the composite to which the asset belongs
     * @param status Indicates the status of the asset.
     * @return IData created
     */
    public static IData createRowForListAssets(String assetId, String assetName, String assetType, String compositeName, String compositeType, boolean hasChildren, String parentId, String buildVersion, String status) {
    	return createRowForListAssets(assetId, assetName, assetType, compositeName, compositeType, hasChildren, parentId, buildVersion, status, true);
    }
    
    /**
     * Check to see if a directory exists and if it has any jar files.
     * 
     * @param dir directory to be searched for jar files
     * @return true if the dir exists and has jars, false otherwise
     * @throws IOException when an IO error occurs
     */
    public static boolean existsAndHasJars(File dir) throws IOException {
    	boolean exists = false;
    	if (dir.exists() && dir.isDirectory()) {
    		Path path = dir.toPath();
    		// Use try-with-resources to close this stream
    		try (DirectoryStream<Path> stream = Files.newDirectoryStream(path, "*.jar")) {
    		    // Only the presence of one matching entry is checked; the glob does not exclude a
    		    // directory named "*.jar".
    		    exists = stream.iterator().hasNext();
    		}
    	}
    	return exists;
    }
    
    /**
     * Resolve an environment variable reference of the form ${NAME} when used with
     * a runtime property.
     * 
     * @param value expected to be a pattern which matches the environment variable to be resolved
     * @return the value of the environment variable, or the value passed in, if the variable 
     * does not exist in the environment.
     */
    public static String resolveEnvValue(String value) {
    	String systemValue = null;    	
    	// The pattern must match the whole value, so only a value that is exactly "${NAME}" is
    	// resolved; text around the reference leaves the value unchanged. The greedy group takes
    	// everything between the first "${" and the last "}".
    	if (value != null && envVariablePattern.matcher(value).matches()) {
    		// A fresh matcher is needed because matches() on the first one is not reused for group
    		// extraction here; find() on the new matcher succeeds whenever matches() did.
    		Matcher matcher = envVariablePattern.matcher(value);
        	if (matcher.find()) {
        		systemValue = System.getenv(matcher.group(1));
        	}
    	} else {
    		return value;
    	}
    	// An unset variable falls back to the original "${NAME}" text instead of null.
    	return systemValue == null ? value : systemValue;
    }
}
