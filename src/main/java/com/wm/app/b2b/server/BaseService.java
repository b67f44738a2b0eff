/*
 * Base class for server services, which holds each service's settings: description, statefulness,
 * caching and prefetch, template, audit, retry, allowed HTTP methods, XML format and four kinds of
 * ACL. getNodeValues writes these settings into a Values map of string keys, and setNodeValues
 * reads the same keys back, so the two must stay in step. Cache, prefetch and circuit-breaker
 * changes are forwarded to ServerCache or CircuitBreakerManager, and most setters add a security
 * log entry when that log is on. register and unregister tie the service's universal name, circuit
 * breaker and URL alias to its lifecycle. ACLs are resolved from ACLManager by node name and fall
 * back to the nearest ancestor that has one.
 */
package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;
import com.zallador.is.circuitbreaker.CircuitBreakerManager;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.CircuitBreakerConfig;
import com.wm.lang.ns.ConcurrentRequestLimitConfig;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.ns.search.Input;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.Output;
import com.wm.lang.ns.search.ResultBuilder;
import com.wm.lang.ns.search.SearchConstants;
import com.wm.lang.ns.search.SearchResult;
import com.wm.net.HTTPMethod;
import com.wm.util.Config;
import com.wm.util.FileUtil;
import com.wm.util.IValue;
import com.wm.util.IntEnum;
import com.wm.util.JournalLogger;
import com.wm.util.QName;
import com.wm.util.Strings;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public abstract class BaseService extends NSService {
    public static final int SERVIC0003 = 3;
    public static final int SERVIC0004 = 4;


    /**
     * Always reports true at this level and initializeService does nothing, so a subclass that
     * needs setup overrides both.
     */
    public boolean isInitialized() {
        return true;
    }

    public void initializeService() {
    }

    /**
     * True only when the resolved file exists on disk; the null returned by getTemplateFile when
     * there is no template directory also gives false.
     */
    protected boolean hasTemplateFile(String templateBaseName, String templateType) {
        File tf = getTemplateFile(templateBaseName, templateType);
        return (tf == null ? false : tf.exists());
    }

    /**
     * Resolves from the current gTemplate and gTempType, so the result tracks whatever setTemplate
     * and setTemplateType last stored.
     */
    public File getTemplateFile() {
        return getTemplateFile(gTemplate, gTempType);
    }

    /**
     * Walks package, then package store, then template directory, with a null check at each step,
     * so a service with no package yields null instead of throwing.
     */
    protected File getTemplateDir() {
        Package pkg = (Package) getPackage();
        PackageStore ps = pkg == null ? null : pkg.getStore();
        File tmplDir = ps == null ? null : ps.getTemplateDir();
        return tmplDir;
    }

    /**
     * Builds "<base>.<type>" inside the package template directory, with the type defaulting to
     * "html"; for example, base "pub_foo" with a null type gives "pub_foo.html". The path is made
     * canonical only when the file exists, and the plain path is kept if that fails. The returned
     * File may name a file that does not exist.
     */
    protected File getTemplateFile(String templateBaseName, String templateType) {
        File tmplDir = getTemplateDir();
        if (tmplDir == null) {
            return null;
        }
        if(templateType==null){
                templateType="html";
        }
        File tmplFile = new File(tmplDir, templateBaseName + "." + templateType);
        if (tmplFile.exists()) {
            try {
                tmplFile = tmplFile.getCanonicalFile();
            } catch (IOException ioe) {
            }
        }
        return tmplFile;
    }

    /**
     * Event type passed with every security log entry written by this class.
     */
    public static final String secEventType = "Services";

    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";

    /**
     * Full set of HTTP methods, built once and shared by every service; it is the fallback
     * whenever a service has no list of its own.
     */
    private static final Set<String>  DEFAULT_ALLOWED_HTTP_METHODS= HTTPMethod.getValuesAsSet();

    
    /**
     * The four ACL kinds; each one maps to one IValue field below and to one ACLManager lookup in
     * getAuthAclGroupByType.
     */
    public  enum AclType{
	       EXECUTE,BROWSE,READ,WRITE
    };
    
    /**
     * Subclasses implement the actual work once for the Values form and once for the IData form.
     */
    public abstract Values baseInvoke(Values in) throws Exception;

    public abstract com.wm.data.IData baseInvoke(com.wm.data.IData in) throws Exception;

    /**
     * Callers go through ServiceManager rather than calling baseInvoke directly; the same applies
     * to the IData overload below.
     */
    public Values invoke(Values in) throws Exception {
        return ServiceManager.invoke(this, in, false);
    }

    public IData invoke(IData in) throws Exception {
        return ServiceManager.invoke(this, in, false);
    }

    /**
     * Keys and literal values of the map shared by getNodeValues and setNodeValues; changing one
     * changes what both sides, and any reader of that map, expect.
     */
    public static final String _YES = "yes";
    public static final String _NO = "no";
    public static final String _DESCRIPTION = "description";

    public static final String _STATELESS = "stateless";
    public static final String _CACHING = "caching";
    public static final String _CHECK_INTERNAL_ACLS = "check_internal_acls";
    public static final String _CACHETTL = "cache_ttl";

    public static final String _PREFETCH = "prefetch";
    public static final String _PREFETCHLVL = "prefetch_level";
    public static final String _BINDING = "binding";
    public static final String _TEMPLATE = "template";
    public static final String _TEMPTYPE = "template_type";
    public static final String _COMMENT = "node_comment";
    public static final String _AUDIT_LEVEL = "audit_level";
    public static final String _UID = "UID";

    public static final String _SYSTEMSVC = "system_service";

    public static final String _RETRYMAX = "retry_max";
    public static final String _RETRYINTERVAL = "retry_interval";

    public static final String _PARENT_WSD = "parentWsd";
    public static final String _PARENT_RAD = "parentRad";

    public static final String _XML_FORMAT = "xml_format";

    public static final String _ALLOWEDHTTPMETHODS = "allowedHTTPMethods";

    /**
     * Type and subtype are combined into one NSServiceType by setNodeValues; the signature type is
     * stored on its own.
     */
    public static final String _TYPE = "svc_type";
    public static final String _SUBTYPE = "svc_subtype";
    public static final String _SIGTYPE = "svc_sigtype";

    public static final String _SPECNODE = "svc_spec";		// Node
    public static final String _SIGNATURE = "svc_sig";		// Signature

    // validator options
    public static final String _VALIDATE_IN = "svc_in_validator_options";
    public static final String _VALIDATE_OUT = "svc_out_validator_options";
    /**
     * These two words stand for the validator option integers 2 ("default") and 1 (anything else)
     * in getNodeValues and getValidatorOptionsValue.
     */
    public static final String _V_NONE = "none";
    public static final String _V_DEFAULT = "default";

    // universal name
    public static final String _UNIVERSAL_NAME = "svc_universal_name";
    public static final String _ICONTEXT_POLICY = "icontext_policy";

    // Alias support
    public static final String _SVC_INVK_URL_ALIAS = "svcInvkURLAlias";

    // Audit options
    public static final String _AUDIT_OPTION = "auditoption";
    public static final String _AUDIT_SETTINGS = "auditsettings";
    public static final String _CIRCUIT_BREAKER_SETTINGS = "circuitbreakersettings";
    public static final String _CONCURRENT_REQUEST_LIMIT_SETTINGS = "concurrentrequestlimitsettings";
    public static final String _AUDIT_FIELDS_INPUT = "auditfields_input";
    public static final String _AUDIT_FIELDS_OUTPUT = "auditfields_output";
    
    public static final String _PIPELINE_OPTION = "pipeline_option";
    public static final String _PIPELINE_FILENAME = "pipeline_filename";
    public static final String _ORIGIN_URI = "originURI";
    public static final String _MODIFIABLE = "modifiable";
    public static final String _IS_PUBLIC = "is_public";
    public static final String _DISPLAY_NAME = "displayName";
    public static final String _FAVORITE = "favorite";
    public static final String _TAGS = "tags";

    /**
     * Starts with a cache TTL of 15, a prefetch level of 1 and audit off, and takes the package
     * name from pkg when one is given. The four ACL holders start empty and are filled by initAcl.
     */
    protected BaseService(Package pkg, NSName nm, NSServiceType tp) {
        super(Namespace.current(), pkg, nm, tp);
        gCacheTTL = DEFAULT_CACHE_EXPIRE;
        gPrefetchLevel = DEFAULT_PREFETCH_LEVEL;
        gAuditLevel = DEFAULT_AUDIT_LEVEL;
        if (pkg != null) gPackageName = pkg.getName();
        _aclExecute=new IValue();
		gAclRead = new IValue();
		gAclWrite = new IValue();
		gAclBrowse=new IValue();
    }

    /**
     * For callers that know only the package name: it delegates with a null Package, so the name
     * is set afterwards from the string.
     */
    protected BaseService(NSName nm, NSServiceType tp, String nodePackage) {
        this(null, nm, tp);
        gPackageName = nodePackage;
    }

    /**
     * Everything is loaded from vals by setNodeValues, which supplies its own defaults for missing
     * keys (cache TTL 15, prefetch level 1). The ACL holders are created after that call, which
     * works because setNodeValues never touches them.
     */
    protected BaseService(Values vals) {
        super(Namespace.current(), vals);
        setNodeValues(vals);
        _aclExecute = new IValue();
        gAclRead = new IValue();
		gAclWrite = new IValue();
		gAclBrowse=new IValue();
    }

    /**
     * Same as the constructor above, except that the package name is stored before setNodeValues
     * runs.
     */
    protected BaseService(Values vals, String nodePackage) {
        super(Namespace.current(), vals);
        gPackageName = nodePackage;
        setNodeValues(vals);
        _aclExecute = new IValue();
        gAclRead = new IValue();
		gAclWrite = new IValue();
		gAclBrowse=new IValue();
    }

    /**
     * Maps the names "off", "brief" and "verbose" to the levels 0, 1 and 2, in both directions.
     */
    static final IntEnum auditEnum = new IntEnum(0);
    public static final int _AUDIT_OFF = 0;
    public static final int _AUDIT_BRIEF = 1;
    public static final int _AUDIT_VERBOSE = 2;

    static {
        auditEnum.addInt("off", _AUDIT_OFF);
        auditEnum.addInt("brief", _AUDIT_BRIEF);
        auditEnum.addInt("verbose", _AUDIT_VERBOSE);
    }
    /**
     * Used by enableCache when the stored TTL is zero or negative, and by setNodeValues when
     * cache_ttl is missing.
     */
    public static final int DEFAULT_CACHE_EXPIRE = 15;
    public static final int DEFAULT_PREFETCH_LEVEL = 1;
    public static final int DEFAULT_AUDIT_LEVEL = _AUDIT_OFF;

    /**
     * Server property read once, when the class loads, into the static field check.
     */
    static final String WATT_CHECK_ACLS_INTERNALLY = "watt.server.checkAclsInternally";


    /**
     * Used by setNodeValues when retry_max or retry_interval is missing or empty.
     */
    private static final int DEFAULT_RETRY_MAX = 0;
    private static final int DEFAULT_RETRY_INTERVAL = 0;

    private static final String MAX_RETRY_PERIOD_PROPERTY = "watt.server.invoke.maxRetryPeriod";
    /**
     * Passed as the default to Config.getPositiveIntProperty; the result is read once when the
     * class loads and is the same for every service.
     */
    public static final int DEFAULT_MAX_RETRY_PERIOD = 15000;

    /**
     * The maximum total interval allowed for retries.
     */
    private static final int maxRetryPeriod = Config.getPositiveIntProperty(
    										DEFAULT_MAX_RETRY_PERIOD,
                                            MAX_RETRY_PERIOD_PROPERTY);

    /**
     * Only the first four values pass reformatXmlOption; "unspecified" appears only in the log
     * entry when no valid format is set.
     */
    public static final String XML_FORMAT_BYTES = "bytes";
    public static final String XML_FORMAT_STREAM = "stream";
    public static final String XML_FORMAT_NODE = "node";
    public static final String XML_FORMAT_ENHANCED = "enhanced";
    public static final String XML_FORMAT_UNSPECIFIED = "unspecified";

    /**
     * Settings held per service and read back by the plain getters below. gAvailable starts true
     * and gSystemService false. A null gAllowedHTTPMethods lets isHTTPMethodAllowed accept any
     * method.
     */
    String gDescription;
    boolean gStateless;
    boolean gCache;
    int gCacheTTL;
    boolean gPrefetch;
    int gPrefetchLevel;
    String gBinding;
    String gTemplate;
    String gTempType;
    int gAuditLevel;
    boolean gSystemService = false;
    int gRetryMax;
    long gRetryInterval;
    String gParentWSD;
    String gParentRAD;
    String xmlFormat;
    Set<String> gAllowedHTTPMethods;
    String gLoadErr;
    String gPackageName;
    boolean gAvailable = true;
    boolean gCheckAclsInternallyRequired = false;

    public boolean isAvailable() {
        return gAvailable;
    }

    public boolean isStateless() {
        return gStateless;
    }

    public boolean isCacheEnabled() {
        return gCache;
    }

    public int getCacheTTL() {
        return gCacheTTL;
    }

    public boolean isPrefetchEnabled() {
        return gPrefetch;
    }

    public int getPrefetchLevel() {
        return gPrefetchLevel;
    }

    public String getDescription() {
        return gDescription;
    }

    public String getBinding() {
        return gBinding;
    }

    public String getTemplate() {
        return gTemplate;
    }

    public String getTemplateType() {
        return gTempType;
    }

    public String getPackageName() {
        return gPackageName;
    }

    public String getLoadErr() {
        return gLoadErr;
    }

    public int getAuditLevel() {
        return gAuditLevel;
    }


    public boolean isSystemService() {
        return gSystemService;
    }

    public int getRetryMax() {
        return gRetryMax;
    }

    public long getRetryInterval() {
        return gRetryInterval;
    }

    /**
     * Returns the class-wide value, not a per-service setting.
     */
    public int getMaxRetryPeriod() {
    	return maxRetryPeriod;
    }

    /**
     * Turns the numeric level back into its name, passing "off" as the fallback for a level that
     * has no name.
     */
    public String getAuditLevelStr() {
        return auditEnum.getString(gAuditLevel, "off");
    }

    /**
     * The encoding is looked up by package name and the template's file name only, not its full
     * path.
     */
    public String getTemplateEncoding() {
        File file = getTemplateFile();
        return PackageManager.getTemplateEncoding(getPackageName(), file.getName());
    }

    public void setAvailable(boolean b) {
        gAvailable = b;
    }

    public void setStateless(boolean b) {
        gStateless = b;
    }

    public void setDescription(String s) {
        gDescription = s;
    }

    public void setBinding(String s) {
        gBinding = s;
    }

    public void setRetryMax(int i) {
        gRetryMax = i;
    }

    public void setRetryInterval(long l) {
        gRetryInterval = l;
    }

    /**
     * Order rule: call setTemplateType first, because the file name is built from gTempType, or
     * ".html" when it is null. Example: "foo" looks for "foo.html". If that file exists, the
     * stored name comes from the canonical file, cut at its first dot, so "foo.html" gives "foo"
     * and "a.b.html" would give "a". If it does not exist, s is kept as given. A null s replaces
     * the name with a fabricated one, which may be null.
     */
    public void setTemplate(String s) {
    	//
    	// Set the gTemplate based on whether the file
    	// exists in the template directory
    	//
        gTemplate = s;
        if( s != null ) {
    		File tmplDir = ((Package)getPackage()).getStore().getTemplateDir();
            String filename = (gTempType != null ? s+"."+gTempType : s+".html");
            File tmplFile = new File(tmplDir, filename);
            if( tmplFile.exists() ) {
                try {
                     gTemplate = tmplFile.getCanonicalFile().getName();
                     int ndx = gTemplate.indexOf(".");
                     if( ndx > 0 )
                     	 gTemplate = gTemplate.substring(0,ndx);
                } catch (IOException ioe) {
                    gTemplate = s;
                }
            }
        } else {
    		gTemplate = fabricateTemplateName();
        }
    }

    public void setTemplateType(String s) {
        gTempType = s;
    }

    public void setPackageName(String s) {
        gPackageName = s;
    }

    public void setLoadErr(String s) {
        gLoadErr = s;
    }

    public void setSystemService(boolean b) {
        gSystemService = b;
    }

    /**
     * Reuses the stored TTL unless it is zero or negative; for example, a stored TTL of 0 turns
     * into 15. A security log entry is written both inside enableCache(int) and here.
     */
    public void enableCache() {
        int ttl = getCacheTTL();
        
        if (ttl <= 0) {
            enableCache(DEFAULT_CACHE_EXPIRE);
        } else {
            enableCache(ttl);
        }
        if (AuditLogManager.isSecurityLogEnabled()) {
        	AuditLogManager.securityLog(BaseService.secEventType,
					"114", SUCCESS, new Object[] {
						getNSName()});
        }
        
    }

    /**
     * gCache must be set before setCacheTTL, because setCacheTTL forwards the TTL to ServerCache
     * only while caching is on.
     */
    public void enableCache(int ttl) {
        gCache = true;
        setCacheTTL(ttl);
        if ( AuditLogManager.isSecurityLogEnabled()) {
        	AuditLogManager.securityLog(BaseService.secEventType,
					"113", SUCCESS, new Object[] {
						getNSName(), Integer.valueOf(ttl)});
        }
        
    }

    /**
     * The local flag is cleared even when ServerCache fails; that failure shows up only as a
     * security log entry.
     */
    public void disableCache() {
        gCache = false;
        try {
            ServerCache.disableCache(getNSName());
            
            if (AuditLogManager.isSecurityLogEnabled()) {
        		AuditLogManager.securityLog(BaseService.secEventType,
						"111", SUCCESS, new Object[] {
							getNSName()});
            }
            
        } catch (OStoreException ose) {
                        if (AuditLogManager.isSecurityLogEnabled())
                        {
                                AuditLogManager.securityLog(secEventType,
                                                "112", FAILURE, new Object[] {
                                                        getNSName(),ose.getLocalizedMessage() });
                        }
        }
    }

    /**
     * When caching is off the TTL is only stored, and the next enableCache forwards it. An
     * OStoreException here is swallowed without any log entry, so the field and ServerCache can
     * then disagree.
     */
    public void setCacheTTL(int ttl) {
        gCacheTTL = ttl;

        
        if (isCacheEnabled()) {
        	try {
        		ServerCache.enableCache(getNSName(), ttl);
        		
        		if ( AuditLogManager.isSecurityLogEnabled()) {
        			AuditLogManager.securityLog(BaseService.secEventType,
							"112", SUCCESS, new Object[] {
								Integer.toString(ttl), getNSName()});}
        		
			} catch (OStoreException e) {
				// ignored
			}
        }
    }

    /**
     * Reuses the stored level unless it is zero or negative, in which case level 1 is used.
     */
    public void enablePrefetch() {
        int pfl = getPrefetchLevel();
        if (pfl <= 0) {
            enablePrefetch(DEFAULT_PREFETCH_LEVEL);
        } else {
            enablePrefetch(pfl);
        }
    }

    /**
     * gPrefetch must be set before setPrefetchLevel, which forwards the level to ServerCache only
     * while prefetch is on.
     */
    public void enablePrefetch(int lvl) {
        gPrefetch = true;
        setPrefetchLevel(lvl);
        if ( AuditLogManager.isSecurityLogEnabled()) {
        AuditLogManager.securityLog(BaseService.secEventType,
				"114", SUCCESS, new Object[] {
					getNSName()});
        }
        
    }

    /**
     * The flag is cleared before ServerCache is called, so it stays cleared even if that call
     * fails.
     */
    public void disablePrefetch() {
        gPrefetch = false;
        try {
            ServerCache.disablePrefetch(getNSName());
            
            if ( AuditLogManager.isSecurityLogEnabled()) {
            	AuditLogManager.securityLog(BaseService.secEventType,
						"50", SUCCESS, new Object[] {
							getNSName()});}
            
        } catch (OStoreException ose) {
            if ( AuditLogManager.isSecurityLogEnabled()) {
            	AuditLogManager.securityLog(BaseService.secEventType,
						"51", FAILURE, new Object[] {
							getNSName()});}
        
        }
    }

    /**
     * Stores the level in every case and forwards it to ServerCache only while prefetch is on; a
     * failure there is logged, not thrown.
     */
    public void setPrefetchLevel(int lvl) {
        gPrefetchLevel = lvl;
        if (isPrefetchEnabled()) {
            try {
                ServerCache.enablePrefetch(getNSName(), lvl);
                
                if ( AuditLogManager.isSecurityLogEnabled()) {
                	AuditLogManager.securityLog(BaseService.secEventType,
						"52", SUCCESS, new Object[] {
							Integer.valueOf(lvl),getNSName()});}
                
            } catch (OStoreException ose) {
                if ( AuditLogManager.isSecurityLogEnabled()) {
                	AuditLogManager.securityLog(BaseService.secEventType,
						"53", FAILURE, new Object[] {
							getNSName(), ose.getMessage()});}
        
            }
        }
    }

    /**
     * Clears the cached entries through ServerCache without changing the caching or prefetch
     * flags.
     */
    public void resetCache() {
        try {
            ServerCache.resetCache(getNSName());
            
            if ( AuditLogManager.isSecurityLogEnabled()) {
            	AuditLogManager.securityLog(BaseService.secEventType,
						"54", SUCCESS, new Object[] {
							getNSName()});}
            
        } catch (OStoreException ose) {
            if ( AuditLogManager.isSecurityLogEnabled()) {
            	AuditLogManager.securityLog(BaseService.secEventType,
						"55", FAILURE, new Object[] {
							getNSName(), ose.getMessage()});}
        
        }
    }

    /**
     * Stores the number as it is, without checking it and without touching the audit settings;
     * initAuditSettings handles those separately.
     */
    public void setAuditLevel(int lvl) {
        gAuditLevel = lvl;
    }

    /**
     * The name is lowercased first, so "Brief" gives 1; null or an unknown name gives 0 (off). The
     * log entry records the lowercased text.
     */
    public void setAuditLevelStr(String level) {
        if (level != null) level = level.toLowerCase();
        gAuditLevel = auditEnum.getInt(level, _AUDIT_OFF);
        
        if ( AuditLogManager.isSecurityLogEnabled()) {
        AuditLogManager.securityLog(BaseService.secEventType,
				"115", SUCCESS, new Object[] {
					getNSName(), level});}
        
    }

   
    /**
     * Always returns the shared full set, whatever this service allows; the per-service list comes
     * from getgAllowedHTTPMethods or getAllowedHTTPMethodsAsArray.
     */
    public Set<String> getHTTPMethods(){
    	return DEFAULT_ALLOWED_HTTP_METHODS;
    }
    /**
     * Like getTemplateEncoding, keyed by package name and template file name.
     */
    public void setTemplateEncoding(String encoding) {
        File file = getTemplateFile();
        PackageManager.setTemplateEncoding(getPackageName(), file.getName(), encoding);
    }

    public void removeTemplateEncoding() {
        File file = getTemplateFile();
        PackageManager.removeTemplateEncoding(getPackageName(), file.getName());
    }

    /* Set xml format option */
    public void setXmlFormat(String s) {
        // Any value outside the four accepted ones is stored as null, and the log entry then reads
        // "unspecified".
        xmlFormat = reformatXmlOption(s);
        
        if ( AuditLogManager.isSecurityLogEnabled()) {
        AuditLogManager.securityLog(BaseService.secEventType,
				"315", SUCCESS, new Object[] {
					xmlFormat != null ? xmlFormat:XML_FORMAT_UNSPECIFIED, getNSName()});}
    }

    /* Returns xml format option */
    public String getXmlFormat() {
        // Filters the stored value again, so the getter returns only one of the four accepted
        // values, or null.
        return reformatXmlOption(xmlFormat);
    }

    /**
     * Exact, case-sensitive match: "node" passes and "Node" becomes null.
     */
    private String reformatXmlOption(String s) {
        
        if (s != null) {
            // Check for valid option on input
            if (s.equals(XML_FORMAT_NODE) ||
                s.equals(XML_FORMAT_ENHANCED) ||
                s.equals(XML_FORMAT_STREAM) ||
                s.equals(XML_FORMAT_BYTES)) {
                return s;
            }
            // Invalid option
            return null;
        }
        return null;
    }

    /* Returns Allowed HTTP Methods */
    public Set<String> getgAllowedHTTPMethods() {

        // Returns the stored reference, which is null when never set and may be the shared default
        // set itself.
        return gAllowedHTTPMethods;
    }
   /**
    * A null or empty list gives the full default list, so getNodeValues never writes an empty
    * method list.
    */
   public String[] getAllowedHTTPMethodsAsArray()
   {
	   String[] allowedHTTPMethods;
	   if (gAllowedHTTPMethods!=null&&!gAllowedHTTPMethods.isEmpty())
	   {
		  allowedHTTPMethods=gAllowedHTTPMethods.toArray(new String[]{});
	   }
	   else
	   {
		   allowedHTTPMethods=DEFAULT_ALLOWED_HTTP_METHODS.toArray(new String[]{});
	   }
	   return allowedHTTPMethods;
   }

    /* set given methods to service */
    public void setAllowedHTTPMethods(String[] allowedHTTPMethodsArray) {
    	// The array is copied into a new HashSet, so duplicates collapse: {"GET","GET","POST"}
    	// keeps 2 entries. A null or empty array stores the shared default set itself, not a copy.
    	// Round trip: a service with no list writes every default method in getNodeValues and
    	// reads them back here as a new set.
    	Set<String> allowedHTTPMethods=new HashSet<String>();
		if(allowedHTTPMethodsArray!=null&&allowedHTTPMethodsArray.length!=0)
			{
			Collections.addAll(allowedHTTPMethods, allowedHTTPMethodsArray);
			gAllowedHTTPMethods=allowedHTTPMethods;
		}

		else
			{
			gAllowedHTTPMethods=DEFAULT_ALLOWED_HTTP_METHODS;
		}
    }

    /* Check if particular http method in allowed method list of service*/
    public boolean isHTTPMethodAllowed(String method) {

    	// With no stored set, any method is accepted; for a set built by setAllowedHTTPMethods,
    	// the test is an exact string match.
    	if(gAllowedHTTPMethods!=null)
    		{
    		return gAllowedHTTPMethods.contains(method);
    	}
        return true;
    }

    /* Set allowed HTTP methods */
    public void setgAllowedMethods(Set<String> gAllowedMethods) {

		// Stores the caller's set by reference without copying it, and a null here again lets any
		// method through.
		this.gAllowedHTTPMethods = gAllowedMethods;
	}


    public Values getNodeValues() {
        // Booleans are written as "yes" or "no" and numbers as decimal strings, which are exactly
        // the forms setNodeValues and booleanValue read back.
        Object[][] o = {
            // general service values
            {_TYPE, getServiceType().getType()},
            {_SUBTYPE, getServiceType().getSubtype()},
            {_SIGTYPE, getServiceSigtypeString()},
	        {_SPECNODE, getSpecification()},
            {_SIGNATURE, getSig()},
            {_DESCRIPTION, gDescription},
            { _COMMENT, getComment() },

            {_STATELESS, gStateless ? _YES : _NO},

            // caching
            {_CACHING, gCache ? _YES : _NO},
            {_PREFETCH, gPrefetch ? _YES : _NO},
            {_CACHETTL, Integer.toString(gCacheTTL)},
            {_PREFETCHLVL, Integer.toString(gPrefetchLevel)},
            {_BINDING, gBinding},

            // service template
            {_TEMPLATE, gTemplate},
            
            {_TEMPTYPE, gTempType},

            // audit
            {_AUDIT_LEVEL, auditEnum.getString(gAuditLevel, "off") },
            
            // check internal acls
            {_CHECK_INTERNAL_ACLS, gCheckAclsInternallyRequired ? _YES : _NO},

	        // universal name of this service
	        {_UNIVERSAL_NAME, getUniversalName()},

            // iContext policy
            {_ICONTEXT_POLICY, getIContextPolicy().toString()},
  		
            {_SVC_INVK_URL_ALIAS, getUrlInvokeAlias()},

     	    {_SYSTEMSVC, gSystemService ? _YES : _NO },

            {_RETRYMAX, String.valueOf(getRetryMax())},
            {_RETRYINTERVAL, String.valueOf( getRetryInterval())},
            {_PARENT_WSD, gParentWSD },
            {_PARENT_RAD, gParentRAD },

            {"node_hints", getHints()},
            };

        Values v = new Values(o);
        // Option 2 is written as "default" and any other value as "none"; setNodeValues reads
        // "default" as 2 and everything else as 1, so a stored 0 comes back as 1 after a round
        // trip.
        v.put(_VALIDATE_IN, getInputValidatorOptions() == 2 ? _V_DEFAULT : _V_NONE);
        v.put(_VALIDATE_OUT, getOutputValidatorOptions() == 2 ? _V_DEFAULT : _V_NONE);
        
        // Audit customization
        v.put(_AUDIT_OPTION, getAuditOption());
        v.put(_AUDIT_FIELDS_INPUT, getInputAuditFields());
        v.put(_AUDIT_FIELDS_OUTPUT, getOutputAuditFields());
        
        // Audit, circuit-breaker and concurrency settings are written only when present, as IData,
        // which setNodeValues casts back and applies with setFromData.
        AuditSettings auditset = getAuditSettings();
        if (auditset!=null) {
        	v.put(_AUDIT_SETTINGS, getAuditSettings().getAsData());
        }
        
        CircuitBreakerConfig cbConfig = getCircuitBreakerSettings();
        if(cbConfig != null ){
        	v.put(_CIRCUIT_BREAKER_SETTINGS, cbConfig.getAsData());
        }
        
        ConcurrentRequestLimitConfig concurrentRequestLimitConfig = getConcurrentRequestLimitSettings();
        if(concurrentRequestLimitConfig != null ){
        	v.put(_CONCURRENT_REQUEST_LIMIT_SETTINGS, concurrentRequestLimitConfig.getAsData());
        }
	      
        // Always an array here, with the defaults filling in for an unset list.
        v.put(_ALLOWEDHTTPMETHODS,getAllowedHTTPMethodsAsArray());
        
        // Pipeline configuration
        v.put(_PIPELINE_OPTION, getPipelineOption());
        if (hasPipelineFileName()) {
            v.put(_PIPELINE_FILENAME, getPipelineFileName());
        }
        v.put(_ORIGIN_URI, getOriginURI());
        // These two use "true"/"false" rather than yes/no, to match the Boolean.parseBoolean reads
        // in setNodeValues.
        v.put(_MODIFIABLE, isModifiable()?"true":"false");
        v.put(_IS_PUBLIC, isPublic()?"true":"false");

        // Left out entirely when unset or invalid, so the map never holds a rejected format.
        if (reformatXmlOption(xmlFormat) != null)
            v.put(_XML_FORMAT, reformatXmlOption(xmlFormat));

        // Label, display name, favorite and tags are written only when non-empty.
        if (!ValidationsUtil.isNullOREmpty(getLabel())) {
        	v.put("label", getLabel());
        }
        if (!ValidationsUtil.isNullOREmpty(getDisplayName())) {
        	v.put(BaseService._DISPLAY_NAME, getDisplayName());
        }
        if (!ValidationsUtil.isNullOREmpty(getFavorite())) {
        	v.put(BaseService._FAVORITE, getFavorite());
        }
        if (!ValidationsUtil.isNullOREmpty(getTags())) {
        	v.put(BaseService._TAGS, getTags());
        }

        return v;
    }

    /**
     * Order matters in what follows: the service type before the signature type, gTempType before
     * the template check, and gAuditLevel before the audit settings, which fall back to it. A null
     * map changes nothing.
     */
    public void setNodeValues(Values val) {
        if (val == null)
            return;
        
        // An empty or missing value gives the default of 0; text that is not a number throws
        // NumberFormatException out of this method. The interval is parsed as an int and then
        // widened to long.
        setRetryMax(getValuesIntOption(val, _RETRYMAX, DEFAULT_RETRY_MAX));
        setRetryInterval(getValuesIntOption(val, _RETRYINTERVAL, DEFAULT_RETRY_INTERVAL));
        
        // While the refresh flag is set (see setNodePropValues), the parent WSD and the signature
        // below keep their current values.
        if(!this.getRefreshWSD()){
        	gParentWSD = val.getString(_PARENT_WSD);
        }
        gParentRAD = val.getString(_PARENT_RAD);

        // The service type is set before the signature type.
        setServiceType(NSServiceType.create(val.getString(_TYPE), val.getString(_SUBTYPE)));
        setServiceSigtype(val.getString(_SIGTYPE));

        setComment(val.getString(_COMMENT));
     
        // A non-empty spec name makes the specification the service's contract and skips svc_sig;
        // otherwise the signature is rebuilt from svc_sig unless refreshing.
        String spec =  val.getString(_SPECNODE);
        if ( spec != null && spec.length() > 0 ){
            setSpecification(NSName.create(spec));
        }
        else if(!this.getRefreshWSD()){
            setSignature(NSSignature.create(getNamespace(), val.getValues(_SIGNATURE)));
        }

        // Only the exact text "default" becomes option 2; anything else, including a missing key,
        // becomes 1.
        setInputValidatorOptions(getValidatorOptionsValue(val, _VALIDATE_IN));
        setOutputValidatorOptions(getValidatorOptionsValue(val, _VALIDATE_OUT));

        // Pipeline option defaults to 1 when missing. A missing modifiable key means modifiable;
        // any value other than "true" (ignoring case) means not modifiable.
        setPipelineOption(val.getInt(_PIPELINE_OPTION, 1));
        setPipelineFileName(val.getString(_PIPELINE_FILENAME));
        if( val.getString(_MODIFIABLE)!=null ) {
            setModifiable(Boolean.parseBoolean(val.getString(_MODIFIABLE)));
        } else {
            setModifiable(true);
        }
        
        setOriginURI(val.getString(_ORIGIN_URI));
        // A missing is_public key gives false.
        setPublic(Boolean.parseBoolean(val.getString(_IS_PUBLIC)));
        setDisplayName(val.getString(_DISPLAY_NAME));
        setFavorite(val.getString(_FAVORITE));
        setTags(val.getString(_TAGS));
        gDescription = val.getString(_DESCRIPTION);
        gBinding = val.getString(_BINDING);
        // booleanValue treats a missing key as its default and any other text as true only when it
        // equals "yes", ignoring case; stateless is the one that defaults to true.
        gStateless = booleanValue(val, _STATELESS, true);
        gCache = booleanValue(val, _CACHING, false);
        gCheckAclsInternallyRequired = booleanValue(val, _CHECK_INTERNAL_ACLS, false);
        gPrefetch = booleanValue(val, _PREFETCH, false);
        // TTL and level go straight into the fields, and gCache and gPrefetch were set directly
        // above, so loading never pushes anything to ServerCache. A missing cache_ttl gives 15.
        gCacheTTL = val.getInt(_CACHETTL, DEFAULT_CACHE_EXPIRE);
        gPrefetchLevel = val.getInt(_PREFETCHLVL, DEFAULT_PREFETCH_LEVEL);

        gSystemService = booleanValue(val, _SYSTEMSVC, false);

        // Goes through the setters, so the default-set handling applies, and setXmlFormat also
        // writes a security log entry during loading.
        setAllowedHTTPMethods(val.getStringArray(_ALLOWEDHTTPMETHODS));
        setXmlFormat(val.getString(_XML_FORMAT));

        // iContext policy
        String icpol = val.getString(_ICONTEXT_POLICY);
        // The iContext policy and URL alias are replaced only when their keys are present;
        // otherwise earlier values stay.
        if ( icpol != null ){
            giContext = new iContext(icpol);
        }

	// Alias support
	String alias = val.getString( _SVC_INVK_URL_ALIAS );
	if( alias != null ) {
	    setUrlInvokeAlias( alias );
	}
  	// Must come before the template check, because hasTemplateFile builds the file name from
  	// gTempType.
  	gTempType = val.getString(_TEMPTYPE);

        // templates
        String template = val.getString(_TEMPLATE);
        // A stored template name is kept only if its file exists; otherwise a name derived from
        // the service name is tried, which is null when no matching file exists. With no NSName,
        // gTemplate is left unchanged.
        if (template != null && hasTemplateFile(template,gTempType)) {
            gTemplate = template;
        } else if( getNSName() != null ){
            gTemplate = fabricateTemplateName();
        }

        // audit level
        gAuditLevel = auditEnum.getInt(val.getString(_AUDIT_LEVEL), _AUDIT_OFF);
 
	Values temp = val.getValues(_UNIVERSAL_NAME);
	if( temp != null ){
	    setUniversalName(QName.create(temp));
	}

        // Audit config
        String aOption = val.getString(_AUDIT_OPTION);
        // Empty or missing audit entries leave the current values in place; a non-numeric option
        // throws NumberFormatException.
        if ( aOption != null && aOption.length() > 0 ) {
            auditOption = Integer.parseInt(aOption);
        }
        String[][] inFlds = val.getStringTable(_AUDIT_FIELDS_INPUT);
        if ( inFlds != null && inFlds.length > 0 ){
            inputAuditFields = inFlds;
        }
        String[][] outFlds = val.getStringTable(_AUDIT_FIELDS_OUTPUT);
        if ( outFlds != null && outFlds.length > 0 ) {
            outputAuditFields = outFlds;
        }
        // An existing config object is reused and updated rather than replaced, and it always gets
        // this service's full name when one exists, even when the map has no breaker data. That
        // name is also the key used by enableCircuitBreaker.
        IData cb=((IData)val.get(_CIRCUIT_BREAKER_SETTINGS));
        
        if(cb!=null){
        	if(circuitBreakerSettings==null){
        		circuitBreakerSettings=new CircuitBreakerConfig();
        	}
        	circuitBreakerSettings.setFromData(cb);
        	if(getNSName() != null)
        		circuitBreakerSettings.setServiceName(getNSName().getFullName());
        	    
        }
        else if(circuitBreakerSettings != null && getNSName() != null)
        	circuitBreakerSettings.setServiceName(getNSName().getFullName());
        
        // Same pattern as the circuit breaker: reuse or create the object, apply the data, then
        // attach the service's full name.
        IData concurrentRequestLimitSettingsIData=((IData)val.get(_CONCURRENT_REQUEST_LIMIT_SETTINGS));
        
        if(concurrentRequestLimitSettingsIData!=null){
        	if(concurrentRequestLimitSettings==null){
        		concurrentRequestLimitSettings=new ConcurrentRequestLimitConfig();
        	}
        	concurrentRequestLimitSettings.setFromData(concurrentRequestLimitSettingsIData);
        	if(getNSName() != null)
        		concurrentRequestLimitSettings.setServiceName(getNSName().getFullName());
        	    
        }
        else if(concurrentRequestLimitSettings != null && getNSName() != null)
        	concurrentRequestLimitSettings.setServiceName(getNSName().getFullName());
        
        
        // Settings in the map are copied into the object returned by getAuditSettings; without
        // them, settings are derived from the audit level read above.
        IData as = ((IData)val.get(_AUDIT_SETTINGS));
        if(as != null){
        	AuditSettings auditSet = getAuditSettings();
        	auditSet.setFromData(as);
        }else
            initAuditSettings(gAuditLevel);
        
        // Hints
        Values hints = val.getValues("node_hints");
        // Called even when the key is missing, so the hints are replaced by null in that case.
        setHints(hints);

        //Label
 
        String label = val.getString("label");
        // An empty label in the map keeps the label already set.
        if (!ValidationsUtil.isNullOREmpty(label)) {
        	this.setLabel(label);
        }

    }
    
    /**
     * Set by setNodePropValues and never cleared anywhere in this class, so every later
     * setNodeValues call on the same object also keeps the parent WSD and signature.
     */
    private boolean isRefreshWSD=false;
    
    public void setRefreshWSD(boolean isRefreshWSD){
    	this.isRefreshWSD = isRefreshWSD;
    }
    
    public boolean getRefreshWSD(){
    	return this.isRefreshWSD;
    }

    /**
     * "default" gives 2; any other text or null gives 1.
     */
    protected static int getValidatorOptionsValue(Values values, String keyString) {
        return _V_DEFAULT.equals(values.getString(keyString)) ? 2 : 1;
    }
    
    /**
     * An empty string counts as missing: "5" gives 5 and "" gives defaultValue.
     */
    protected static int getValuesIntOption(Values values, String keyString, int defaultValue) {
        String str = values.getString(keyString);
        return (str != null && str.length() > 0 ? Integer.valueOf(str).intValue() : defaultValue);
    }
    
    /**
     * Loads property values with the refresh flag on, so the service's existing signature and
     * parent WSD survive.
     */
    public void setNodePropValues( Values val ) {
        if( val != null ) {
            setRefreshWSD(true);
        	this.setNodeValues(val);
        }
    }
    
    /**
     * Matches by the prefix "<name>.", so "pub_foo" finds "pub_foo.html" or "pub_foo.xml" but not
     * "pub_foobar.html". The directory contents come back as a table whose values are File arrays.
     */
    private boolean isTemplateFilePresent(File dir, String templateName) {

        FileUtil util = new FileUtil();
        Hashtable files = util.getDirectoryContents(dir);
        boolean found = false;

        if (files != null) {
            String templateFileName = templateName + ".";
            Iterator iter = files.values().iterator();

            while (iter.hasNext()) {
                File arrOfFiles[] = (File[])iter.next();
                if (arrOfFiles != null) {
                    for (int i = 0; i < arrOfFiles.length; i++) {
                        String fileName = arrOfFiles[i].getName();
                        if (fileName.startsWith(templateFileName)) {
                            found = true;
                            break;
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Turns the full service name into a file base name, for example "pub.foo:bar" into
     * "pub_foo_bar", and returns it only if a file with that prefix exists in the package template
     * directory; otherwise it returns null.
     */
    private String fabricateTemplateName() {

        String defaultTemplate = getNSName().getFullName().replace('.', '_');
        defaultTemplate = defaultTemplate.replace(':', '_');

        // get the template directory for this package
        Package pkg = (Package) getPackage();
        PackageStore ps = pkg == null ? null : pkg.getStore();
        File tmplDir = ps == null ? null : ps.getTemplateDir();

        if (tmplDir != null && isTemplateFilePresent(tmplDir, defaultTemplate)) {
            return defaultTemplate;
        }

        return null;
    }

    /**
     * Missing keys give def; any present value is true only when it equals "yes", ignoring case.
     */
    private boolean booleanValue(Values vals, String key, boolean def) {
        String val = vals.getString(key);
        return (val == null ? def : val.equalsIgnoreCase(_YES));
    }

    /**
     * One holder per ACL kind, holding either an assigned value or an inherited one; the getters
     * below pass ACLManager.defaultSystemACL to getValue for the case where neither is set.
     */
    protected IValue _aclExecute;
    protected IValue gAclRead;
    protected IValue gAclWrite;
    protected IValue gAclBrowse;

    /**
     * Fills each of the four holders from ACLManager; the holders are independent, so their order
     * does not matter.
     */
    protected void initAcl() {
    	
    	initAclType(AclType.EXECUTE, _aclExecute);
    	initAclType(AclType.BROWSE, gAclBrowse);
    	initAclType(AclType.READ, gAclRead);
    	initAclType(AclType.WRITE, gAclWrite);
    	

    }
    
    
    /**
     * Looks up the ACL assigned to this service by name and the one inherited from the nearest
     * ancestor that has one, and applies each that is non-null. Any exception is swallowed, which
     * leaves that holder as it was.
     */
    private void initAclType(AclType aclType,IValue acls){
    	try {
            String realAcl = getAuthAclGroupByType(aclType, getNSName().toString());
            String inhAcl = getInheritedAclByType( aclType, this);

		if( realAcl != null ){
		    acls.setValue(realAcl);
		}
		if( inhAcl != null ){
		    acls.inherit(inhAcl);
            }
        } catch (Exception x) {
            }
    	
    }

	/**
	 * These four wrappers differ only in the ACL kind they pass.
	 */
	public static String getInhAcl(NSNode node) {
    	
    	return getInheritedAclByType(AclType.EXECUTE, node);
    	
	}
	
	public static String getBrowseInhAcl(NSNode node) {
		return getInheritedAclByType(AclType.BROWSE, node);
	}
	
	public static String getReadInhAcl(NSNode node) {
		return getInheritedAclByType(AclType.READ, node);
	}
	
	public static String getWriteInhAcl(NSNode node) {
		return getInheritedAclByType(AclType.WRITE, node);
	}
	
	
	/**
	 * Climbs the namespace tree and returns the first ancestor ACL found; for a service a.b:c
	 * where only "a" has an ACL, the result is a's. It returns null once the root's parent is
	 * reached.
	 */
	public static String getInheritedAclByType(AclType aclType,NSNode node){
	    NSNode parent = Namespace.current().getParentNode(node);
        if (parent == null) {
            return null;
        }
        
        String inhAcl = getAuthAclGroupByType(aclType, parent.getNSName().toString());
        if (inhAcl == null) {
            inhAcl = getInheritedAclByType(aclType, parent);
        }
        return inhAcl;

        
	}

    /**
     * Each getter falls back to the server's default system ACL when the holder has no value.
     */
    public String getAclGroup() {
    	
    	return (String) this._aclExecute.getValue(ACLManager.defaultSystemACL);
    
    }
    
    
    public String getBrowseAclGroup() {
		return (String) this.gAclBrowse.getValue(ACLManager.defaultSystemACL);
	}
    
    public String getReadAclGroup() {
		return (String) this.gAclRead.getValue(ACLManager.defaultSystemACL);
	}
    
    public String getWriteAclGroup() {
		return (String) this.gAclWrite.getValue(ACLManager.defaultSystemACL);
	}
    
    
    /**
     * Tells whether the holder's value came from an ancestor rather than from a direct assignment.
     */
    public boolean isInhAcl() {
    	
    	return this._aclExecute.isInherited();
    
    }
    
    
    public boolean isBrowseInhAcl() {
		return this.gAclBrowse.isInherited();
	}
    
    public boolean isReadInhAcl() {
		return this.gAclRead.isInherited();
	}
    
    public boolean isWriteInhAcl() {
		return this.gAclWrite.isInherited();
	}
    
    
    /**
     * Execute-ACL setter: with inherited false the group becomes this service's own value; with
     * true it is recorded as inherited.
     */
    public void setAclGroup( String aclgroup, boolean inherited ) {
    	
    	if( inherited == false ){
    	    this._aclExecute.setValue(aclgroup);
    	} else {
    	    this._aclExecute.inherit(aclgroup);
    	    
        }

    }
    
    /**
     * Same own-versus-inherited choice for any holder, followed by a security log entry with the
     * given message code, the group and this service's string form.
     */
    protected void setAclGroup(IValue acl,String aclGroup, boolean inherited,String secMsgCode){
    	if( inherited == false ){
    	    acl.setValue(aclGroup);
    	} else {
    	    acl.inherit(aclGroup);
    	    
        }

	    if ( AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog(secEventType,
                        secMsgCode, SUCCESS, new Object[] {
                                aclGroup,toString()});}
        
    }
    
    
    public void setBrowseAclGroup( String aclgroup, boolean inherited ) {
        setAclGroup(gAclBrowse,aclgroup, inherited,"47");
    }
    
    public void setReadAclGroup( String aclgroup, boolean inherited ) {
    	setAclGroup(gAclRead,aclgroup, inherited,"48");
    }
    
    public void setWriteAclGroup( String aclgroup, boolean inherited ) {
    	setAclGroup(gAclWrite,aclgroup, inherited,"46");
    }
    
    
    /**
     * Routes to the per-kind instance setter; every enum value has a case.
     */
    public void setAclGroupByType(AclType aclType, String aclgroup, boolean inherited){
    	switch(aclType){
    		case EXECUTE:
    			setAclGroup(aclgroup, inherited);
    			break;
    		case BROWSE:
    			setBrowseAclGroup(aclgroup, inherited);
    			break;
    		case READ:
    			setReadAclGroup(aclgroup, inherited);
    			break;
    		case WRITE:
    			setWriteAclGroup(aclgroup, inherited);
    			break;
    		default:
    			break; 
    			
    	}
    }
    
    /**
     * Static lookup of the ACL assigned directly to a node name, by kind; it does not search
     * ancestors.
     */
    public static String getAuthAclGroupByType(AclType aclType, String name){
    	
    	switch(aclType){
    		case EXECUTE:
    			return ACLManager.getAuthAclGroup(name); 
    		case BROWSE:
    			return ACLManager.getBrowseAuthAclGroup(name); 
    		case READ:
    			return ACLManager.getReadAuthAclGroup(name);
    		case WRITE:
    			return ACLManager.getWriteAuthAclGroup(name);
    		default:
    			 return null;
    			
    	}
    }

	/**
	 * Applies an ACL by node name: names that don't resolve do nothing, a service gets the value
	 * directly, and an interface pushes it down as inherited. When an interface is given an empty
	 * own group, its children get the interface's own inherited ACL instead, so clearing it
	 * reverts them to the ancestor's ACL.
	 */
	public static void setAclGroupByType(AclType aclType, String name,
			String aclgroup, boolean inherited) {
		NSName nsn = NSName.create(name);
		if (nsn == null) // we werent probably passed a node
			return;

		NSNode node = Namespace.current().getNode(nsn);
		if (node == null) {
			return;
		}

		// Service nodes that are not BaseService instances are left untouched.
		if (node.getNodeTypeObj().equals(NSService.TYPE)) {
			if (node instanceof BaseService) {
				BaseService bs = (BaseService) node;

				bs.setAclGroupByType(aclType, aclgroup, inherited);
				return;
			} else {
				return;
			}

		} else if (node.getNodeTypeObj().equals(NSInterface.TYPE)) {
			// propagate to contained services and interfaces as inherited
			String inhAclGroup = aclgroup;
			if (node instanceof Interface) {
				Interface ifc = (Interface) node;
				// get inherited acl of the interface
				if ((inhAclGroup == null || inhAclGroup.length() == 0) && !inherited)
					inhAclGroup = getInheritedAclByType(aclType, node);

				// Every service directly inside the interface receives the group as inherited,
				// replacing whatever it had.
				NSNode[] svcs = ifc.getNodesByType(new NSType[] { NSService.TYPE });
				for (int si = 0; si < svcs.length; si++) {
					NSNode svc = svcs[si];
					if (svc instanceof BaseService) {
						BaseService bs = (BaseService) svc;
						bs.setAclGroupByType(aclType,inhAclGroup, true);
					}
				}

				// set actual interfaces (we want to save ones that are already
				// inherited)
				NSNode[] ifcs = ifc.getNodesByType(new NSType[] { NSInterface.TYPE });
				// Sub-interfaces with an ACL of their own are skipped; the others recurse through
				// this method, so the group spreads down the tree until it meets an assigned ACL.
				for (int ii = 0; ii < ifcs.length; ii++) {
					NSNode nodeIfc = ifcs[ii];
					String ifcName = nodeIfc.getNSName().toString();

					String inhAcl = getAuthAclGroupByType(aclType,ifcName);
					// we dont modify ifc specific acls let others do it themselves
					if(inhAcl==null){
						setAclGroupByType(aclType,ifcName,inhAclGroup,true);
					}
				}
			}
		}

	}

    /**
     * Static name-based wrappers, one per ACL kind.
     */
    public static void setAclGroup( String name, String aclgroup, boolean inherited ) {
    	
    	setAclGroupByType(AclType.EXECUTE, name, aclgroup, inherited);
    }

    
    public static void setBrowseAclGroup( String name, String aclgroup, boolean inherited ){
    	setAclGroupByType(AclType.BROWSE, name, aclgroup, inherited);
    }
    
    
    public static void setReadAclGroup( String name, String aclgroup, boolean inherited ){

    	setAclGroupByType(AclType.READ, name, aclgroup, inherited);
    
    }
    
    
    public static void setWriteAclGroup( String name, String aclgroup, boolean inherited ){

    	setAclGroupByType(AclType.WRITE, name, aclgroup, inherited);
    
    }
    
 

    /**
     * Server-wide switch read once when the class loads; checkAclsInternally returns true when
     * either it or the per-service flag is set.
     */
    static boolean check = com.wm.util.Config.getBooleanProperty(false, WATT_CHECK_ACLS_INTERNALLY);
    public boolean checkAclsInternally() {
        return check || gCheckAclsInternallyRequired;
    }
    

    /**
     * The per-service flag; getNodeValues and setNodeValues carry it as check_internal_acls.
     */
    public void setCheckAclsInternally(boolean flag) {
        gCheckAclsInternallyRequired = flag;
        if ( AuditLogManager.isSecurityLogEnabled()) {
            	AuditLogManager.securityLog(BaseService.secEventType,
						"110", SUCCESS, new Object[] {
							Boolean.valueOf(flag),toString()});}

    }


    // Looks up the URL invoke path for this service's type
	public String getURLInvokePath()
	{
		// Asks URLAliasAdmin for the invoke path that matches this service's type; register uses
		// it as the alias target.
		NSName nsName  = this.getNSName();

		return URLAliasAdmin.getServiceType(nsName);
	}

    /**
     * The circuit breaker is keyed by the service's full name, the same name setNodeValues
     * attaches to the config.
     */
    public void enableCircuitBreaker( CircuitBreakerConfig cbConfig ){
    	CircuitBreakerManager.getInstance().enableCircuitBreaker(this.getNSName().getFullName(), cbConfig);
    }
    
    public void disableCircuitBreaker( ){
    	CircuitBreakerManager.getInstance().disableCircuitBreaker(this.getNSName().getFullName());
    }
    
    /**
     * super.register runs first. A failure to register the universal name is recorded as a package
     * load warning and load error, and the result stays true. A breaker enabled in the settings is
     * started.
     */
    public boolean register() {
        super.register();

	// Register the service's universal name
	boolean ret = true;
	try{
		ret = UIDRegistry.register(   getUniversalName(), getNSName() );

	} catch( Exception e ) {
		Package pkg = (Package)Namespace.current().getPackage(getPackageName());
		if( pkg != null ){
			pkg.getState().setLoadedWithWarning(getNSName(), e.getLocalizedMessage());
		}
		setLoadErr(e.getLocalizedMessage());
		
	}
	CircuitBreakerConfig cbConfig = getCircuitBreakerSettings();
    if(cbConfig != null && cbConfig.isEnabled())
    	enableCircuitBreaker(cbConfig);
	//Register alias
	if( getUrlInvokeAlias() != null && !getUrlInvokeAlias().equals("") ) {
		// If the alias already points to another path, a warning is logged and an exception
		// thrown; the catch below turns it into a load warning, so the conflict does not stop
		// registration and addUrlAlias is skipped. An alias that already points to this same path
		// is added again.
		String url = getURLInvokePath();
		try{
			if( URLAliasAdmin.isAlias( getUrlInvokeAlias() ) ){
			    String oldTgt = URLAliasAdmin.resolveUrlAlias( getUrlInvokeAlias(), null );
			    if( oldTgt != null && !oldTgt.equals(url) ){
					String[] args = new String[3];
					args[0] = getNSName().toString();
					args[1] = getUrlInvokeAlias();
					args[2] = oldTgt;
					JournalLogger.logWarning(17, 26, args);
					throw new ServiceSetupException(ServiceSetupExceptionBundle.class,
						ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED, "", args);
			    }
			}
			URLAliasAdmin.addUrlAlias(getUrlInvokeAlias(),url, getNSName().toString(), getPackageName());

		}catch(Exception e) {
		    Package pkg = (Package)Namespace.current().getPackage(getPackageName());
			if( pkg != null ){
				pkg.getState().setLoadedWithWarning(getNSName(), e.getLocalizedMessage());
			}
			setLoadErr(e.getLocalizedMessage());

		}
	}
	return ret;
    }


    /**
     * Reverses register: the universal name is released, the URL alias removed when it belongs to
     * this service, and an enabled circuit breaker disabled. The result reflects only the
     * universal-name step.
     */
    public boolean unregister() {
        super.unregister();

	boolean returnVal;
	returnVal = unregisterUniversalName();

	//Remove the url alias
	String alias = getUrlInvokeAlias();
	getURLInvokePath();

	UrlAlias urlAlias = URLAliasAdmin.getAlias(alias); 
	if( urlAlias != null )
	{
		// The alias is removed only when its association equals this service's name, so an alias
		// owned by another service is left alone.
		String urlAliasAssociation = urlAlias.getAssociation();
		//	We need to make sure ONLY associated urls unregister themselves from here and not
		//	the source url (diff package)
		if( alias != null && urlAliasAssociation.equals(getNSName().toString()) ){ 
		    URLAliasAdmin.removeUrlAlias(alias);
		}
	}
	
	CircuitBreakerConfig cbConfig = getCircuitBreakerSettings();
	if(cbConfig != null && cbConfig.isEnabled())
		disableCircuitBreaker();

	return returnVal;
    }

    /**
     * Returns true when there is nothing to release. When the universal name is registered to
     * another node, an error is logged and false returned without unregistering it.
     */
    protected boolean unregisterUniversalName() {
	QName uid = getUniversalName();
	if( uid == null ){
	    return true;
	}
	NSName other = UIDRegistry.find( uid );
	if( other == null ){
	    return true;
	}
	if( other.equals(getNSName()) ){
	    return UIDRegistry.unregister( uid );
	}
	JournalLogger.logError(4, 81,
	    new Object[] { uid.toString(), other.toString(), getNSName().toString() });

	return false;
    }

    /**
     * Brief sets audit option 2 and document audit 0, verbose sets option 1 and document audit 2,
     * and both enable start, complete and error audit. Any other level sets option 0 and leaves
     * the other settings unchanged.
     */
    public void initAuditSettings (int auditlevel) {
        AuditSettings   auditset = getAuditSettings();
                switch (auditlevel) {
                        case _AUDIT_BRIEF:
                                setAuditOption(2);
                                auditset.enableStartAudit(true);
                                auditset.enableCompleteAudit(true);
                                auditset.enableErrorAudit(true);
                                auditset.enableDocumentAudit(0);
                                break;
                        case _AUDIT_VERBOSE:
                                setAuditOption(1);
                                auditset.enableStartAudit(true);
                                auditset.enableCompleteAudit(true);
                                auditset.enableErrorAudit(true);
                                auditset.enableDocumentAudit(2);
                                break;
                        default:
                                setAuditOption(0);
                                break;
                }
    }

    /**
     * Only signatures defined inline are searched, not record references and not services with a
     * specification. In path mode only the side named by refactorLocation is searched. Hits are
     * wrapped as "signature" paths with index 1 for input and 2 for output, the same indices
     * getRefactorLocationInSignature reads back.
     */
    protected Collection<Item> searchFieldInSignature(String searchString, boolean isPath, String rootRef, 
    		SearchConstants.RefactorSignature refactorLocation) {
    	Collection<Item> items = new LinkedList <Item> ();
    	
    	if(getSignature() != null && getSignature().getInput() != null ) {
    		Collection<String> sigPaths = new LinkedList<String>();
            NSRecord input = getSignature().getInput(); 
            if (!(input instanceof NSRecordRef) && (spec == null || Strings.isEmpty(spec.getFullName()))){
                if(isPath) {
        			if (SearchConstants.RefactorSignature.INPUT.equals(refactorLocation))
        				sigPaths = input.searchPath(searchString, null, rootRef);
        		} else {
        			sigPaths = input.searchField(searchString);
        		}
         	}
            
            for( String path : sigPaths ) {
    			String servicePath = ServicePathInfo.current().createPath("signature", 1, path);
    			items.add(new Item(new Input(), servicePath));
    		}
    	}
    	
    	if(getSignature() != null && getSignature().getOutput() != null ) {
    		Collection<String> sigPaths = new LinkedList<String>();
            NSRecord output = getSignature().getOutput();
            if (!(output instanceof NSRecordRef) && (spec == null || Strings.isEmpty(spec.getFullName()))){
                if(isPath) {
                	if (SearchConstants.RefactorSignature.OUTPUT.equals(refactorLocation))
                		sigPaths = output.searchPath(searchString, null, rootRef);
                } else {
        			sigPaths = output.searchField(searchString);
        		}
    		}
            
            for( String path : sigPaths ) {
            	String servicePath = ServicePathInfo.current().createPath("signature", 2, path);
    			items.add(new Item(new Output(), servicePath));
    		}
    	}
    	
    	return items;
    }
    
    // Returns only the last part of the servicePath
    public String createSubPath(String absolutePath) { 
    	// Returns the sub-path of the last parsed path item; a parse failure prints the stack
    	// trace and yields null.
    	try {
			ServicePathInfo.ServicePathItem[] items = ServicePathInfo.current().parsePath(absolutePath);
			return items[items.length-1].getSubPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    protected SearchResult buildSearchResult() {
    	// The result carries this service's name, package name and type.
    	SearchResult result = ResultBuilder.searchResult().
    						setNsName(this.getNSName()).
    						setNodePackage(this.getPackage().getName()).
    						setType(this.getServiceType()).build();
		return result;
    	
    }
    
    /**
     * Reads the first path item: "signature" with index 1 means input and index 2 means output.
     * Anything else, including a parse failure, gives NONE.
     */
    public SearchConstants.RefactorSignature getRefactorLocationInSignature(String absolutePath){
    	try {
			ServicePathInfo.ServicePathItem[] items = ServicePathInfo.current().parsePath(absolutePath);
			if("signature".equals(items[0].getType())
				 && items[0].getIndex() == 1){
				     return SearchConstants.RefactorSignature.INPUT;
			}
			else if("signature".equals(items[0].getType())
				 && items[0].getIndex() == 2){
				     return SearchConstants.RefactorSignature.OUTPUT;
		    }
		} catch (Exception e) {}
    	return SearchConstants.RefactorSignature.NONE;
    }

}
