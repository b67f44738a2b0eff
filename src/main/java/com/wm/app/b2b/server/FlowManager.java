package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.template.Reporter;

import java.io.File;
import java.io.IOException;

/**
*
* Manages all the info related to flows
*
*/
public class FlowManager {

/** started? */
static boolean running =false;



/**
* Initialize the Flow Manager
*/
static public void init() {
    // Repeated init calls are ignored while running, so the startup message is logged once.
    if (running) return;
    JournalLogger.logInfo(4, 25);
    running = true;
}


/**
* terminate the flow manager
*
*/
static public void terminate() {
    running = false;
}

/**
 *
 * Saves the flow of a service to its package's flow.xml file
 * @param fs BaseService object that has a Flow
 *
 *
 */
static public void saveFlow(BaseService fs) throws ServiceSetupException {
	saveFlow(fs, true);
}

/**
 * @param fs - flow service being saved
 * @param updateReferences - whether or not to update dependency manager information (e.g. WSDL references)
 * @throws ServiceSetupException
 */
static public void saveFlow(BaseService fs, boolean updateReferences) throws ServiceSetupException {
	saveFlow((Package)fs.getPackage(), ((FlowSvcImpl)fs).getFlowRoot(),fs.getNSName(), updateReferences);
}

/**
 *
 * saveFlow writes the flow rooted at fr to a flow.xml file in the service's
 * node directory based on a template file, and registers the service in the
 * package if it is not registered yet.
 * If fr is null, no flow.xml is written.
 * @param pkg The current package
 * @param fr  The flow root that defined the current fields of the flow.xml
 * @param name The name of the flow service
 * @throws ServiceSetupException
 */
static public void saveFlow(Package pkg, FlowRoot fr, NSName name) throws ServiceSetupException {
	saveFlow(pkg, fr, name, true);
}

/**
 * @param pkg The current package
 * @param fr  The flow root that defined the current fields of the flow.xml
 * @param name The name of the flow service
 * @param updateReferences - whether or not to update dependency manager information (e.g. WSDL references)
 * @throws ServiceSetupException
 */
static public void saveFlow(Package pkg, FlowRoot fr, NSName name, boolean updateReferences) throws ServiceSetupException {

	File flowDir = pkg.getStore().getNodePath(name);
	File flow = new File(flowDir, "flow.xml");
	BaseService svc = Namespace.getService(name);

    // only write flow.xml if a flow root is specified

    if (fr != null) {
        // if the file already exists and IS NOT WRITEABLE throw exception
        if ( svc != null ) {
            // A read-only flow.xml on an existing service locks the service under the system user
            // before failing, so it cannot be edited until the file is writable.
            if ( flow.exists() && (!flow.canWrite()) ) {
                // lock this service under the system user
                NSLockManager.lock( name.getFullName(), "WM_NS_SYSTEM_USER", ServerAPI.getServerName( ) );
                Object[] args ;
                try {
                    args = new Object[]{flow.getCanonicalPath()} ;
                } catch ( IOException fse ) {
                    args = new Object[]{flow.getAbsolutePath()} ;
                }
                throw new ServiceSetupException(
                    ServiceSetupExceptionBundle.class,
                    ServiceSetupExceptionBundle.READ_ONLY_FLOW_XML,
                    "",
                    args) ;
            }
            // unlock this service so it can be updated later if necessary
            NSLockManager.systemUnLock(name.getFullName(), false );
        }

        try {
            if (flow.exists()) {
                // already exists so back it up

                // make sure flow.xml.bak doesn't already exist
                File bkup = new File(flowDir, "flow.xml.bak");
                // renameTo does not reliably overwrite, so an old backup is deleted first; only
                // one backup generation is kept.
                if (bkup.exists()) {
                    bkup.delete();
                }

                flow.renameTo(bkup);
                // point flow back at flow.xml after the rename
                flow = new File(flowDir, "flow.xml");
            } else {
                // make sure the destination directory exists
                flowDir.mkdirs();
            }

            // plug fields into flow.tmpl and save to local directory as flow.xml

            File tmpl = new File(Server.getHomeDir(), "lib" + File.separator + "flow.tmpl");

            // generate Reporter with UTF-8 encoding
            String encoding = "UTF8";
            // The template is loaded by name from its directory and written in UTF-8.
            Reporter rep = new Reporter(tmpl.getName(), new File(tmpl.getParent()), encoding);
            Values repV = fr.getValues();
            // The "isroot" marker tells the template it is rendering the root of the flow.
            repV.put("isroot", "x");
            rep.reportToFile(flow, repV);
        }
        catch (IOException ioe) {
        throw new ServiceSetupException(
			ServiceSetupExceptionBundle.class,
			ServiceSetupExceptionBundle.UNABLE_TO_WRITE_TO_FLOW_XML,
			"");
			}
    }

	// New services are registered even when fr is null, but fr.getParentWSD() then throws; callers
	// creating a service must pass a flow root.
	if (svc == null) {
	    // finally create and register service in new package
		svc = (BaseService) new FlowSvcImpl(pkg,name, Values.use(pkg.getStore().getDescription(name)));
		((FlowSvcImpl)svc).setParentWSD( fr.getParentWSD() ); // make sure we copy over parent wsd
		((FlowSvcImpl)svc).setFlowRoot(fr, updateReferences);
		// the extra flag is passed when no description exists yet
		if (pkg.getStore().descriptionExists(name))
   		    PackageManager.registerBaseService(pkg, svc);
		else
			PackageManager.registerBaseService(pkg, svc, true);
		} 

	else {
		((FlowSvcImpl)svc).setFlowRoot(fr, updateReferences);
		}
}

static public BaseService create(Values vals) {
    if (vals == null) { return null; }
    return new FlowSvcImpl(vals);
}

/**
* create a new BaseService initialized with the specified parameters.
*
*/
static public BaseService create(Package pkg, NSName name, Values vals) {
    try {
		 FlowSvcImpl fs = new FlowSvcImpl(pkg, name, vals);
		 fs.validate();
		return fs;
    } catch (Exception e) {
        Server.logError( e );
        return null;
    }
}

/**
*
* Gets the named flow's FlowRoot or NULL if no such service or it's not a flow.
*
**/
public static FlowRoot getFlowByName(NSName name) {
	NSService svc = Namespace.getService(name);
	if (svc != null && svc instanceof FlowSvcImpl) return ((FlowSvcImpl)svc).getFlowRoot();
	return null;
}

}
