package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The stored properties of a package: version, flags, startup, shutdown and
 * replication services, dependencies and extended properties.
 */
public class Manifest implements ValuesCodable {

	// Keys of the manifest properties
	public static final String KEY_STARTUP = "startup_services";
    public static final String KEY_SHUTDOWN = "shutdown_services";
    public static final String KEY_REQUIRES = "requires";
    public static final String KEY_REPLICATE = "replication_services";
    public static final String KEY_VERSION = "version";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_LISTACL = "listACL";
    public static final String KEY_SYSTEM_PKG = "system_package";
    public static final String KEY_WEBAPP_LOAD = "webappLoad";
    public static final String KEY_RELOAD_WITH_DEPENDENT_PKG = "reloadWithDependentPackage";
    public static final String KEY_CREATED_DATE = "created_date";
    public static final String KEY_BUILD_NUMBER = "build";
    public static final String KEY_EXTENDED_PROPERTIES = "extendedProperties";
    public static final String KEY_DESCRIPTION = "description";
    
    public static final String _YES = "yes";
    public static final String _NO = "no";
    
    /**
     * These lists are null until read or first added to; getValues writes null for a null list.
     */
    private Vector gStartup;		// startup services
	private Vector gShutdown;		// shutdown services
	private Vector gRequires;
	private Vector gReplicate;
    private String gVersion;
    private Hashtable gErrors;
    private Values gPackageProps;
    private boolean gEnabled = true;
    private boolean gSystemPkg;    
    private boolean gWebAppLoad;
    private String gListACL;
    private boolean gReloadWithDependentPackage;
    private IData[] gExtendedProperties;
    private String gCreatedDate;
    private String gBuildNum;
    private String gDescription;
    
	/**
     * @return the gExtendedProperties
     */
    public IData[] getExtendedProperties() {
        return gExtendedProperties;
    }



    /**
     * This method copies the supplied array and trims, in place, all fields
     * of its entries that are String.
     * @param extendedProperties the gExtendedProperties to set
     */
    public void setExtendedProperties(IData[] extendedProperties) {
        if(extendedProperties != null) {
            // The array is new, but each entry is the caller's IData, trimmed in place.
            gExtendedProperties = new IData[extendedProperties.length]; 
            for(int i=0; i < extendedProperties.length; i++) {
                gExtendedProperties[i] = trimIData(extendedProperties[i]);
            }
        } else {
            gExtendedProperties = null;
        }
    }
    
    private IData trimIData(IData extendedProperties) {
        IDataCursor cursor = extendedProperties.getCursor();
        while (cursor.next()) {
            Object value = cursor.getValue();
            // Only String values are trimmed; other types and nulls are left as they are.
            if(value != null && String.class.isAssignableFrom(cursor.getValue().getClass()) ) {
                cursor.setValue(((String)cursor.getValue()).trim());
            }
        }
        return extendedProperties;
    }



    public Manifest(){
        gPackageProps = new Values();
    }
    public Manifest(Values vals){
        setValues(vals);
    }
    /**
     * An inner class, so each instance keeps a reference to its Manifest.
     */
    public class Requires 
    {
    	public String pkg;
    	public String ver;
    	public Requires(String pkgname, String version)
    	{
    	    pkg = pkgname;
    	    ver = version;
    	}
    	public String getPackage() { return pkg; }
    	public String getVersion() { return ver; }
    	@Override
    	public String toString() { return pkg + " " + ver; }
    	public String toPrettyString() { return pkg + ";" + ver; }
    }
    
    /**
     * Gets the value of a package property.
     * @param key A <code>String</code> indicating the property key.
     * @return An <code>Object</code> representing the property value, or null if it doesn't exist.
     */
    public Object getProperty(String key) {
        return gPackageProps.get(key);
    }

    /**
     * @return The package properties
     */
    public Values getProperties() {
        return gPackageProps;
    }
    
    /**
     * @return The version of this package
     */
    public String getVersion() {
        return gVersion;
    }
    
    /**
     * @return Any errors that occurred while reading the info
     */
    public Hashtable getErrors() {
        return gErrors;
    }
    
    /**
     * @return A vector of startup service names
     */
    public Vector getStartupServices() {
        return gStartup;
    }
    
    /**
     * @return A vector of shutdown service names
     */
    public Vector getShutdownServices() {
        return gShutdown;
    }
    
    /**
     * @return A vector of replication service names
     */
    public Vector getReplicationServices() {
        return gReplicate;
    }

    public Vector getRequires() {
        return gRequires;
    }

    // Note: the format of returned strings is "pkg;version"
    public String[] getRequiresAsStr()
    {
      String[] depends;
      // Returns null, not an empty array, when there are no dependencies.
      if (gRequires == null || gRequires.size() == 0)
	return null;

      depends = new String[gRequires.size()];
      for (int i = 0; i < gRequires.size(); i++)
        depends[i] = ((Manifest.Requires)gRequires.elementAt(i)).toPrettyString();

      return depends;
    }

	public String[] getRequiredPackageNames() {
      String[] depends;
      if (gRequires == null || gRequires.size() == 0)
	  return null;

		  depends = new String[gRequires.size()];
		  for (int i = 0; i < gRequires.size(); i++)
		    depends[i] = ((Manifest.Requires)gRequires.elementAt(i)).getPackage();
		
		  return depends;
	}
    
    // Splits "pkg;version": returns the package if which is true, else the version ("1.*" if none is given)
    private String getPkgNVers(String pkgNversion, boolean which)
    {
      // Example: "PkgA;2.0" gives "PkgA" and "2.0"; "PkgA" alone gives "PkgA" and "1.*".
      int delimit = pkgNversion.indexOf(";");
      String pkgVersion = null;
      
      if (delimit == -1) {
        delimit = pkgNversion.length();
        pkgVersion = new String("1.*");
      }
      else
        pkgVersion = pkgNversion.substring(delimit + 1, pkgNversion.length());

      if (!which) 
      {
        return pkgVersion;
      }
      else 
      {
        String pkgDep = pkgNversion.substring(0, delimit);
        return pkgDep;
      }
    }

    public String delDependency(String pkgNversion)
    {
      String pkg = getPkgNVers(pkgNversion, true);
      String pkgVersion = getPkgNVers(pkgNversion, false);

      Vector reqs = getRequires();
      // The result is a status text; callers cannot tell success from failure except by its
      // content.
      String msg = new String("Could not delete dependency.");
      Requires req;

      if (reqs != null) {
        // Removes only the first match; package and version are compared ignoring case.
        for (int i = 0; i < reqs.size(); i++)
        {
          req = (Manifest.Requires)reqs.elementAt(i);
          if (req != null && pkg.equalsIgnoreCase(req.getPackage()) &&
	      pkgVersion.equalsIgnoreCase(req.getVersion()))
          {
            reqs.removeElementAt(i);
            return new String("Removed dependency");
          }
        }
      }

      return msg;
    }

    // Returns true on success, false on failure;
    // the optional parameter statusMsg receives the reason.
    public boolean addDependency(String parentPkg, String pkgNversion, StringBuffer statusMsg)
    {
      String msg = new String("Could not add dependency.");
      String pkg = getPkgNVers(pkgNversion, true);
      String pkgVersion = getPkgNVers(pkgNversion, false);
      Requires req;
 
      if (statusMsg != null) 
        statusMsg.setLength(0);
  
      // The license check comes first, so a refused package is reported as the general failure,
      // not as a duplicate.
      if (!PackageLicenseManager.addDependency(parentPkg, pkg))
      {
        if (statusMsg != null)
          statusMsg.insert(0, msg);
        return false;
      }
      Vector reqs = getRequires();

      if (reqs != null) {
        for (int i = 0; i < reqs.size(); i++)
        {
          req = (Manifest.Requires)reqs.elementAt(i);
          // A duplicate is the same package and version ignoring case; the same package with
          // another version is accepted.
          if (req != null && pkg.equalsIgnoreCase(req.getPackage()) &&
              pkgVersion.equalsIgnoreCase(req.getVersion()))
          {
            if (statusMsg != null)
              statusMsg.insert(0, "Duplicate entries.");
            return false;
          }
        }
      }
      else
      {
        gRequires = new Vector();
        reqs = gRequires;
        // A freshly created Vector is never null, so this branch does not run.
        if (reqs == null)
        {
          if (statusMsg != null)
            statusMsg.insert(0, msg);
          return false;
        }
      }

      Requires newReq = new Requires(pkg, pkgVersion);
      reqs.addElement(newReq);
      if (statusMsg != null)
          statusMsg.insert(0, "Added dependency.");
      return true;
    }

    /**
     * @return True if this package is enabled.
     */
    public boolean isEnabled() {
        return gEnabled;
    }

    public boolean isSystemPkg() {
    	return gSystemPkg;
    }

    public boolean isWebAppLoad() {
            return gWebAppLoad;
    }


    /**
     * @param gReloadWithDependentPackage the gReloadWithDependentPackage to set
     */
    public void setReloadWithDependentPackage(boolean gReloadWithDependentPackage) {
        this.gReloadWithDependentPackage = gReloadWithDependentPackage;
    }



    /**
     * @return the gReloadWithDependentPackage
     */
    public boolean isReloadWithDependentPackage() {
        return gReloadWithDependentPackage;
    }



    /**
     * @param version The new package version
     */
    public void setVersion(String version) {
        gVersion = version;
    }

    /**
     * Save the browse acl for later usage.
     */
    public void setBrowseAcl(String browseacl){
	// A value starting with "<" is discarded so the default system ACL is used instead.
	if(browseacl!=null && browseacl.startsWith("<"))
	    browseacl = null;
	gListACL = browseacl;
    }

    /** 
     * Retrieve the package browse acl.
     */
    public String getBrowseAcl(){
	// A null ACL is never returned; the default system ACL stands in for it.
	if (gListACL==null)
	    return ACLManager.defaultSystemACL;
	else
	    return gListACL;
    }
    
    /**
     * Sets a package property.
     * @param key The property key
     * @param value The new value
     */
    public void setProperty(String key, Object value) {
        gPackageProps.put(key, value);
    }
    
    /**
     * Sets an error.
     * @param key The error key 
     * @param text The error text
     */
    public void setError(String key, String text) {
        if (gErrors == null)
            gErrors = new Hashtable();
        gErrors.put(key, text);
    }
    
    /**
     * Add a node to the list of startup services.
     * @param name The <code>NSName</code> of the service
     */
    public void addStartupService(NSName name) {
        if (gStartup == null)
            gStartup = new Vector();
    	// Duplicates are not checked here, but they collapse to one key when written by getValues.
    	gStartup.addElement(name.toString());
    }

    /**
     * Add a node to the list of shutdown services.
     * @param name The <code>NSName</code> of the service
     */
    public void addShutdownService(NSName name) {
        if (gShutdown == null)
            gShutdown = new Vector();
    	gShutdown.addElement(name.toString());
    }
    
    /**
     * Add a node to the list of "replication" services.
     * @param name The <code>NSName</code> of the service
     */
    public void addReplicationService(NSName name) {
        if (gReplicate == null)
            gReplicate = new Vector();
    	gReplicate.addElement(name.toString());
    }
    
    /**
     * Remove a node from the list of startup services.
     * @param name The <code>NSName</code> of the service
     */
    public void removeStartupService(NSName name) {
        // Removes the first entry equal to the name's string form; a missing name is ignored.
        if (gStartup != null)
            gStartup.removeElement(name.toString());
    }
    
    /** 
     * Remove a node from the list of shutdown services.
     * @param name The <code>NSName</code> of the service
     */
    public void removeShutdownService(NSName name) {
        if (gShutdown != null)
            gShutdown.removeElement(name.toString());
    }

    /** 
     * Remove a node from the list of replication services.
     * @param name The <code>NSName</code> of the service
     */
    public void removeReplicationService(NSName name) {
        if (gReplicate != null)
            gReplicate.removeElement(name.toString());
    }

    /**
     * Set the "enabled" flag.
     * @param b A <code>boolean</code> specifying whether this package is enabled.
     */
    public void setEnabled(boolean b) {
        gEnabled = b;
    }
    
    /**
     * Set the system_package flag
     * @param b
     */
    public void setSystemPkg(boolean b){
    	gSystemPkg = b;
    }

    public void setWebAppLoad(boolean b){
        gWebAppLoad = b;
}

    /**
     * @inheritDoc
     * @see com.wm.util.coder.ValuesCodable#getValues()
     */
    @Override
    public Values getValues() {
        // Overwrites these keys in the shared property set, so the returned Values is the same
        // object that getProperties returns.
        gPackageProps.put("enabled", (gEnabled ? "yes" : "no"));
        gPackageProps.put("system_package", (gSystemPkg ? "yes" : "no"));
        gPackageProps.put("version", gVersion);
	// Each service name becomes a key with a null value; duplicates merge into one key.
	gPackageProps.put("startup_services", valuesFromStringVector(gStartup));
        gPackageProps.put("shutdown_services", valuesFromStringVector(gShutdown));
        gPackageProps.put("replication_services", valuesFromStringVector(gReplicate));
        // Keyed by package name, so two dependencies on one package in different versions keep
        // only the last.
        gPackageProps.put("requires", valuesFromRequires());
        gPackageProps.put("listACL", gListACL);
        gPackageProps.put("webappLoad", gWebAppLoad ? "yes" : "no");
        gPackageProps.put("reloadWithDependentPackage", gReloadWithDependentPackage ? "yes" : "no");
        gPackageProps.put("build", gBuildNum);
        gPackageProps.put("description", gDescription);
        gPackageProps.put("created_date", gCreatedDate);
        gPackageProps.put("extendedProperties", valuesFromExtendedProperties(gExtendedProperties));
        return gPackageProps;
    }
    /**
     * @inheritDoc
     * @see com.wm.util.coder.ValuesCodable#setValues(com.wm.util.Values)
     */
    public void setValues(Values vals) {
        // The supplied Values is kept, not copied, so later changes to it show through
        // getProperties.
        gPackageProps = vals;
        if (gPackageProps == null)
            gPackageProps = new Values();
        // Only "yes", in any case, reads as true; any other present value is false, and a missing
        // key uses the default.
        gEnabled = booleanValue(gPackageProps, "enabled", true);
        gSystemPkg = booleanValue(gPackageProps, "system_package", false);
        gVersion = (String)gPackageProps.get("version");
        gListACL = (String)gPackageProps.get("listACL");
        gStartup = vectorFromKeys(gPackageProps, "startup_services");
        gShutdown = vectorFromKeys(gPackageProps, "shutdown_services");
        gRequires = vectorFromRequires(gPackageProps, "requires");
        gReplicate = vectorFromKeys(gPackageProps, "replication_services");
		// webappLoad and reloadWithDependentPackage default to true when absent, unlike
		// system_package.
		gWebAppLoad = booleanValue(gPackageProps, "webappLoad", true);
        gReloadWithDependentPackage = booleanValue(gPackageProps,"reloadWithDependentPackage", true); 
        gBuildNum = (String)gPackageProps.get("build");
        gDescription = (String)gPackageProps.get("description");
        gCreatedDate = (String)gPackageProps.get("created_date");
        gExtendedProperties = idataFromExtendedProperties(gPackageProps, "extendedProperties");
        
    }
    
    private Vector vectorFromKeys(Values vals, String key) {
		Vector v=null;
        Values tmp = (Values)vals.get(key);
        if (tmp != null) {
            v = new Vector();
            Enumeration en = tmp.keys();
            while (en.hasMoreElements()) {
                v.addElement(en.nextElement());
            }
        }
        return v;
    }

    private Vector vectorFromRequires(Values vals, String key) {
        Vector v = null;
        Values tmp = (Values)vals.get(key);
        if (tmp != null) {
            v = new Vector();
            Enumeration en = tmp.keys();
            String pkg, ver;
            while (en.hasMoreElements()) {
            	pkg = (String) en.nextElement();
            	// Each key is a package name and its value the version; a non-String version would
            	// fail the cast.
            	ver = (String) tmp.get(pkg);
                v.addElement(new Requires(pkg, ver));
            }
        }
        return v;
    }
    private Values valuesFromStringVector(Vector vec) {
        Values v=null;
        if (vec != null) {
            v = new Values();
            for (int i = 0; i < vec.size(); i++) {
                v.put((String)vec.elementAt(i), null);
            }
        }
        return v;
    }
    private Values valuesFromRequires() {
        Values v = null;
        if (gRequires != null) {
            v = new Values();
            for (int i = 0; i < gRequires.size(); i++) {
            	Requires r = (Requires)gRequires.elementAt(i);
            	v.put(r.pkg, r.ver);
            }
        }
        return v;
    }
    private boolean booleanValue(Values vals, String key, boolean def) {
        String val = vals.getString(key);
        if (val != null) return val.equalsIgnoreCase(_YES);
        return def;
    }

	/**
	 * get the date when the package built or a build for the package is generated.
	 * @return string format date
	 */
	public String getCreatedDate() {
		return gCreatedDate;
	}

	/**
	 * get the build number of a package. 
	 * @return the build number
	 */
	public String getBuildNum() {
		return gBuildNum;
	}

	/**
	 * get the description of a package.
	 * @return the description
	 */
	public String getDescription() {
		return gDescription;
	}

        public void setStartup(Vector gStartup) {
            this.gStartup = gStartup;
        }
        
    public void setCreatedDate(String gCreatedDate) {
        this.gCreatedDate = gCreatedDate;
    }

    public void setBuildNum(String gBuildNum) {
        this.gBuildNum = gBuildNum;
    }

    public void setDescription(String gDescription) {
        this.gDescription = gDescription;
    }

    private Values[] valuesFromExtendedProperties( IData[] gExtendedProperties ) {
        Values[] v = null;

        if( gExtendedProperties != null ) {
            v = new Values[ gExtendedProperties.length ];
            for(int i=0; i < gExtendedProperties.length; i++) {
                IData data = gExtendedProperties[ i ];
                // A null entry stays a null element rather than being removed.
                if (data != null)
                    v[i] = Values.use( data );
            }
        }
        return v;
    }
    
    private IData[] idataFromExtendedProperties( Values vals, String extendedPropertiesKey ) {
        IData[] data = null;
        // The stored value is cast straight to IData[]; a value of another type would throw
        // ClassCastException.
        if( vals.get( extendedPropertiesKey ) != null ) {
            data = (IData[])vals.get( extendedPropertiesKey );
        }
        return data;
    }
}
