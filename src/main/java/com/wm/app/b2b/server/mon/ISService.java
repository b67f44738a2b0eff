package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.QName;
import com.wm.util.Values;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class represents an Integration Server service.
 *           
 */
public class ISService extends OMIManagedObject {
    /** The protocol ID for HTTP */
    public static final int PROTOCOL_HTTP = 1;

    /** The protocol ID for HTTPS */
    public static final int PROTOCOL_HTTPS = 2;

    /** The protocol ID for SOAP */
    public static final int PROTOCOL_SOAP = 3;

    /** The protocol ID for FTP */
    public static final int PROTOCOL_FTP = 4;

    /** The protocol ID for Email */
    public static final int PROTOCOL_EMAIL = 5;

    /** The protocol ID for Broker triggers */
    public static final int PROTOCOL_BROKERXPORT = 6;

    /**
     * Shared by every instance; SimpleDateFormat is not thread-safe, so getLastRan
     * parses while holding the formatter's lock. The pattern comes from
     * watt.server.dateStampFmt, falling back to the shown default, and must match the format the
     * statistics use for sAccessLast or parsing fails.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(
            Config.getProperty(
                    "yyyy-MM-dd HH:mm:ss z",
                    "watt.server.dateStampFmt"));

    NSName gSvc;
    com.wm.app.b2b.server.Package gPkg;

    /**
     * Permission on this service gates every metadata read; callers without invoke rights on it
     * get ResourceAccessException or a zero/false result.
     */
    static final NSName svc_svcInfo =
        NSName.create("wm.server.services:serviceInfo");
    /**
     * Permission on this service gates the usage lookups in getSvcUsage.
     */
    static final NSName svc_svcStats =
        NSName.create("wm.server.query:getServiceStats");

    /** @param serviceName service name
     * @exception ISMException if the service object cannot be created
     * @return an ISService object for the given service name, or null if the service does not exist
     */
    public static ISService getService(String serviceName)
        throws ISMException
    {
        // Returns null rather than throwing for a name NSName cannot parse or a service not in the
        // namespace, so callers must check for null.
        NSName svcName = NSName.create(serviceName);
        if (svcName == null)
            return null;
        BaseService bs = Namespace.getService(svcName);
        if (bs == null)
            return null;
        return create(
            PackageManager.getPackage(bs.getPackageName()),
            serviceName);
    }

    static ISService create(com.wm.app.b2b.server.Package pkg, String svcName)
        throws ISMException
    {
        // Assumes svcName parses; unlike getService there is no null check here, so a bad name
        // fails on getFullName.
        NSName svc = NSName.create(svcName);
        MessageKey displayName =
            new MessageKey(svc.getFullName());
        MessageKey objectDescription =
            new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_SERVICE), 
            ISMExceptionBundle.IS_SERVICE);
        MessageKey contactInfo =
            new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
            ISMExceptionBundle.CONTACT_LOCATION);
        // The returned location is discarded; only the call itself happens here.
        ISServer.getServerLocation();
        MessageKey implementationVendor =
            new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR), ISMExceptionBundle.IMPL_VENDOR);
        // The reported version is the owning package's version, not one of the service itself.
        MessageKey implementationVersion =
            new MessageKey(pkg.getVersion());
        // Status is computed once for the base object; getObjectStatus recomputes it on each call
        // instead of using this snapshot.
        MessageKey objectStatus = getSvcStatus(pkg, svc);
        long lastStatusChange = System.currentTimeMillis();

        return new ISService(
            svc.getFullName(),
            displayName,
            objectDescription,
            contactInfo,
            implementationVendor,
            implementationVersion,
            objectStatus,
            lastStatusChange,
            pkg,
            svc);
    }

    /**
     * Maps the live service to OPERATIONAL when available, FAILED when the package reports it not
     * loaded, and UNKNOWN otherwise or on any error.
     */
    static MessageKey getSvcStatus(com.wm.app.b2b.server.Package pkg, NSName svc)
    {
        try {
            BaseService bs = Namespace.getService(svc);
            if (bs == null)
                return new MessageKey(Util.OBJECT_STATUS_UNKNOWN, ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);

            if (bs.isAvailable())
                return new MessageKey(Util.OBJECT_STATUS_OPERATIONAL, ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);

            // Reached only for a registered but unavailable service; a service the package still
            // considers loaded stays UNKNOWN rather than FAILED.
            if (pkg.getState().isLoaded(svc) == false)
                return new MessageKey(Util.OBJECT_STATUS_FAILED, ISMExceptionBundle.OBJECT_STATUS_FAILED);
            return new MessageKey(Util.OBJECT_STATUS_UNKNOWN, ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
        } catch (Throwable t) {
            // Unlike the other branches, this one passes the bundle text for the key rather than
            // the constant, so the default value may be localized.
            return new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_UNKNOWN), ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
        }
    }

    /**
     * Scans all service statistics for this service; the match on name ignores case. Returns null
     * when the service has no statistics entry yet.
     */
    Values getSvcUsage()
        throws ResourceAccessException
    {
        if (Util.permitInvoke(svc_svcStats) == false)
            throw new ResourceAccessException(svc_svcStats.toString());
        Util.auditLog(svc_svcStats);
        Values out = Statistics.getSvcStatValues(false);
        // Assumes the "SvcStats" entry is always present; if it were absent the loop would fail on
        // a null array.
        Values [] svcUsage = (Values[])out.get("SvcStats");
        for (int i = 0; i < svcUsage.length; i++) {
            if (gSystemName.equalsIgnoreCase(svcUsage[i].getString("name")))
                return svcUsage[i];
        }
        return null;
    }

    ISService(
        String systemName,
        MessageKey displayName,
        MessageKey objectDescription,
        MessageKey contactInfo,
        MessageKey implementationVendor,
        MessageKey implementationVersion,
        MessageKey objectStatus,
        long lastStatusChange,
        com.wm.app.b2b.server.Package pkg,
        NSName svcName)
        throws ISMException
    {
        super(
            displayName,
            objectDescription,
            contactInfo,
            implementationVendor,
            implementationVersion,
            objectStatus,
            lastStatusChange,
            systemName);
        gPkg = pkg;
        gSvc = svcName;
    }

    /**
     * Get the service full name.
     * @return service full name
     */
    public String getSystemName() {
        return gSystemName;
    }

    /**
     * Get the service status.
     * @return OPERATIONAL, FAILED, or UNKNOWN
     */
    @Override
    public String getObjectStatus() {
        try {
            // Null is returned instead of propagating, so a status lookup failure shows up as a
            // missing value.
            return getSvcStatus(gPkg, gSvc).getDefaultValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the service type.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return FLOW, JAVA, SPEC, or UNKNOWN
     */
    public LString getType()
        throws InexistentServiceException, ResourceAccessException
    {
        // Defaults to the unknown label; only flow, Java and spec types get a specific one.
        String serviceType;
        BaseService bs = getService();
        NSServiceType type = bs.getServiceType();
        serviceType = Util.getStringFromBundle(ISMExceptionBundle.UNK_SERVICE_TYPE);
        if (type.isFlowService()) {
            serviceType = Util.getStringFromBundle(ISMExceptionBundle.FLOW_SERVICE_TYPE);
        } else if (type.isJavaService()) {
            serviceType = Util.getStringFromBundle(ISMExceptionBundle.JAVA_SERVICE_TYPE);
        } else if (type.isSpecService()) {
            serviceType = Util.getStringFromBundle(ISMExceptionBundle.SPEC_SERVICE_TYPE);
        }

        return new LString(serviceType);
    }

    /**
     * Universal-name operations are refused on servers whose internal build is older than
     * CONGO_VERSION.
     */
    private void checkVersion()
    throws ISMUnimplementedException
    {
      if (com.wm.app.b2b.server.Build.getInternalVersion() <
          com.wm.app.b2b.server.Build.CONGO_VERSION) {
            throw new ISMUnimplementedException();
	  }
    }

    /**
     * Get the local part of the service's universal name.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @exception ISMUnimplementedException if underlying layers don't implement universal name
     * @return the service's universal name
     */
    public String getUniversalNameLocalPart()
        throws ISMException
    {
        checkVersion();
        BaseService bs = getService();
        QName univsName = bs.getUniversalName();
        String name = null;
        if (univsName != null) {
            com.wm.util.Name ln = univsName.getLocalName();
            if (ln != null) {
                name = ln.toString();
            }
         }
         return name;
    }

    /**
     * Set the namespace part of  the service's universal name.
     * @param  NSPart  The namespace part of  the service's universal name
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @exception ISMUnimplementedException if underlying layers don't implement universal name
     */
    public void setUniversalNameNSPart(String NSPart)
        throws ISMException
    {
        checkVersion();
        BaseService bs = getService();
        QName univsName = bs.getUniversalName();
        QName newUnivsName = null;
        if (univsName != null) {
            com.wm.util.Name ln = univsName.getLocalName();
            // Keeps the existing local part and replaces only the namespace; a missing local part
            // stays null.
            newUnivsName = QName.create(NSPart, ln == null ? null : ln.toString());
        } else {
            newUnivsName = QName.create(NSPart,null);
        }
        // Register before updating the package so the namespace and the package both hold the new
        // universal name.
        bs.setUniversalName(newUnivsName);
        bs.register();
        // update the package, too
        gPkg.setServiceInfo(bs.getNSName(), bs);
    }
    /**
     * Set the local part of  the service's universal name.
     * @param  localPart  The local part of  the service's universal name
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @exception ISMUnimplementedException if underlying layers don't implement universal name
     */
    public void setUniversalNameLocalPart(String localPart)
        throws ISMException
    {
        checkVersion();
        BaseService bs = getService();
        QName univsName = bs.getUniversalName();
        QName newUnivsName = null;
        if (univsName != null) {
            String name = univsName.getNamespace();
            // Keeps the existing namespace and replaces only the local part.
            newUnivsName = QName.create(name,localPart);
        } else {
            newUnivsName = QName.create(null,localPart);
        }
        bs.setUniversalName(newUnivsName);
        bs.register();
        // update the package, too
        gPkg.setServiceInfo(bs.getNSName(), bs);
    }
    /**
     * Get the namespace part of the service's universal name.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @exception ISMUnimplementedException if underlying layers don't implement universal name
     * @return the service's universal name
     */
    public String getUniversalNameNSPart()
        throws ISMException
    {
        checkVersion();
        BaseService bs = getService();
        QName univsName = bs.getUniversalName();
        if (univsName != null) {
            return univsName.getNamespace();
        }
        else {
            return null;
        }

    }

    /**
     * Get the stateless flag.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return stateless flag
     */
    public boolean IsStateless()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        return bs.isStateless();
    }

    /**
     * Get the invoked Java method name.
     * @return method name, or null if the service is not Java type
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     */
    public String getJavaMethod()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        try {
            // Non-Java services fail the cast and yield null rather than an exception.
            return (( JavaService)bs).getMethodName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the invoked Java class name.
     * @return class name, or null if the service is not Java type
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     */
    public String getJavaClass()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        try {
            return ((JavaService)bs).getClassName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the access control policy.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return the access control policy for this service
     */
    public String getACL()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        return bs.getAclGroup();
    }

    /**
     * Get the Internal ACL enforcement flag.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return the value of the internal ACL enforcement flag
     */
    public boolean doesEnforceInternalACL()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        return bs.checkAclsInternally();
    }

    /**
     * Get the service template location.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return the output template for this service
     */
    public String getOutputTemplate()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        // A service with no template file fails here with a NullPointerException.
        return bs.getTemplateFile().getAbsolutePath();
    }

    /**
     * Get this service template type (e.g., XSLT).
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return the template type for this service
     */
    public String getTemplateType()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        return bs.getTemplateType();
    }

    /**
     * Check if this service has its output cached.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return cache enabled flag
     */
    //Is output cached?
    public boolean doesCaching()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        return bs.isCacheEnabled();
    }

    /**
     * Check if this service has its output pre-fetched.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return pre-fetch enabled flag
     */
    //Is output prefetched?
    public boolean doesCachingPrefetch()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        return bs.isPrefetchEnabled();
    }

    /**
     * Get the cache Time to live in seconds.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return time to live for the cache, also known as expiration time
     */
    //after how many seconds does this expire
    public int getCachingExpiration()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        return bs.getCacheTTL();
    }

    /**
     * Get the pre-fetch engagement level.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return pre-fetch engagement level in percent
     */
    public int getPrefetchActivate()
        throws InexistentServiceException, ResourceAccessException
    {
        BaseService bs = getService();
        return bs.getPrefetchLevel();
    }

    /**
     * Get the load error message.
     * @exception InexistentServiceException if the service does not exist
     * @exception ResourceAccessException if permission denied
     * @return load error message from load time
     */
    public String getLoadError() 
        throws InexistentServiceException, ResourceAccessException
    {
      BaseService bs = getService();
      return bs.getLoadErr();
    }

    /**
     * Checks permission and writes the audit entry before every lookup. Any failure in the lookup,
     * including a missing service, is reported as InexistentServiceException.
     */
    BaseService getService()
        throws InexistentServiceException, ResourceAccessException
    {
        if (Util.permitInvoke(svc_svcInfo) == false)
            throw new ResourceAccessException(svc_svcInfo.toString());
        Util.auditLog(svc_svcInfo);
        try {
            BaseService bs = Namespace.getService(gSvc);
            if (bs == null)
                throw new InexistentServiceException(gSvc.getFullName());
            return bs;
        } catch (Throwable t) {
            // Also catches the exception thrown just above, so the message ends up as gSystemName
            // rather than the full name.
            throw new InexistentServiceException(gSystemName);
        }
    }

    /**
     * Get the date/time of the last invocation.
     * @exception ResourceAccessException if permission denied
     * @return date of last invocation
     */
    public Date getLastRan()
        throws ResourceAccessException
    {
        Values v = getSvcUsage();
        if (v == null)
            return null;
        try {
            String accessLast = v.getString("sAccessLast");
            // A blank statistics cell is rendered as "&nbsp;", meaning the service has never run;
            // treat it as no date.
            if (accessLast == null || "&nbsp;".equalsIgnoreCase(accessLast.trim()))
                return null;
            synchronized (sdf) {
                return sdf.parse(accessLast);
            }
        } catch (Exception e) {
            // A parse failure is logged and reported as null.
            JournalLogger.logError(9999, 98, e);
            return null;
        }
    }

    /**
     * Get the number of clients currently executing the service.
     * @exception ResourceAccessException if permission denied
     * @return the number of clients currently executing
     */
    public long getCurrentlyRunning()
        throws ResourceAccessException
    {
        // No statistics entry or an unparsable count both read as 0.
        Values v = getSvcUsage();
        if (v == null)
            return 0;
        try {
            String accessLast = v.getString("sRunning");
            return Long.parseLong(accessLast);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get the total service executions.
     * @exception ResourceAccessException if permission denied
     * @return total executions
     */
    //this one gets from IS stats
    public long getCount()
        throws ResourceAccessException
    {
        Values v = getSvcUsage();
        if (v == null)
            return 0;
        try {
            String accessTotal = v.getString("sAccessTotal");
            return Long.parseLong(accessTotal);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get the cumulative run time in milliseconds of this service.
     * @return cumulative runtime in milliseconds
     */
    public long getCulmulativeRunTime()

    {
        // These statistics calls return 0 on refused permission instead of throwing, and skip the
        // audit log.
        if (Util.permitInvoke(svc_svcInfo) == false)
            return 0;
        return Statistics.getCulmulativeRunTime(gSvc);
    }
    /**
     * Get the cumulative run time in milliseconds of this service by protocol.
     * @param protocolId interface protocol ID
     * @return cumulative runtime in milliseconds
     */
    public long getPerProtocolCulmulativeRunTime(int protocolId)
    {
        if (Util.permitInvoke(svc_svcInfo) == false)
            return 0;
        return Statistics.getPerProtocolCulmulativeRunTime(gSvc,protocolId);
    }

    /**
     * Get the number of invocations of this service by protocol.
     * @param protocolId interface protocol ID
     * @return number of service invocations
     */
    public long getPerProtocolNumInvokes(int protocolId)
    {
        if (Util.permitInvoke(svc_svcInfo) == false)
            return 0;
        return Statistics.getPerProtocolNumInvokes(gSvc, protocolId);
    }

    /**
     * Get the total number of service retries.
     * @return total number of service retries
     */
    public long getRetryCount()
    {
        // No permission check here, unlike the cumulative run-time getters.
        return Statistics.getNumServiceRetries(gSvc);
    }

    /**
     * Get the total number of transient service errors.
     * @return total number of transient errors
     */
    public long getTransientErrorCount()
    {
        return Statistics.getNumTransientErrors(gSvc);
    }

    /**
     * Get the total number of service errors
     * @return total number of errors
     */
    public long getErrorCount()
    {
        return Statistics.getNumServiceErrors(gSvc);
    }

    @Override
    boolean permitGet()
    {
        if (Util.permitInvoke(svc_svcInfo) == false)
            return false;
        Util.auditLog(svc_svcInfo);
        return true;
    }

    @Override
    boolean permitSet()
    {
        // Writes are not permission-checked at this level.
        return true;
    }
    
    @Override
    String getResourceName() {
    	return gSystemName;
    }
}
