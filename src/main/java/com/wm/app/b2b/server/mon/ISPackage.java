package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.mon.event.ISEventSubscriber;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.mon.event.MatchAllEvents;
import com.wm.app.b2b.server.mon.event.MatchEventByName;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * ISPackage: represents one package on IS server
 * Subscribes for events appropriate for package status changes
 */
public class ISPackage extends OMISystemResource implements IOMIProductResource,IOMIPhysicalResource {

    static final NSName svc_pkgEnable = NSName.create("wm.server.packages:packageEnable");
    static final NSName svc_pkgDisable = NSName.create("wm.server.packages:packageDisable");
    static final NSName svc_pkgReload = NSName.create("wm.server.packages:packageReload");
    static final NSName svc_pkgActivate = NSName.create("wm.server.packages:packageActivate");
    static final NSName svc_pkgInfo = NSName.create("wm.server.packages:packageInfo");
    static final NSName svc_pkgSettings = NSName.create("wm.server.packages:packageSettings");

    /* service invoke common argument/values */
    static final String ERROR_MESSAGE_FIELD = "message";
    static final String PACKAGE_NAME_FIELD = "package";

    /* fields returned in package info */
    static final String PACKAGE_LOADOK_FIELD = "loadok";
    static final String PACKAGE_LOADERR_FIELD = "loaderr";
    static final String PACKAGE_PREDECESSORS_FIELD = "predecessors";
    static final String PACKAGE_VERSION_FIELD = "version";
    static final String PACKAGE_PATCH_FIELD = "patch_nums";
    static final String PACKAGE_BUILD_FIELD = "build";
    static final String PACKAGE_JVMVERSION_FIELD = "jvm_version";
    static final String PACKAGE_PUBLISHER_FIELD = "publisher";
    static final String PACKAGE_SUBSCRIBERS_FIELD = "subscribers";
    static final String PACKAGE_SUCCESSORS_FIELD = "successors";
    static final String PACKAGE_STARTUP_FIELD = "startupServices";
    static final String PACKAGE_SHUTDOWN_FIELD = "shutdownServices";
    static final String PACKAGE_REPLICATION_FIELD = "replicationServices";
    static final String PACKAGE_NOTLOADED_FIELD = "notLoaded";
    static final String PACKAGE_ITEMNAME_FIELD = "itemname";
    static final String PACKAGE_REASON_FIELD = "reason";
    static final String PACKAGE_SERVICES_FIELD = "services";

    //properties curently got loaded from manifest
    Values gProps;
    /**
    * Creates ISPackage object for given package
    *
    * @param String pkgName - name of package to create ISPackage for
    * @exception  InexistentPackageException
    * @exception  ISMException
    */
    static ISPackage create(String pkgName) throws ISMException {
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgName);
        if (pkg == null)
            throw new InexistentPackageException(pkgName);

        MessageKey displayName; // name of the object that appears on MMC
        MessageKey objectDescription; //object description
        MessageKey contactInfo; // information on who to contact
        MessageKey objectLocation; //OBJECT_LOCATION
        MessageKey implementationVendor; //IMPLEMENTATION_VENDOR
        MessageKey implementationVersion; // IMPLEMENTATION_VERSION
        MessageKey objectStatus; //OBJECT_STATUS
        long lastStatusChange = System.currentTimeMillis();

        // setup arguments
        displayName = new MessageKey(pkg.getName());
        objectDescription = new MessageKey(
            Util.getStringFromBundle(ISMExceptionBundle.IS_PACKAGE ),
            ISMExceptionBundle.IS_PACKAGE );
        contactInfo = new MessageKey(
            Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
            ISMExceptionBundle.CONTACT_LOCATION);
        objectLocation  = ISServer.getServerLocation();
        implementationVendor = new MessageKey(
            Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
            ISMExceptionBundle.IMPL_VENDOR);
        implementationVersion = new MessageKey(pkg.getVersion());
        objectStatus = getPkgStatus (pkg);
        // return to base which constructs parent, etc.
        return new ISPackage(
                pkg.getName(),
                displayName,
                objectDescription,
                contactInfo,
                implementationVendor,
                implementationVersion,
                objectStatus,
                lastStatusChange,
                objectLocation
                );
    }//end of create

    /**
    * returns package's status
    * @param Package pkg
    * @return MessageKey
    */
    static MessageKey getPkgStatus(com.wm.app.b2b.server.Package pkg) {
        if (pkg.getState().isEnabled())
            return new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);

        else if (pkg.getState().getLoadErrorCount() > 0)
            return new MessageKey("FAILED", ISMExceptionBundle.OBJECT_STATUS_FAILED);

        //must be disabled
        else
            return new MessageKey("INACTIVE", ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
    } // end of getPkgStatus
    /**
     * Constructor.
     *
     * @param systemName
     * @param displayName
     * @param objectDescription
     * @param contactInfo
     * @param implementationVendor
     * @param implementationVersion
     * @param objectStatus
     * @param lastStatusChange
     * @param objectLocation
     * @throws ISMException
     */
    ISPackage(String systemName, MessageKey displayName,
              MessageKey objectDescription, MessageKey contactInfo,
              MessageKey implementationVendor, MessageKey implementationVersion,
              MessageKey objectStatus, long lastStatusChange, MessageKey objectLocation)
              throws ISMException {
        super(displayName, objectDescription, contactInfo,
              implementationVendor, implementationVersion,
              objectStatus, lastStatusChange, systemName);
        init();
    }
    void init() throws InexistentPackageException, ISMException {
        try {
            com.wm.app.b2b.server.Package pkg = getPackage();
            File dir = pkg.getStore().getPackageDir();
            File man = new File(dir, "manifest.v3");
            XMLCoder coder = new XMLCoder();
            gProps = (Values) coder.readFromFile(man);
        }catch (IOException ioe){
            throw new ISMException(ioe);
        }
    }

    /**
    * provides status of the resource
    * @return String
    * @exception  ISMException
    */
    public String getObjectStatus() throws ISMException {
        com.wm.app.b2b.server.Package pkg = getPackage();
        return getPkgStatus (pkg).getDefaultValue();
    }

    /**
    * Returns time of the last status change
    * @return long
    * @exception  ISMException
    */
    public long getLastStatusChange() throws ISMException {
        return gLastStatusChange;
    }

    /**
    * Stop the resource.
    * @return boolean, other exceptions is thrown by the called method.
    * @exception  ISMException
    */
    public boolean stop() throws ISMException {
        try {
            IData in = IDataFactory.create();
            IDataCursor indc = in.getCursor();
            indc.insertAfter(PACKAGE_NAME_FIELD, gSystemName);
            Util.serviceInvoke(svc_pkgDisable, in);
        }catch (ISMException isme){
            throw isme;
        }catch (Exception e){
            return false;
        }

        return true;
    }//end of stop

    /**
    * Start the resource
    * @return boolean
    * @exception  ISMException
    * @exception  Exception
    */
    public boolean start() throws ISMException {
        try {
            IData in = IDataFactory.create();
            IDataCursor indc = in.getCursor();
            indc.insertAfter(PACKAGE_NAME_FIELD, gSystemName);
            IData out = Util.serviceInvoke(svc_pkgEnable, in);
            out = Util.serviceInvoke(svc_pkgActivate, in);
        }catch (ISMException isme){
            throw  isme;
        }catch (Exception e){
            return false;
        }

        return true;
    }//end of start

    /**
    * Restart the resource
    * @return boolean
    * @exception  ISMException
    * @exception  Exception
    */
    public boolean restart() throws ISMException {
        try {
            IData in = IDataFactory.create();
            IDataCursor indc = in.getCursor();
            indc.insertAfter(PACKAGE_NAME_FIELD, gSystemName);
            Util.serviceInvoke(svc_pkgReload, in);

        }catch (ISMException isme){
            throw isme;
        }catch (Exception e){
            return false;
        }

        return true;
    }//end of restart

    /**
    * provides optional free-form string that indicates the vendor.
    * @return String
    * @exception ISMException
    */
    public String getVendor() throws ISMException {
        if (!permitGet())
            throw new ResourceAccessException(getResourceName());
        return Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_VENDOR);
    }//end of getVendor

    /**
    * returns string that is the name of the product of which this is a part.
    * @return LString
    * @exception ISMException
    */
    public LString getProductSuiteName() throws ISMException {
        return getDisplayName();
    }//end of getProductSuiteName

    /**
    * returns string that is the name of the product of which this is a part.
    * @return LString
    * @exception ISMException
    */
    public LString getProductResourceName() throws ISMException {
        return getDisplayName();
    }

    /**
    * optional free-form string that indicates the release/build level of the current version of the product.
    * @return String
    * @exception ISMException
    */
    public String getPatchLevel() throws ISMException {
        if (!permitGet())
            throw new ResourceAccessException(getResourceName());
        return (String)getPackageInfo(PACKAGE_PATCH_FIELD);
    }

    /**
    * provides a string that is the version of the product.
    * @return String
    * @exception ISMException
    */
    public String getVersion() throws ISMException {

        if (!permitGet())
            throw new ResourceAccessException(getResourceName());

        return (String)getPackageInfo(PACKAGE_VERSION_FIELD);
    }//end of getVersion

    public String getSystemName(){
        return gSystemName;
    }
    /**
    * Returns internal build number if available
    * @return LString
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public LString getBuild() throws InexistentPackageException,
                                    ResourceAccessException,
                                    ISMException {
        String build = (String)getPackageInfo(PACKAGE_BUILD_FIELD);
        if (build != null)
            return new LString(build);
        return null;
    }

    /**
    * Returns minimum, required JVM version
    * @return LString
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */

    public LString getMinJVMVersion() throws InexistentPackageException,
                                            ResourceAccessException,
                                            ISMException {
        String jvm_version = (String)getPackageInfo(PACKAGE_JVMVERSION_FIELD);
        if (jvm_version != null)
            return new LString(jvm_version);
        return null;
    }

    /**
    * Returns name of package's publisher
    * @return String
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public String getPublisher() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException{
	    return (String) getPackageInfo(PACKAGE_PUBLISHER_FIELD);
    }

    /**
    * Returns array of services names that should be loaded during IS startup
    * @return LString[]
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public LString[] getStartupServices() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {
         String[] sus = (String[])getPackageInfo(PACKAGE_STARTUP_FIELD);
         if (sus == null || sus.length == 0)
            return Util.EMPTY_LSTRING_ARRAY;
         else
         {
             int count = sus.length;
             LString [] msgk = new LString[count];
             for(int i=0;i<count;i++)
                msgk[i] = new LString(sus[i]);
             return msgk;
         }
    }

    /**
    * Returns array of services names that should be invoked during IS shutdown
    * @return LString[]
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public LString[] getShutdownServices() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {
         String[] sus = (String[])getPackageInfo(PACKAGE_SHUTDOWN_FIELD);
         if (sus == null || sus.length == 0)
            return Util.EMPTY_LSTRING_ARRAY;
         else
         {
             int count = sus.length;
             LString [] msgk = new LString[count];
             for(int i=0;i<count;i++)
                msgk[i] = new LString(sus[i]);
             return msgk;
         }
    }

    /**
    * Returns array of services names that should be invoked during replication process
    * @return LString[]
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public LString[] getReplicationServices() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {
         String[] sus = (String[])getPackageInfo(PACKAGE_REPLICATION_FIELD);
         if (sus == null || sus.length == 0)
            return Util.EMPTY_LSTRING_ARRAY;
         else
         {
             int count = sus.length;
             LString [] msgk = new LString[count];
             for(int i=0;i<count;i++)
                msgk[i] = new LString(sus[i]);
             return msgk;
         }
    }
    /**
    * Returns name of packages that want publish notifications from
    * this package
    *
    * @return LString[]
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public LString[] getSubscribers() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {
         String[] subs = (String[])getPackageInfo(PACKAGE_SUBSCRIBERS_FIELD);
         if (subs == null || subs.length == 0)
            return Util.EMPTY_LSTRING_ARRAY;
         else
         {
             int count = subs.length;
             LString [] msgk = new LString[count];
             for(int i=0;i<count;i++)
                msgk[i] = new LString(subs[i]);
             return msgk;
         }
    }

    /**
    * Returns names of package this package depends on
    * @return LString[]
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public LString[] getDependOnPackages() throws InexistentPackageException,
                                                ResourceAccessException,
                                                ISMException {
        String[] depends = (String[]) getPackageInfo(PACKAGE_SUCCESSORS_FIELD);
        if (depends == null || depends.length == 0)
                return Util.EMPTY_LSTRING_ARRAY;

        LString [] mkdeps = new LString[depends.length];
        int count = mkdeps.length;
        for(int i=0;i<count;i++)
                mkdeps[i] = new LString(depends[i]);
        return mkdeps;
    }


    /**
    * Returns packages that depends on this package
    * @return LString[]
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public LString[] getDependentPackages() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {
        String[] deps = (String[]) getPackageInfo(PACKAGE_PREDECESSORS_FIELD);
        if (deps == null || deps.length == 0)
                return Util.EMPTY_LSTRING_ARRAY;
        LString [] mkdeps = new LString[deps.length];
        int count = mkdeps.length;
        for(int i=0;i<count;i++)
                mkdeps[i] = new LString(deps[i]);
        return mkdeps;
    }

    /**
    * Returns number of services loaded
    * @return int
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public int getNumServicesLoaded() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {
        Object o = getPackageInfo(PACKAGE_LOADOK_FIELD);
        if (o == null)
                return 0;
        if (o instanceof String)
                return Integer.parseInt((String) o);
        if (o instanceof Integer)
                return ((Integer)o).intValue();
        return 0;

    }

    /**
    * Returns number of services that couldn't be loaded
    * if value > 0 then package should be failed state
    * @return int
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public int getNumLoadErrors() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {
        Object o = getPackageInfo(PACKAGE_LOADERR_FIELD);
        if (o == null)
                return 0;
        if (o instanceof String)
                return Integer.parseInt((String) o);
        if (o instanceof Integer)
                return ((Integer)o).intValue();
        return 0;
    }

    /**
    * Returns 2 dimensional array of services that couldn't be loaded
    * and reason why.
    * element[0] contains package service name/path that was skipped
    * element[1] contains reason, why service wasn't loaded
    * @return String[][]
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public String[][] getLoadErrors() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {
        Values[] errs = (Values[]) getPackageInfo(PACKAGE_NOTLOADED_FIELD);
        if (errs == null || errs.length == 0)
            return Util.EMPTY_STRING_2DIMARRAY;
        int count = errs.length;
        String[][] errors = new String[count][2];
        for(int j=0;j<count;j++){
           errors[j][0] = errs[j].getString(PACKAGE_ITEMNAME_FIELD);
           errors[j][1] = errs[j].getString(PACKAGE_REASON_FIELD);
        }
        return errors;
    }

    /**
    * Returns number of services that were loaded with warnings
    * if value > 0 then package should be in warning state
    * @return int
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public int getNumLoadWarnings() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {

        com.wm.app.b2b.server.Package pkg = getPackage();
        //warnings where introduced in Congo
        if (Build.getInternalVersion() >= Build.CONGO_VERSION)
            return pkg.getState().getLoadWarningCount();
        return 0;
    }


    /**
    * Returns 2 dimensional array of services that were loaded with warnings
    * and reason why.
    * element[][0] contains name of servive
    * element[][1] description of problem
    * @return String[][]
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public String[][] getLoadWarnings() throws InexistentPackageException,
                                        ResourceAccessException,
                                        ISMException {
        com.wm.app.b2b.server.Package pkg = getPackage();
        //warnings where introduced in Congo
        if (Build.getInternalVersion() < Build.CONGO_VERSION)
            return null;

        Hashtable warns = pkg.getState().getLoadedWithWarning();
        if (warns == null)
            return null;

        int count = pkg.getState().getLoadWarningCount();
        if (count == 0)
            return null;

        String[][] warnings = new String[count][2];
        int i = 0;
        for (Enumeration en = warns.keys();en.hasMoreElements();) {
            String svcName = (String) en.nextElement();
            String reason = (String) warns.get(svcName);
            warnings[i][0] = svcName;
            warnings[i++][1] = reason;
        }
        return warnings;
    }

    /**
    * Returns array of services loaded in package
    * @return ISService[]
    * @exception  InexistentServiceException
    * @exception  ISMException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    public ISService[] getServices() throws InexistentServiceException,
                                            ISMException,
                                            ResourceAccessException,
                                            ISMException {
        String[] svcs = (String[]) getPackageInfo(PACKAGE_SERVICES_FIELD);
        if (svcs == null || svcs.length == 0)
            return null;
        int count = svcs.length;
        ISService[] ssi = new ISService[count];

        com.wm.app.b2b.server.Package pkg = getPackage();
        for (int i=0;i<count;i++)
            ssi[i] = ISService.create (pkg, svcs[i]);

        return ssi;
    }

    /**
    * Returns when package was created
    * @return Date
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */

    public Date getCreatedOn() throws InexistentPackageException,
                                ResourceAccessException, ISMException {
        String cod = this.gProps.getString("time");
        if(cod == null || cod.length() == 0)
            return new Date();
        long dt = DateTimeDT.dateTimeBuild(cod, Config.getProperty(
         "E MMM dd HH:mm:ss z yyyy", "watt.server.dateStampFmt"));
        return new Date(dt);
      }

    /**
    * utility method that returns com.wm.app.b2b.server.Package corresponding
    * to this particular package
    *
    * @return Package
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    com.wm.app.b2b.server.Package getPackage()
            throws InexistentPackageException, ResourceAccessException, ISMException {

        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(gSystemName);
        if (pkg == null)
            throw new InexistentPackageException(gSystemName);
        return pkg;
    }



    /**
    * retrieve value for given field from package info of this package
    * @param String field - the name of the field to get
    * @return Object
    * @exception  InexistentPackageException
    * @exception  ResourceAccessException
    * @exception  ISMException
    */
    Object getPackageInfo(String field)
                    throws InexistentPackageException, ResourceAccessException, ISMException {

        IData in = IDataFactory.create();
        IDataCursor idc = in.getCursor();
        idc.insertAfter(PACKAGE_NAME_FIELD, gSystemName);
        IData out = Util.serviceInvoke(svc_pkgInfo, in);
        IDataCursor odc = out.getCursor();
        //this is to check for exceptions signaled by service
        if (odc.first(ERROR_MESSAGE_FIELD)) {
            String err = (String) odc.getValue();
            if (err != null && err.length() > 0) {
                throw new InexistentPackageException(gSystemName);
            }
        }

        if (odc.first(field))
            return (Object) odc.getValue();
        return null;
    }

    /**
    * indicate whether the client is authorized to retrieve a representation
    * of the managed resource
    *
    * @return boolean
    */
    boolean permitGet() {
        if (!Util.permitInvoke(svc_pkgInfo))
            return false;
        Util.auditLog(svc_pkgInfo);
        return true;
    }

    /**
    * indicate whether the client is authorized to set attributes, start, stop,
    * or restart the managed resource
    *
    * @return boolean
    */
    boolean permitSet() {
        return true;
    }

    // resource name used in access errors is the package name
    String getResourceName() {
        return gSystemName;
    }

    /**
    * Subscribes ISEventSubscriber to events of this package.
    * @param : ISEventSubscriber - subscriber
    *
    * @exception ISMInvParamException - if paramter passed in is invalid
    */
    public void subscribe(ISEventSubscriber ise) throws ISMInvParamException {
        MatchEventByName mebn = new MatchEventByName(ise, gSystemName);
        ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        evtMgr.subscribe(8, mebn);
    }
    /**
    * Unsubscribes ISEventSubscriber from events of this package.
    * @param : ISEventSubscriber to unsubscribe
    *
    * @exception ISMInvParamException - if paramter passed in is invalid
    */

    public void unsubscribe(ISEventSubscriber ise) throws ISMInvParamException {
        MatchEventByName mebn = new MatchEventByName(ise, gSystemName);
        ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        evtMgr.unsubscribe(8, mebn);
    }
    /**
    * Subsribes ISEventSubscriber to creation events of all packages of current IS server
    * @param ise - ISEventSubscriber that should be notified
    * @exception ISMInvParamException - if paramater is invalid
    */
    public static void subscribeNewPkgStarting(ISEventSubscriber ise)
        throws ISMInvParamException{
        MatchAllEvents me = new MatchAllEvents(ise);
        ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        evtMgr.subscribe(8, me);
    }

    /**
    * Unsubsribes ISEventSubscriber from creation events of all packages of current IS server
    * @param ise - ISEventSubscriber that should be notified
    * @exception ISMInvParamException - if paramater is invalid
    */
    public static void unsubscribeNewPkgStarting(ISEventSubscriber ise)
        throws ISMInvParamException{
        MatchAllEvents me = new MatchAllEvents(ise);
        ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        evtMgr.unsubscribe(8, me);
    }
}
