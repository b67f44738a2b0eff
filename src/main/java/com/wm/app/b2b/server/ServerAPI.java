package com.wm.app.b2b.server;

import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

/**
 * ServerAPI provides methods that allow developers to use or extend
 * capabilities in Integration Server.
 */
public class ServerAPI {

    public static final int SERVIC0005 = 5;
    public static final String HTTP_RETURNCODE_KEY = "ReturnCode";

    /**
     * Registers a content handler factory associated with a particular
     * content-type.
     *
     * @param contentType     the content type (without the subtype)
     * @param factory         a content handler factory
     */
    public static void registerContentHandler(String contentType, ContentHandlerFactory factory) {
        ContentManager.registerHandler(contentType, factory);
    }

    /**
     * Removes the handler registered for a particular content-type.
     * Unregister the registered content handler associated with a particular
     * content-type.
     *
     * @param contentType     the type of the content (not including the
     *                        subtype).
     */
    public static void removeContentHandler(String contentType) {
        ContentManager.removeHandler(contentType);
    }

    /**
     * Find the content handler registered for a particular content-type.
     *
     * @param contentType     the type of the content (not including the
     *                        subtype).
     */
    public static ContentHandler getContentHandler(String contentType) {
        ContentHandler ch = ContentManager.getHandler(contentType);
        return ch;
    }

    /**
     * Register a coder for a service whose multi-part/form-data output is handled by that coder.
     * Nothing is registered if either argument is null.
     *
     * @param serviceNSName A service name that will output the multi-part/form-data object that this coder can code.
     * @param coder         The coder class for the specified service.
     */
    public static void registerCoderForMultipart(String serviceNSName, Class coder) {
    	// A null service name or coder is ignored without any error.
    	if (null != serviceNSName && null != coder) {
    		HandlerFactory_Multipart.putCoder(serviceNSName, coder);
    	}
    }

    /**
     * A bulk method of {@link #registerCoderForMultipart(String, Class)}.
     *
     * @param serviceNames A list of service names that will output the multi-part/form-data object that this coder can code.
     * @param coder        The coder class for the specified services.
     */
	public static void registerCoderForMultipartServices(List<String> serviceNames, Class coder) {
		// A null or empty list does nothing; null names inside the list are skipped one by one by
		// registerCoderForMultipart.
		if (serviceNames != null && !serviceNames.isEmpty()) {
			// The same coder class is registered for every name in the list.
			serviceNames.forEach(serviceName -> registerCoderForMultipart(serviceName, coder));
		}
	}

    /**
     * Remove a coder this is associated to the provided service.
     *
     * @see #registerCoderForMultipart(String, Class)
     */
	public static void removeCoderForMultipart(String serviceNSName) {
    	// A null service name is ignored.
    	if (null != serviceNSName) {
    		HandlerFactory_Multipart.removeCoder(serviceNSName);
    	}
    }

    /**
     * A bulk method of {@link #removeCoderForMultipart(String)}
     */
	public static void removeCoderForMultipartServices(List<String> serviceNSNames) {
		// A null or empty list does nothing; null entries inside it are skipped individually.
		if (serviceNSNames != null && !serviceNSNames.isEmpty()) {
			serviceNSNames.forEach(serviceName -> removeCoderForMultipart(serviceName));
		}
	}

    /**
     * Writes an error to the server log and the server console.
     *
     * @param throwable the Throwable to be written out
     */
    public static void logError(Throwable throwable)
    {
        Server.logError(throwable);
    }


    /**
     * Writes an error to the server log and the server console.
     *
     * @param v values that contain a value for $exception that
     * contains the throwable to be written out.
     */
    public static void logError(Values v)
    {
        // The throwable is read from the private "$exception" entry; the cast throws if that entry
        // holds something that is not a Throwable.
        Throwable throwable = (Throwable)v.getPrivate("$exception");
        Server.logError(throwable);
    }

    /**
     * Writes a simple message to the security log.
     *
     * @param message the message to log
     * @param success set to <b>true</b> if the message represents a success, otherwise set to <b>false</b>.
     */
    public static void logSecurity(String message, boolean success)
    {
        // The security log records a fixed "CUSTOM" category together with this SUCCESS or FAILURE
        // result.
        String result = success ? "SUCCESS" : "FAILURE";
        AuditLogManager.securityLog("CUSTOM", message, result);
    }

    /**
     * Find (or create) and open a log file.
     *
     * @param  logfile   the name of a file
     * @return a stream to be used to write to a file
     */
    public static LogOutputStream getLogStream(String logfile) {
       return LogManager.openLogFile(logfile);
    }

    /**
     * Find (or create) and open a log file.
     * <p>
     *
     * The log writer writes information to a LogOutputStream as buffered
     * characters.  A log writer is more efficient than a stream when you have
     * to write multiple lines to a log file.
     * <p>
     *
     * @param  logfile   the name of a file
     * @return a writer to be used to write to a file
     */
    public static LogWriter getLogWriter(String logfile) {
       return LogManager.openLogWriter(logfile);
    }

    /**
     * Find (or create) and open a log file.
     * <p>
     *
     * The log writer writes information to a LogOutputStream as buffered
     * characters.  A log writer is more efficient than a stream when you have
     * to write multiple lines to a log file.
     * <p>
     *
     * @param  logfile   the name of a file
     * @param  charsetName character set encoding for the log file
     * @return a writer to be used to write to a file with the given character set encoding.
     */
    public static LogWriter getLogWriter(String logfile, String charsetName) {
       return LogManager.openLogWriter(logfile, charsetName);
    }
    
    /**
     * Send a mail message.
     * <p>
     *
     * @param to           the address of the mail recipient
     * @param from         the address of the mail sender.
     * @param subject      the subject of the mail message
     * @param body         the body of the mail message
     */
    public static void sendMail(String to, String from, String subject, String body) {
       Server.sendMail(to, from, subject, body);
    }

// -------------------------------------------------------------------------

    /**
     * Get the server config directory.
     *
     * The config directory holds configuration information for all packages.
     *
     * @return  a file reference to the config directory.
     */
    public static File getServerConfigDir() {
        return Server.getConfDir();
    }


    /**
     * Get the config directory for a package.
     *
     * @param pkgname  a package.
     * @return  a file reference to the config directory.
     */
    public static File getPackageConfigDir(String pkgname) {
        return Server.getResources().getPackageConfigDir(pkgname);
    }


    /**
     * Get the root directory for the user's FTP area.
     * <p>
     * @return a file reference to the user FTP directory.
     */
    public static final File getUserFtpRootDir() {
        return Server.getResources().getUserFtpRootDir();
    }


// -------------------------------------------------------------------------

    /**
     * Get a list of the packages that have been defined.
     * <p>
     *
     * It does not have information on whether the package are enabled.
     *
     * @return an array of the names of all packages.
     */
    public static String[] getPackages() {
       return Server.getResources().getPackageList();
    }


    /**
     * Get a list of the packages that have been defined and are enabled.
     * <p>
     *
     * @return an array of the names of all enabled packages.
     */
    public static String[] getEnabledPackages() {

        // Starts from every defined package and keeps only those PackageManager returns with an
        // enabled state.
        String[] wrk = Server.getResources().getPackageList();

        int limit = wrk.length;


        com.wm.util.List list = new com.wm.util.List();

        for (int i = 0; i < limit; i++) {
            Package p = PackageManager.getPackage(wrk[i]);
            // A listed name with no loaded Package is skipped instead of failing.
            if (p != null) {
                if (p.getState().isEnabled()) {
                    list.addElement(p.getName());
                }
            }
        }

        // The result array is sized to the enabled packages, so it can be shorter than
        // getPackages().
        String[] o = new String[list.size()];
        list.copyInto(o);
        return o;
    }

    // -----------------------------------------------------------------------
    // The registerFlowService() interfaces creates FLOW services but does zero
    // error checking on input services. There is no checking for valid services
    // no loop checks, etc.
    // -----------------------------------------------------------------------

    /**
     * Registers the specified FlowRoot as a flow service without node values.
     *
     * @param pkgname   Package to which to register this service
     * @param svcname   Short service name (new name) of service
     * @param root      Root of the flow service
     * @param sig       Signature for service
     * @throws ServiceSetupException
     */
    public static void registerFlowService(String pkgname, NSName svcname,
                                           FlowRoot root, NSSignature sig) throws ServiceSetupException {
        registerFlowService(pkgname, svcname, root, sig, (Values)null);
    }

    /**
     * Registers the specified FlowRoot as a flow service with PackageManager.
     * A service with an origin URI is marked as not modifiable.
     *
     * @param pkgname   Package to which to register this service
     * @param svcname   Short service name (new name) of service
     * @param root      Root of the flow service
     * @param sig       Signature for service
     * @param originURI URI the service was loaded from, or null
     * @throws ServiceSetupException
     */
    public static void registerFlowService(String pkgname, NSName svcname,
                                           FlowRoot root, NSSignature sig, String originURI)
                                            throws ServiceSetupException {

        // createService is given whatever getPackage returns for this name, even if that is null.
        Package pkg = PackageManager.getPackage(pkgname);
        Namespace ns = Namespace.current();

        FlowSvcImpl svc = (FlowSvcImpl)ns.createService(pkg, svcname,
                            NSServiceType.create("flow", "unknown"));

        // On a null service only a debug entry is logged, yet registerBaseService below is still
        // called with the null service.
        if( svc == null) {
            JournalLogger.logDebug(5, 26);
        }
        else {
            // A service with an origin is made read-only here, before the flow root and signature
            // are set.
            if( originURI != null) {
                // remember where the service came from; such services are read-only
                svc.setOriginURI(originURI);
                svc.setModifiable(false);
            }

            svc.setFlowRoot(root);

            // If service specification is already set, re-use it; otherwise,
            // set the given signature.
            if( svc.getSpecification() == null) {
                svc.setSignature(sig);
            }
        }

        // Registration runs in both branches, including after the null-service debug log.
        PackageManager.registerBaseService(pkg, svc, true);
    }

    /**
     * Registers the specified FlowRoot as a flow service with PackageManager.
     *
     * @param pkgname   Package to which to register this service
     * @param svcname   Short service name (new name) of service
     * @param root      Root of the flow service
     * @param sig       Signature for service
     * @param vals      Node Values for the service, or null
     * @throws ServiceSetupException
     */
    public static void registerFlowService(String pkgname, NSName svcname,
                                           FlowRoot root, NSSignature sig, Values vals)
                                            throws ServiceSetupException {

        Package pkg = PackageManager.getPackage(pkgname);
        Namespace ns = Namespace.current();

        FlowSvcImpl svc = (FlowSvcImpl)ns.createService(pkg, svcname,
                            NSServiceType.create("flow", "unknown"));

        if( svc == null) {
            JournalLogger.logDebug(5, 26);
        }
        else {

            // Node values are applied only when given; null leaves the new service's defaults in
            // place.
            if (vals != null)
                svc.setNodeValues(vals);

            svc.setFlowRoot(root);

            // If service specification is already set, re-use it; otherwise,
            // set the given signature.
            if( svc.getSpecification() == null) {
                svc.setSignature(sig);
            }
        }

        // Reached even when createService returned null.
        PackageManager.registerBaseService(pkg, svc, true);
    }

    /**
     * Register a service to be implemented by another Java class.
     *
     * @param pkgname   the package the service is registered in
     * @param name      package-less service name
     * @param validate  whether the service should be validated
     * @param type      the type of the new service
     * @param implclass the name of the implementing class
     * @param implsvc   the name of the implementing method
     * @param def       the node values of the service
     */
    public static void registerService(String pkgname, NSName name, boolean validate,
                                       NSServiceType type, String implclass, String implsvc, Values def)
                                       throws ServiceSetupException {

        PackageManager.registerService(pkgname, name, validate, type, implclass, implsvc, def);
    }


    /**
     * Register a node in the service namespace.  A new node is written to
     * the package store and added to the namespace; an existing node is replaced.
     *
     * @param pkgname   the package to associate with the new node.
     * @param name      the name of the node.
     * @param rec       the new NSRecord that will go into that node.
     */
    public static void registerNSRecord(String pkgname, NSName name, NSRecord rec)
                                        throws ServiceSetupException {
        Package pkg = PackageManager.getPackage(pkgname);
        Namespace ns = Namespace.current();

        // The record's package and name are set before either branch, so the stored values and
        // namespace entry both reflect them.
        rec.setPackage(pkg);
        rec.setNSName(name);

        // A new node is written to node.ndf in the package store before it joins the namespace; if
        // the write throws, makeNode is not reached.
        if (!ns.nodeExists(name)) {
            Values recVal = new Values();
            // The record's values are stored under the "record" key of the node file.
            recVal.put("record", rec.getValues());
            try {
                pkg.getStore().addToNode(name, "node.ndf", recVal);
                ns.makeNode(rec);
            } catch (IOException ioe) {
                // Both IOException and NSException are wrapped so callers see only
                // ServiceSetupException.
                throw new ServiceSetupException(ioe);
            } catch (NSException nse) {
                throw new ServiceSetupException(nse);
            }
        } else {
            // An existing node is replaced in the namespace only; this branch does not write the
            // package store.
            ns.putNode(rec, pkg);
        }
    }

    /**
     * Returns the host name of the local server or
     * <b>null</b> if the name cannot be determined.
     */
    public static String getServerName() {
        try {
            // Any failure to resolve the host, not just UnknownHostException, yields null.
            return Config.getLocalHost().getHostName();
        } catch (Exception e) {
            return null;
        }
    }

// -------------------------------------------------------------------------

    /**
     * Returns the port accepting the current connection or -1 if this information
     * is unavailable.
     *
     * @return  the port number or -1.
     */
    public static int getCurrentPort() {
    	// A socket exists only when the current invoke came over a connection; otherwise -1 is
    	// returned.
    	Socket s = InvokeState.getCurrentSocket();
    	if (s != null) {
                return s.getLocalPort();
    	}
        return -1;
    }   

// -------------------------------------------------------------------------

    /**
     * Returns this server instance&apos; name.
     *
     * @return  the server's instance name
     */
    public static String getInstanceName() {
        return Server.getResources().getInstanceName();
    }

    /**
     * Tests to see if the user has permission to access the specified ACL
     *
     * @param aclName specify the ACL name
     * @param username specify the user name
     * @return true if the user can access the specified ACL
     */
    public static boolean checkAcl(String aclName, String username)
    {
        // get User from username
        User user = UserManager.getUser(username);
        // The user may be null for an unknown name; ACLManager decides the result in that case.
        return ACLManager.allow(aclName, user);
    }

    /**
     * Returns the audit context stack of the current invoke state.
     *
     * @return the audit context stack.
     */
     public static String[] getAuditContext() {
     	// Assumes the current thread has an invoke state and audit runtime; there is no null
     	// check.
     	InvokeState state = InvokeState.getCurrentState();
     	IAuditRuntime auditRuntime = state.getAuditRuntime();
     	return auditRuntime.getContextStack();
     }

}
