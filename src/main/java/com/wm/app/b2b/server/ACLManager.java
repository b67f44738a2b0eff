/*
 * Holds the server's ACL state in static fields: named ACL groups with allow and deny lists of
 * user groups, a default access flag, and four maps from namespace names to ACL names for execute,
 * read, write and browse rights. init loads each map from its own file under the config directory,
 * merges built-in defaults into it and writes it back, then loads the ACL groups. As a step in the
 * invoke chain, process checks port access, the service blacklist, the execute ACL and the tenant
 * before it hands control to the next processor. The get*AclGroup methods resolve a node's ACL
 * from an explicit entry, then from its parents, and finally from defaultSystemACL. allow
 * evaluates the resolved ACLGroup for a user and falls back to defAccess when there is no group or
 * no user.
 */
package com.wm.app.b2b.server;

import com.zallador.is.graphql.NSGraphQLDescriptor;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.msc.Features;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.PortAccessExceptionBundle;
import com.wm.app.b2b.server.util.AccessValidationUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.WattPropertyUtils;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

// This represents an ACL file. It basically keeps a list of
// groups and provides a status for Default. An ACL group is
// a list of users and groups of allowable users and a list
// of disallowed users and group of users. Clients are allowed
// if they are in the allow list and not in the deny list. If
// they are not in either, the Default status for the acl file
// is used.
//
// When a user group is deleted from the UserManager, it is
// removed from every ACL group here (see groupDeleted).
public class ACLManager implements Serializable, InvokeChainProcessor {
    static final boolean debug  = false;
    static final boolean debug1 = false;
//    Event subtype for AUTHORIZATION event category
    private static final String secEventType = "AUTHORIZATION";
    // Values for "status" field of audit event.
    private static final String SUCCESS   = "SUCCESS";
    private static final String FAILURE   = "FAILURE";

    /**
     * Set to true at the end of init. While it is true, init returns at once; terminate clears it,
     * so the next init reloads every file.
     */
    static boolean running = false;
    /**
     * Each file name is resolved against the config directory given to init, or against
     * Server.getConfDir() in the no-argument load and save methods. acls.cnf holds the ACL groups;
     * the other four hold the name-to-ACL maps for execute, browse, read and write.
     */
    public static final String ACL_FILE = "acls.cnf";
    public static final String ACLMAP_FILE = "aclmap_sm.cnf";
    public static final String ACLBROWSE_FILE = "acllist.cnf";
    public static final String ACLREAD_FILE = "aclread.cnf";
    public static final String ACLWRITE_FILE = "aclwrite.cnf";

    /*
     * System default ACL.
     */
    public static String defaultSystemACL;

    /**
     * These two values are the meanings of defAccess, which allow returns when no ACLGroup or no
     * user can be found.
     */
    public static final boolean ALLOW = true;
    public static final boolean DENY = false;

    /**
     * Execute ACL map from a namespace name, whether a folder, an interface or a single service
     * such as "wm.server:ping", to an ACL group name. It is null until loadAclMap succeeds and
     * again after terminate. getAuthAclGroup and setAclGroup test for null; aclInUse and
     * deleteAclFromMap read it directly and so need init to have run first.
     */
    private static HashMap aclMap;
    /**
     * The browse, read and write maps use the same keys as aclMap. They are held as Values instead
     * of HashMap, and their save methods build the XMLCoder without the flag that saveAclMap
     * passes.
     */
    private static Values aclBrowse;
    private static Values aclRead;
    private static Values aclWrite;
    /**
     * These select which map getAclGroupInh and the private getAclGroup(int, NSNode) consult. Only
     * getAclGroupInh handles ACL_RAW; in getAclGroup(int, NSNode) no case matches it, so the walk
     * finds nothing and returns null.
     */
    private static final int ACL_RAW = -1; //execute ACL map (aclmap_sm.cnf)
    private static final int ACL_WRITE = 0;
    private static final int ACL_READ = 1;
    private static final int ACL_BROWSE = 2;

    /**
     * Maps a registration name to the NSName of a service that notifyChange invokes after every
     * successful save of the ACL groups. Registering the same name twice replaces the entry.
     */
    private static Hashtable changeCallbacks = new Hashtable();

    // HashMap<String, ACLGroup> contains all the ACL Groups.
    static boolean defAccess;
    static HashMap groups;

    // INTERNAL_ACL can be set at the interface level. The default Internal ACL
    // allows the Administrators and Developers groups.
    public static final String INTERNAL_ACL = "Internal";
    public static final String WEBM_INTERNALDEV_ACL = "WmPrivate";
    public static final String WEBM_DEVELOPERS_ACL = "Developers";
    public static final String WEBM_ADMINISTRATORS_ACL = "Administrators";
    public static final String WEBM_CENTRALADMINISTRATORS_ACL = "CentralAdministrators";
    public static final String WEBM_CENTRALUSERS_ACL = "CentralUsers";
    public static final String WEBM_WMPARTNERS_ACL = "WmPartnersUsers";

    // name of the system property listing black listed services
    public static final String BLACK_LISTED_SERVICES_KEY = "watt.server.service.blacklist";

    // place to store the blacklisted services
    private static Set<NSName> serviceBlacklist = null;
    
    /**
     * Matches ACL or group names made of digits, then "_stage", then exactly two digits, then an
     * underscore and any tail. "42_stage07_ops" matches; "42_stage7_ops" does not, because only
     * one digit follows "stage".
     */
    private static final  String ILIVE_GROUP_PATTERN = "^[0-9]+_stage[0-9][0-9]_.*$";
    private static final String ANONYMOUS = "Anonymous";

    /**
     * Instance creation only triggers the static init; because of the running guard, a second
     * instance does not reload anything.
     */
    public ACLManager () {
	this.init();
    }

    public static void init() {
	init(false);
    }

    /**
     * Uses the server's own conf directory. skipCDS=true suppresses the CDS ACL auto-configuration
     * step at the end of init.
     */
    public static void init(boolean skipCDS) {
        init(Server.getConfDir(), skipCDS);
    }

    /*
     * Loads the ACL configuration from the given directory
     * instead of Server.getConfDir().
     */
    public static void init(File configDir, boolean skipCDS) {
        // Repeated calls are no-ops until terminate resets running.
        if (running) return;
            defaultSystemACL = System.getProperty("watt.server.defaultACL", "Default");
            try {
        	// The execute map is loaded first; the revokeToken default in loadAclMap takes the
        	// system default ACL read just above.
        	loadAclMap(new File(configDir, ACLMAP_FILE));
            } catch (IOException e) {
                // quietly ignore
            }
            // Each load is wrapped in its own try block, so one unreadable file does not stop the
            // others. The static field of a failed load keeps its previous value, which is null on
            // a first start, because the assignment happens only after loadGenericAclMap returns.
            try {
    		loadReadAcl(new File(configDir,ACLREAD_FILE));
            } catch (IOException e) {
                // quietly ignore
            }

            try {                                       
    		loadBrowseAcl(new File(configDir,ACLBROWSE_FILE));
            } catch (IOException e) {
                // quietly ignore
            }

            try {
        	loadWriteAcl(new File(configDir,ACLWRITE_FILE));
            } catch (IOException e) {
                // quietly ignore
            }
            
            // Unlike the ACL files, a failure to load the blacklist is journaled with its full
            // stack trace. serviceBlacklist has already been replaced with an empty set before the
            // parse, so no services stay blocked from an earlier load.
            try {
        	loadServiceBlacklist();
            } catch (IOException e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                JournalLogger.log(9, 7, 2,
                                  new Object[] { sw.toString() });
            }

	    // The ACL groups load last. If acls.cnf is missing, load creates the built-in groups and
	    // writes the file.
	    File file = new File(configDir, ACL_FILE);
            try {
                load(file);
            } catch (IOException e) {
                // quietly ignore
            }
            // Reads the property again after all loads; when it is unset, the value is "Default".
            defaultSystemACL = System.getProperty("watt.server.defaultACL", "Default"); 
            
            JournalLogger.logInfo(21, 25);
            // running becomes true even if one or more files failed to load, so a later init will
            // not retry them until terminate has been called.
            running = true;
            // CDS auto-configuration runs only on a full start with the feature present, and after
            // the groups and maps are in place.
            if (!skipCDS && Features.isAvailable("CDS")){
                CDSUserManager.autoConfigAcls();
            }
    }

    /**
     * Drops every loaded map and the blacklist so the next init reads the files again.
     * defaultSystemACL, defAccess and the registered change callbacks are kept.
     */
    static public void terminate() {
	serviceBlacklist = null;
        groups = null;
        aclMap = null;
        aclBrowse = null;
        aclRead = null;
        aclWrite = null;

        running = false;
    }

    /**
     * Invoke-chain step that gates each service call. It records the client address and the saved
     * flow state, and clears the thread's check-access flag while the service runs. It rejects the
     * call for port access, blacklist, execute ACL or tenant reasons, sends an HTTP 100 Continue
     * when the client asked for one, and then passes the same iterator to the next processor. The
     * flag is restored in a finally block from status, so later processors can change what is
     * restored.
     */
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        FlowState savedFlowState = null;
        boolean needAccessCheck = true;
        boolean checkInternalAcls = se.checkAclsInternally();
        boolean isServerThread = false;
        // Stays empty when there is no invoke state or no connected socket, and is logged as an
        // empty string in that case.
        String sourceAddress = "";
        boolean rgConnection = InvokeState.isRGConnection();
        // Off unless the property is set. With it off, a port denial on an RG connection is logged
        // under the internal-call code rather than the external-client code.
        boolean clientIPEnabled = Config.getBooleanProperty(false,
                    "watt.server.securityLog.eg.enableExternalClientIP");
        InvokeState state = InvokeState.getCurrentState();
         // capture the client IP for the security log
        if(state != null) {
            if(state.getSocket() !=null)
                if(state.getSocket().getRemoteSocketAddress()!=null ) {
                    sourceAddress = state.getSocket().getRemoteSocketAddress().toString();
                }
        }
        if (state != null) {
            isServerThread = true;
            savedFlowState = state.getFlowState();
            // Without an invoke state, needAccessCheck stays true, so calls outside a server
            // thread are always ACL-checked. A string-template-enabled state forces the check even
            // when the state itself does not ask for it.
            needAccessCheck = state.needAccessCheck() || state.isStringTemplateEnabled();
            // Clearing the flag here must be paired with a restore. The port and ACL denial
            // branches below restore it before throwing, and the normal path restores it in the
            // finally block.
            state.setCheckAccess(false);
        }
        NSName svcName = se.getNSName();
        String listenerKey = null;
	//Validate service against port access
	if(isServerThread) {
            listenerKey = state.getListenerKey();
	}
	
        // Port restrictions apply only when an access check is needed and the call arrived through
        // a known listener; with no listener key, this check is skipped.
        if( needAccessCheck && (listenerKey != null) && !PortManager.hasAccess(listenerKey, svcName)){
            // Port access denied, restore the access check flag
            if (state != null){
                 state.setCheckAccess(needAccessCheck);
            }
	       // Security Audit Logging: logs the port authorization failure as AUTHORIZATION->FAILURE
            if (AuditLogManager.isSecurityLogEnabled()) {
            	// Internal call over an RG connection without external client IP gets its own code
                if(rgConnection && !clientIPEnabled) {
                    AuditLogManager.securityLog(secEventType,
                    		"231", // For portFailure Internal Call 
                    			FAILURE, new Object[] {se.getNSName(),listenerKey,sourceAddress});
                }
                else { 
                    AuditLogManager.securityLog(secEventType,
                    		"412", // For portFailure External Client Call
                            FAILURE,
                            new Object[] {se.getNSName(),listenerKey,sourceAddress});
                }
            }
            // Journals the denial with the service name and listener key, whether or not security
            // audit logging is on.
            JournalLogger.log(2, 7, 4, se.getNSName(), listenerKey);
            throw new PortAccessException(PortAccessExceptionBundle.class, PortAccessExceptionBundle.ACCESS_DENY, "", "");

        }

        // The blacklist is checked on every call. isAccessDenied consults the execute ACL only
        // when the service checks ACLs internally or the thread needs an access check, so a
        // blacklisted service is refused even on an internal call that would skip the ACL.
        if (isBlackListed(se) || isAccessDenied(checkInternalAcls, needAccessCheck, se)) {
            if (state != null) {
                state.setCheckAccess(needAccessCheck);
            }
            if (AuditLogManager.isSecurityLogEnabled()) {
                /*If OAuth request, log the service name only
                 * else log the user and the service name*/
                if(OAuthUtil.isOAuthRequest()) {
                	state.getOAuthRuntimeData();
                    AuditLogManager.securityLog(secEventType, "340",
                            FAILURE, new Object[] {svcName});
                } else {
                    AuditLogManager.securityLog(secEventType,
                            "229",
                            FAILURE, new Object[] {InvokeState.getCurrentUser(),svcName});
                }
            }
            // Unauthenticated calls are journaled under the source name of the "Default" user.
            String username;
            if (InvokeState.getCurrentUser() != null) {
                username = InvokeState.getCurrentUser().getSourceName();
            } else {
                username = UserManager.getUser("Default").getSourceName();
            }
            JournalLogger.log(6, 7, 7, username, se.getNSName());
            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
        } else if (!accessTenantSpecificAsset(InvokeState.getCurrentUser(), se)) {
            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
        } else {
            // Later processors read the saved flow state and the access-check requirement from
            // status, and the finally block below restores the flag from it.
            status.setSavedFlowState(savedFlowState);
            status.setNeedAccessCheck(needAccessCheck);
	    //honour the Expect: 100-continue state
            if (state != null) {
		// Handles a client that sent Expect: 100-continue. When the protocol reports
		// Expect_Continue as true, an interim "HTTP/1.1 100 Continue" status line is written
		// straight to the socket before the next processor runs.
		ProtocolInfoIf pii = state.getProtocolInfoIf();
		if(pii != null) {
	            Object expectContinue = null;
		    // A NullPointerException from the lookup is swallowed and treated as if the property
		    // were absent.
		    try {
			expectContinue = pii.getProtocolProperty("Expect_Continue");
		    } catch(NullPointerException e) {}
		    if (expectContinue != null) {
			if((Boolean)expectContinue == true) {
		            // Send the 100 Continue response to the client.
		            Socket socket = state.getSocket();
			    if(socket !=null) {
				 try {
				      BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
				      os.write("HTTP/1.1 100 Continue\n\n".getBytes());
				      os.flush();
				 } catch(IOException ioe) {
				     ServerException svrEx =   new ServerException(ioe.getLocalizedMessage());
				     svrEx.setStackTrace(ioe.getStackTrace());
				     throw svrEx;
				 }
			    }
			}
	            }
		}
	    }
            // Only the next processor is called here. It receives the same iterator, so it is
            // responsible for calling the rest of the chain.
            try {
                if (chain.hasNext()) {
                    ((InvokeChainProcessor) chain.next()).process(chain,se,pipeline,status);
                }
            } finally {
                if (state != null) {
                    state.setCheckAccess(status.getNeedAccessCheck());
                }
            }
        }
    }

    /**
     * The enumeration walks groups' live key set, so changes to groups during enumeration affect
     * it.
     */
    public static Enumeration groupKeys() {
	return Collections.enumeration(groups.keySet());
    }

    public static boolean getDefault() {
	return defAccess;
    }

    public static void setDefault(boolean def) {
	defAccess = def;
    }

    /**
     * Replaces any existing group with the same name. This overload writes an audit entry; the
     * three-argument overload used by load for the built-in groups does not.
     */
    public static ACLGroup addGroup(ACLGroup entry) {
        synchronized (groups) {
	  groups.put(entry.getName(), entry);
        }
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType,
                    "21",
                    SUCCESS,
                    new Object[]{entry.getName()});
        }
	return entry;
    }

    /**
     * Builds the ACLGroup from the given allow and deny arrays and stores it under the given name,
     * without an audit entry.
     */
    public static ACLGroup addGroup(String group, Group[] allow, Group[] deny) {
	ACLGroup e = new ACLGroup(group, allow, deny);
        synchronized (groups) {
	  groups.put(group, e);
        }
	return e;
    }

    // Get a group.
    // If no group name is given, use Default.
    public static ACLGroup getGroup(String groupName) {
	// A null name means "Default". An unknown name returns null, and allow(ACLGroup, User) treats
	// a null group as defAccess.
	if (groupName == null) groupName ="Default";
	ACLGroup group = (ACLGroup) groups.get(groupName);
	return group;
    }

    /*
     * Delete the group if the ACL is deletable.
     */
    public static void deleteGroup(String group) throws IOException{
        // Only ACLs that AccessValidationUtils allows to be deleted are removed. The matching
        // execute-map entries are also cleared and that file is saved; the read, write and browse
        // maps are not touched, and acls.cnf is not saved here.
        if (AccessValidationUtils.isACLDeletable(group)) {
            synchronized(groups) {
                groups.remove(group);
            }
            deleteAclFromMap(group);
            if (AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog(secEventType,
                        "25",
                        SUCCESS,
                        new Object[]{group});
        }
        }
    }

    /**
     * Returns the union of the allow and deny member names of every ACL group, de-duplicated by
     * the HashSet, or null before the groups are loaded.
     */
    public static HashSet getAllGroups() {
        if (groups == null)
            return null;
        HashSet ret = new HashSet();
        synchronized (groups) {
            for(Iterator i = groups.values().iterator(); i.hasNext(); ) {
                ACLGroup ag = (ACLGroup)i.next();
                ret.addAll(ag.allow);
                ret.addAll(ag.deny);
        }
        }
        return ret;
    }

    // Do access check based on ACL group name and
    // user object.
    public static boolean allow(String group, User user) {
	// Resolves the name with getGroup, so allow(null, user) checks the "Default" ACL, and an
	// unknown name is decided by defAccess in the two-argument overload.
	ACLGroup entry = getGroup(group);
	if (group != null && entry == null && defAccess == false) {
	    // unknown ACL: allow(entry, user) falls back to the default access
	}
	boolean ret = allow(entry, user);
	return ret;
    }

    // Do access check based on ACL group and user
    // object.
    public static boolean allow(ACLGroup entry, User user) {

        // A null user is checked as the "Default" user. A user whose source is 1 is looked up
        // again by name so that the latest group memberships are used. If either lookup yields
        // null, or there is no entry, the result is defAccess. For example, ACL "Foo" unknown and
        // defAccess false means denied. Otherwise ACLGroup.allow decides, and grants and denials
        // are journaled separately.
        boolean hasPermission = false;

        if (user == null) {
            user = UserManager.getUser("Default");
        } else if (user.source == 1) {
            // use most up to date user representation.
            user = UserManager.getUser(user.getName());
        }

        if (entry != null && user != null) {
            hasPermission = entry.allow(user, defAccess);
            if (!hasPermission) {
                JournalLogger.log(3, 7, 7, user.getSourceName(), entry.getName());
            } else {
                JournalLogger.log(4, 7, 9, user.getSourceName(), entry.getName());
            }
            return hasPermission;
        } else {
            return defAccess;
        }
    }


    // Load the Acl file from the
    // conf directory.
    public static boolean load() throws IOException {
	File file = new File(Server.getConfDir(), ACL_FILE);
	return load(file);
    }

    // Load an Acl file. The File can be absolute
    // or relative. Relative is relative to the
    // current directory.
    // If the file doesn't exist, default groups are created and saved.
    protected static boolean load(File file) throws IOException {
	// With no file present, defAccess becomes false and six built-in groups are created (Default,
	// Administrators, Replicators, Developers, Anonymous, Internal) and written out. The return
	// value is save's result.
	if (file.exists() == false) {
	    defAccess = false;
	    groups = new HashMap();

	    // Add a default group.
	    Group[] default_allow = { UserManager.getGroup("Everybody") };
	    Group[] default_deny = { UserManager.getGroup("Anonymous") };
	    addGroup("Default", default_allow, default_deny);

	    // Make sure we add all the default entries.
	    Group[] administrators_allow =
	       	{ UserManager.getGroup("Administrators") };
	    addGroup("Administrators", administrators_allow, null);

	    Group[] replicators_allow =
			{ UserManager.getGroup("Administrators"),
			  UserManager.getGroup("Replicators") };
		addGroup("Replicators", replicators_allow, null);

	    Group[] developers_allow =
	        { UserManager.getGroup("Administrators"),
		  UserManager.getGroup("Developers") };
	    addGroup("Developers", developers_allow, null);

	    Group[] anonymous_allow =
		{ UserManager.getGroup("Everybody") };

	    // The Anonymous ACL admits Everybody and has no deny list, so it can grant access to users
	    // whom the Default ACL refuses.
	    addGroup("Anonymous", anonymous_allow,  null);

	    Group[] internal_acl_allow =
		{ UserManager.getGroup("Administrators"),
		  UserManager.getGroup("Developers")};
	    addGroup(INTERNAL_ACL, internal_acl_allow, null);

	    return save(file);

	} else {
	    try {
		// defAccess is parsed with Boolean.valueOf, so a missing or non-"true" value yields false.
		// A read error is logged and rethrown, which leaves groups as it was before the call.
		XMLCoder coder = new XMLCoder(true);
		Values v = coder.readFromFile(file);
		defAccess = Boolean.valueOf((String)v.get("defAccess")).booleanValue();
		groups = ValuesUtil.getHashMap((Values)v.get("groups"));
		return true;
	    } catch (IOException e) {
		Object[] o = {e.toString(), file.toString()};
		JournalLogger.logDebug(17, 14, o);
		throw e;
	    }
	}

    }

    static public boolean isRunning() {
	return running;
    }

    // Load an existing Acl file. The File can be absolute
    // or relative. Relative is relative to the
    // current directory.
    public static void initOffline(File file) throws IOException {

	    try {
		XMLCoder coder = new XMLCoder(true);
		Values v = coder.readFromFile(file);
		defAccess = Boolean.valueOf((String)v.get("defAccess")).booleanValue();
		groups = ValuesUtil.getHashMap((Values)v.get("groups"));

	    } catch (IOException e) {
		Object[] o = {e.toString(), file.toString()};
		JournalLogger.logDebug(17, 14, o);
		throw e;
	    }
	}
    /**
     * createFile=true goes through load, which creates and saves the built-in groups when the file
     * is missing.
     */
    static public void initOffline(File file, boolean createFile) throws IOException{
        if (createFile)
        	load(file);
        else
        	initOffline(file);

    }
    // Save out list of ACL to file.
    public static boolean save () throws IOException {
	File file = new File(Server.getConfDir(), ACL_FILE);
	return save(file);
    }

    // Save out list of ACL to file.
    protected static boolean
    save (File file) throws IOException {
	try {
	    Map mapToSave = groups;

	    if (Server.inILive()) {
		mapToSave = removeILiveGroups(groups);
	    }

	    Object[][] o = {
		{ "defAccess", Boolean.toString(defAccess) },
		{ "groups", ValuesUtil.getValues(mapToSave) }
	    };
	    XMLCoder coder = new XMLCoder(true);
	    coder.writeToFile(file, new Values(o));

	    // Notify interested system components of change.
	    notifyChange();

	    return true;
	} catch (IOException e) {
	    Server.logError(e);
	    Object[] o = {e.toString(), file.toString()};
	    JournalLogger.logCritical(17, 14, o);
	    throw e;
	}
    }

    /**
     * Copies the map, leaving out each entry whose value, meaning the assigned ACL and not the
     * namespace key, is an ILive ACL name or matches the ILive pattern. For example, "pkg.a"
     * mapped to "42_stage01_x" is dropped and "pkg.b" mapped to "Developers" is kept. The input
     * Values is not changed.
     */
    private static Values removeILiveACLs(Values input) {
        IData data = input.getIData();
        IDataCursor dc = data.getCursor();
        Values output = new Values();
        String[] excludeACLsList = ILiveUserManager.getILiveACLsList();
        Set<String> excludeACLs = new HashSet<String>();

        for (String excludeACL : excludeACLsList) {
            excludeACLs.add(excludeACL);
        }

        while (dc.next()) {
            String key = dc.getKey();
            String value = (String)dc.getValue();

            if (value != null && (excludeACLs.contains(value) || value.matches(ILIVE_GROUP_PATTERN)))
               continue;

            output.put(key, value);
        }

        return output;
    }

    /**
     * Builds a new map and leaves the live groups untouched. The lock on groups keeps other
     * writers out while the values are copied. A null input returns null.
     */
    private static Map removeILiveGroups(HashMap groups) {
	if (groups == null)
	    return null;

	// allow and deny are declared outside the loop and reset for each group.
	ArrayList allow = null;
	ArrayList deny = null;
	ACLGroup aclGrp = null;
	Map localGroups = new HashMap();

        String[] excludeGroupsList = ILiveUserManager.getILiveGroupsList();
        String[] excludeACLsList = ILiveUserManager.getILiveACLsList();

	// remove the ILive specific groups from the acl file.
	// Basically, we need to exclude any groups created specifically for ILive.
	synchronized (groups) {
	    for(Iterator i = groups.values().iterator(); i.hasNext(); ) {
		ACLGroup ag = (ACLGroup)i.next();
		allow = null;
		deny = null;

                // check if the group name matches any of the groups in ILive specific list
		boolean iLiveACLFound = false;

                for (String acl : excludeACLsList) {
                    // The name-pattern test sits inside the loop over the ILive ACL list, so with
                    // an empty list no ACL is skipped by pattern either.
                    if (acl.equals(ag.getName()) || ag.getName().matches(ILIVE_GROUP_PATTERN)) {
                        iLiveACLFound = true;
                        break;
                    }
                }

                if (iLiveACLFound)
                    continue;

		// not an ILive ACL. Lets look at the member groups.
		// remove the ILive specific groups from the ACL as well
		if (ag.allow != null) {
            allow = new ArrayList();
            for (Iterator itr = ag.allow.iterator(); itr.hasNext();) {
                String grp = (String) itr.next();
                boolean iLiveAllowGrpFound = false;

                for (String group : excludeGroupsList) {
                    if (grp.indexOf(group) >= 0) {
                        iLiveAllowGrpFound = true;
                    }
                }

                if (!iLiveAllowGrpFound) {
                    allow.add(grp);
                }
		    }
        }

		if (ag.deny != null) {
            deny = new ArrayList();
            for (Iterator itr = ag.deny.iterator(); itr.hasNext();) {
                String grp = (String) itr.next();
                boolean iLiveDenyGrpFound = false;

                for (String group : excludeGroupsList) {
                    if (grp.indexOf(group) >= 0) {
                        iLiveDenyGrpFound = true;
                    }
                }

                if (!iLiveDenyGrpFound) {
                    deny.add(grp);
                }
		    }
		}

		// The copy is a fresh ACLGroup that carries only the name and the filtered lists.
		aclGrp = new ACLGroup(ag.getName());
		aclGrp.allow = allow;
		aclGrp.deny = deny;

		localGroups.put(ag.getName(), aclGrp);
	    }
	}

	return localGroups;
    }

    // Invoked when the group is being deleted from the User manager.
    //
    public static void groupDeleted(Group userGroup) {
	// Removes the deleted user group's name from the allow and deny lists of every ACL group and
	// adds up the removal counts reported by ACLGroup.remove. Nothing is saved here, so the change
	// stays in memory until the next save.
	String userGroupName = userGroup.getSourceName();
	int count = 0;
        Enumeration allKeys = Collections.enumeration(groups.keySet());
	while (allKeys.hasMoreElements()) {
	    String groupName = (String)allKeys.nextElement();
	    ACLGroup group = (ACLGroup)groups.get(groupName);
	    count += group.remove(userGroupName);
	}

	if (count > 0) {
	    JournalLogger.logDebugPlus(2, 2,
				       18, new Object[] {userGroup, new Integer(count)});
	}
    }

    /**
     * Return the execute ACL group name for the passed in name. If result is given,
     * the ACL, whether it is inherited and whether ACLs are checked internally are
     * put into it.
     */
    public static String getAclGroup(String name, Values result) {
	// Resolves the execute ACL by node type. A service uses its own stored ACL and flags. An
	// interface uses an explicit map entry, or else the ACL inherited through
	// BaseService.getInhAcl, and sets inherited and check_internal_acls only when that inherited
	// ACL is non-empty. WSD, WebSocket and GraphQL nodes always check internally and otherwise
	// inherit through this class's getInhAcl. Other nodes use an explicit entry only. Whatever
	// stays null falls back to defaultSystemACL and is marked inherited. An unknown name returns
	// null and leaves result unchanged.
	NSNode node = Namespace.current().getNode(name);
	if (node == null) {
	    return null;
	}
        boolean inh = false;
        boolean checkInternalAcls = false;
        String aclGrp = null;

        if (node instanceof BaseService) {
            aclGrp = ((BaseService)node).getAclGroup();
            inh = ((BaseService)node).isInhAcl();
            checkInternalAcls = ((BaseService)node).checkAclsInternally();
        } else if (node instanceof Interface) {
            aclGrp = getAuthAclGroup(name);
            if (aclGrp == null) {
                aclGrp = BaseService.getInhAcl(node);
                if (aclGrp != null && aclGrp.length() > 0) {
                    inh = true;
                }
                // For an interface with an explicit map entry this line is not reached, so
                // check_internal_acls stays false for it.
                checkInternalAcls = inh;
            }
        } else if (node instanceof NSWSDescriptor || node instanceof NSWebSocketEndpoint || node instanceof NSGraphQLDescriptor) {
            checkInternalAcls = true;
            aclGrp = getAuthAclGroup(name);
            if (aclGrp == null) {
                aclGrp = getInhAcl(node);
                inh = true;
            }
        } else {
            aclGrp = getAuthAclGroup(name);
        }

        // Example: a folder with no map entry resolves to defaultSystemACL, "Default" when the
        // property is unset, with inhAcl true.
        if (aclGrp == null) {
            aclGrp = defaultSystemACL; 
            inh = true;
        }
        if (result != null) {
            result.put("acl", aclGrp);
            result.put("inhAcl", new Boolean(inh));
            result.put("check_internal_acls", new Boolean(checkInternalAcls));
        }
        return aclGrp;
    }

    /**
     * Return the ACL assigned at the named node and at each of its parents.
     * 
     * The aclType selects the ACL map that is looked up:
     * 
     * 	raw (execute)
     * 	write
     * 	read
     * 	browse
     * 
     * Return Map indexed by the namespace node name where the lookup was done.  If there's no ACL assigned then the
     * value will be an empty String.
     */
    private static Map<String, String> getAclGroupInh(String name, int aclType) {
        // get the namespace
        Map<String, String> acls = new HashMap<String, String>();
        // Walks from the named node up through getParentForAnyNode and records, for each node
        // visited, that node's own entry in the selected map, or "" when it has none. An unknown
        // name gives an empty map. For example, "a.b:svc" yields entries for the service and for
        // each parent that the namespace reports.
        Namespace currentNamespace = Namespace.current();
        NSNode nsNode  = currentNamespace.getNode(NSName.create(name));
        String acl = null;
        while (nsNode != null) {
            String namespaceNode = nsNode.getNSName().getFullName();
            switch (aclType) {
                case ACL_RAW:
                    acl = getAuthAclGroup(namespaceNode);
                    break;
                case ACL_BROWSE:
                    acl = getBrowseAuthAclGroup(namespaceNode);
                    break;
                case ACL_READ:
                    acl = getReadAuthAclGroup(namespaceNode);
                    break;
                case ACL_WRITE:
                    acl = getWriteAuthAclGroup(namespaceNode);
                    break;
                default:
                    break;
            }
            if (acl != null) {
            	acls.put(namespaceNode, acl);
            } else {
            	acls.put(namespaceNode, "");
            }
            nsNode = currentNamespace.getParentForAnyNode(nsNode);// move on to the parent node
        }
        return acls;
    }

    /**
     * Returns only a direct entry, with no inheritance, and null when the map is not loaded.
     */
    public static String getAuthAclGroup(String name) {
    	if (name == null || aclMap == null) {
    		return null;
        }
    	return (String)aclMap.get(name);
    }

    public static Map<String, String> getAuthAclGroupInh(String name) {
    	return getAclGroupInh(name, ACL_RAW);
    }

    /**
     * Return the execute ACL group name for the passed in name.
     */
    public static String getAclGroup(String name) {
	return getAclGroup(name, null);
    }

    /**
     * Set the execute acl in the map and on the in-memory service as well.
     * A null aclgroup removes the entry.
     * 
     * @return the ACL set, or null if nothing was set
     */

    public static String setAclGroup(String name, String aclgroup) {
	// Does nothing and returns null for a null name or an unloaded map. A null aclgroup removes
	// the entry. The in-memory service is updated through BaseService.setAclGroup, but the file is
	// not written; callers such as deleteAclFromMap save it.
	if (name == null || aclMap == null) {
	    return null;
	}
        synchronized (aclMap) {
            if( aclgroup == null ) {
                aclMap.remove(name);
            } else {
                aclMap.put(name,aclgroup);
            }
        }
        BaseService.setAclGroup(name, aclgroup, false);
	JournalLogger.logDebugPlus(1, 1, 34, name, aclgroup);

	return aclgroup;
    }
    
    public static boolean aclInUse(String aclGroup) {
        return aclInUse(aclGroup, false);
    }

    /**
     * Scans only the execute map unless checkAll is set. checkAll adds the read, write and browse
     * maps; the browse check also looks at each package manifest's browse ACL.
     */
    public static boolean aclInUse(String aclGroup, boolean checkAll) {
    	if (aclGroup == null) {
    		return false;
        }
    	Iterator it = aclMap.values().iterator();
    	while (it.hasNext()) {
    		Object mapacl = it.next();
    		if (aclGroup.equals(mapacl)) {
    			it = null;
    			return true;
                }
            }
        //check read, write and browse acl's only if checkAll parameter is true
        return checkAll && (aclReadInUse(aclGroup) || aclWriteInUse(aclGroup) || aclBrowseInUse(aclGroup));
    }

    /*
     * Delete the acl from the map.
     */
    public static void deleteAclFromMap(String aclGroup) throws IOException {
        // Every execute entry pointing at the ACL is cleared through setAclGroup, so the matching
        // services are updated too, and the map file is saved after each match.
        if (aclGroup == null) {
            return;
        }
        IDataCursor ic = ValuesUtil.getValues(aclMap).getCursor();
        while (ic.next()) {
            Object mapacl = ic.getValue();
            if (aclGroup.equals(mapacl)) {
                String name = ic.getKey();
                if (name != null) setAclGroup(name, null);
                saveAclMap(new File(Server.getConfDir(), ACLMAP_FILE));
            }
        }
        ic.destroy();
    }

    /**
     * Reads the file if it exists and then adds each default key that is absent, so values from
     * the file always win. A file with "wm" mapped to "Developers" keeps that value, while a
     * missing "pub" key gets "Internal". When a key appears twice in defaults, the first pair is
     * used. A read error is logged and rethrown before any defaults are merged.
     */
    private static Values loadGenericAclMap(File file, String [][] defaults) throws IOException{
        Values vals = null;
        if (file.exists()) {
            try {
                XMLCoder coder = new XMLCoder(true);
                vals = coder.readFromFile(file);
            } catch (IOException e) {
                Object[] o = {e.toString(), file.toString()};
                JournalLogger.logDebug(17, 14, o);
                throw e;
            }
        }
        if (vals==null) {
            vals = new Values();
        }

        for (int i = 0; i < defaults.length; i++) {
            if (vals.get(defaults[i][0]) == null) {
                vals.put(defaults[i][0], defaults[i][1]);
            }
        }
        return vals;
    }


    public static boolean loadAclMap (File file) throws IOException {
        // The defaults pair folder names such as "wm.server.cache" and single services such as
        // "wm.server.cache:resetCache" with ACL names, and each pair is a separate map key. The
        // revokeToken entry takes defaultSystemACL as it is when this method runs.
        String[][] defaults = {
                {"wm","Internal"},
    	        {"pub","Internal"},

                // oauth services
                {"pub.oauth:authorize","Anonymous"},
    			{"pub.oauth:getToken","Anonymous"},
    			{"pub.oauth:getAccessToken","Anonymous"},
                {"pub.oauth:refreshAccessToken","Anonymous"},
    			{"pub.oauth:revokeToken", defaultSystemACL},
    			// Integration Server.
    			{"wm.server.admin", "Administrators"},
    			{"wm.server.cache", "Administrators"},
    			{"wm.server.cache:resetCache", "Developers"},
    			{"wm.server.cluster", "Administrators"},
    			{"wm.server.jdbcpool", "Administrators"},
    			{"wm.server.dispatcher.adminui", "Administrators"},
    			{"wm.server.ns.adminui", "Administrators"},
    			{"wm.server.query", "Administrators"},
    			{"wm.server.query:getFeatures", "Developers"},
    			{"wm.server.query:getSettings", "Developers"},
    			{"wm.server.query:getSetting", "Developers"},
    			{"wm.server.packages", "Administrators"},
    			{"wm.server.packages:packageCreate", "Developers"},
    			{"wm.server.packages:packageDelete", "Developers"},
    			{"wm.server.packages:packageReload", "Developers"},
            	{"wm.server.packages:packageReloadPartial", "Developers"},
    			{"wm.server.packages:packageActivate", "Developers"},
            	{"wm.server.packages:packageInfo", "Developers"},
    			{"wm.server.packages:packageList", "Developers"},
    			{"wm.server.packages:getDependenciesList", "Developers"},
    			{"wm.server.packages:packageSettings", "Developers"},
    			{"wm.server.packages:setPackageInfo", "Developers"},
    			{"wm.server.services", "Administrators"},
    			{"wm.server.access", "Administrators"},
    			{"wm.server.portAccess", "Administrators"},
    			{"wm.server.ldap", "Administrators"},
    			{"wm.server.net.listeners", "Administrators"},
    			{"wm.server.net.listeners:getPrimaryListener", "Developers"},
    			{"wm.server.net.ftp","Administrators"},
    			{"wm.server.net.http", "Administrators"},
    			{"wm.server.net.https", "Administrators"},
    			{"wm.server.security", "Administrators"},
    			{"wm.server.security.openid:codeCallback","Anonymous"},
    			{"wm.server.security.openid:implicitCallback","Anonymous"},
    			{"wm.server.internalOutboundPasswords", "Administrators"} ,
                {"wm.server.net:changeIPAccessType", "Administrators"},
    			{"wm.server.net:ipRuleAdd", "Administrators"},
    			{"wm.server.net:ipRuleDelete", "Administrators"},
                {"wm.server.net:ipRuleList", "Administrators"},
                {"wm.server.auditing", "Administrators"},
                {"wm.server.xarecovery", "Administrators"},
                {"wm.server.triggers", "Administrators"},
                {"wm.server.mimetypes", "Administrators"},
                {"wm.server.proxy", "Administrators"},
                {"wm.server.httpUrlAlias","Administrators"},
                {"wm.server.httpUrlAlias:validate", "Developers"},
    			{"wm.server.services:serviceInfo", "Developers"},
                {"wm.server.services:serviceInfoSet", "Developers"},
                {"wm.server.services:validateAllowedHTTPMethodsWithRESTResource", "Developers"},

    			// Admin UI

    			{"wm.server.access.adminui", "Administrators"},
    			{"wm.server.cache.adminui", "Administrators"},
    			{"wm.server.packages.adminui", "Administrators"},
    			{"wm.server.query.adminui", "Administrators"},
    			{"wm.server.replicator.adminui", "Administrators"},
    			{"wm.server.services.adminui", "Administrators"},
    			{"wm.server.xidl.adminui", "Administrators"},

    			// ports/quiesce
    			{"wm.server.ports:listListeners", "Administrators"},
    			{"wm.server.quiesce:isDisableQuiescePort", "Administrators"},
    			{"wm.server.quiesce:getCurrentMode", "Administrators"},
    			{"wm.server.quiesce:getQuiescePort", "Administrators"},
    			{"wm.server.quiesce:setQuiescePort", "Administrators"},
    			{"wm.server.quiesce:setQuiesceMode", "Administrators"},
    			{"wm.server.quiesce:setActiveMode", "Administrators"},

    			// Session
    			{"wm.server:getSessionID",  "Administrators"},

    			// templates
    			{"wm.server.services:getTemplateEncoding", "Developers"},
    			{"wm.server.services:loadTemplate", "Developers"},
    			{"wm.server.services:saveTemplate", "Developers"},

    			// ACLs

    			{"wm.server.access:aclList", "Developers"},
    			{"wm.server.access:userAclList", "Developers"},

    			// development

    			{"wm.server.ns", "Developers"},
    			{"wm.server.nsimpl", "Developers"},
    			{"wm.dev.xservermanager", "Replicators"},
    			{"wm.server.codegen",  "Developers"},
    			{"wm.server.flow",  "Developers"},
    			{"wm.server.util",  "Internal"},
    			{"wm.server.util:remoteInvoke",  "Default"},
    			{"wm.server.util:getPackageFile", "Replicators"},
    			{"wm.server.util:putPackageFile", "Replicators"},

    			// replication

                {"wm.server.replicator",  "Administrators"},
    			{"wm.server.replicator:subscriptionAdd", "Replicators"},
    			{"wm.server.replicator:subscriptionCancel", "Replicators"},
                {"wm.server.replicator:queryPublisherForPackageInfo", "Replicators"},
                {"wm.server.replicator:getReleasedPkgInfo", "Replicators"},
    			{"wm.server.replicator:queryPublisherForPackages", "Replicators"},
                {"wm.server.replicator:queryAvailablePackages", "Replicators"},
    			{"wm.server.replicator:subscriberAdd", "Replicators" },
    			{"wm.server.replicator:subscriberCancel", "Replicators"},
    			{"wm.server.replicator:packageSendZip", "Replicators" },
    			{"wm.server.replicator:register", "Replicators"},
    			{"wm.server.replicator:unregister", "Replicators"},
    			{"wm.server.replicator:pullPackage", "Replicators"},

    			// remote
    			{"wm.server.remote",  "Administrators"},
    			{"wm.server.remote:connectAndStartTx", "Default"},
    			{"wm.server.remote:invoke", "Default"},
    			{"wm.server.remote:invokeGD", "Default"},
    			{"wm.server.remote:retrieve", "Default"},

    			{"wm.dev.util", "Developers"},
    			{"wm.dev.recording", "Developers"},

    			// Query
    			{"wm.server.query:getSystemAttributes", "Developers"},

    			// Schema
    			{"wm.server.schema", "Developers"},

    			{"wm.server.jndi", "Administrators"},
    			{"wm.server.jndi:getJNDIAliasData", "Developers"},

    			// Document document co-ercion
    			{"wm.server.event", "Developers"},
    			{"wm.server.flowGen", "Developers"},
    			{"wm.server.record", "Developers"},

    			// Document co-ercion specs
    			{"wm.server:reflect", "Developers"},
    			{"wm.server.schema", "Developers"},

    			//scheduler admin

    			{"wm.server.schedule",  "Administrators"}, //scheduler admin interface


    			//new UI

    			{"wm.server.ui", "Administrators"},

    			//undoc services

    			{"wm.server.tx:init",  "Administrators"},
    			{"wm.server.tx:resetOutbound",  "Administrators"},
    			{"wm.server.tx:sendTxErrorMail",  "Administrators"},
    			{"wm.server.tx:shutdown",  "Administrators"},
    			{"wm.server.tx:start",  "Administrators"},
    			{"wm.server.tx:restart", "Administrators"},
    			{"wm.server.tx:execute", "Administrators"},
    			{"wm.server.tx:end",  "Administrators"},

    			//webtop

    			{"wm.server.web", "Developers"},
    			{"wm.server.web:DocCacheClear",  "Default"},

    			{"wm.server.xidl", "Developers"},

    			// unauthenticated system services
    			{"wm.server:connect","Anonymous"},
    			{"wm.server:disconnect","Anonymous"},
    			{"wm.server:noop","Anonymous"},
    			{"wm.server:ping","Anonymous"},
    			{"wm.server:getServerNodes","Anonymous"},
    			{"wm.server:getClusterNodes","Anonymous"},
                {"wm.server:login","Anonymous"},
                {"wm.server:logout","Anonymous"},

    			{"wm.server.universalName","Developers"},

    			//WSDL services

                {"wm.server.wsdl", "Developers"},
                {"wm.server.wsdl:getWSDL","Anonymous"},


    			//pub tools

    			{"wm.server.publish", "Developers"},

    			//ed

                {"wm.server.ed", "Developers"},

                // Dispatcher

                {"wm.server.dispatcher", "Developers"},
                {"wm.server.dispatcher.adminui", "Administrators"},

    			//broker

    			{"wm.broker.sync","Developers"},
    			{"wm.broker.util","Developers"},

    			//storage

    			{"pub.storage:listLocks",  "Administrators"},
    			{"pub.storage:releaseLocks",  "Administrators"},


    			//start: DB
    			{ "wm.server.db", "Administrators" },
    			{ "wm.server.db:dataSourceGet", "Internal" },
    			{ "wm.server.db:validatePassword", "Internal" },

    			//////////////////////// B2B //////////////////////////////
    			//gateway apis
    			{"wm.PartnerMgr.gateway.admin", "Administrators"}, //gateway UI svcs and test svc
    			{"wm.PartnerMgr.xtn.admin", "Administrators"}, //transaction UI svcs and test svc

    			{"wm.PartnerMgr.xtn:listAll",  "Administrators"},
    			{"wm.PartnerMgr.xtn:get",  "Administrators"},
    			{"wm.PartnerMgr.xtn:getAuditLog",  "Administrators"},
    			{"wm.PartnerMgr.xtn:delete",  "Administrators"},
    			{"wm.PartnerMgr.xtn:deleteAll", "Administrators" },

    			//samples

    			{"sample", "Developers"},
    			{"tutorial", "Developers"},

    			//win32

    			{"win32", "Internal"},
    			{"win32.COM", "Developers"},
    			{"win32.ntlm", "Administrators"},

    			//xslt

    			{"wm.xslt", "Administrators"},
    			{"wm.xslt.File:read", "Developers"},
    			{"wm.xslt.File:save", "Developers"},
    			{"wm.xslt.Service:create", "Developers"},
    			//new SOAP services
    			{"wm.server.soap:envelope", "Anonymous"},
    			{"wm.server.soap:rpc", "Anonymous"},
    			{"wm.server.soap:list", "Developers"},

    			// New Admin services
    			{"wm.admin.controller:execute","Anonymous"},

    			{"wm.administrator.admin", "CentralAdministrators"},
    			{"wm.administrator.user", "CentralUsers"},
    			{"wm.administrator.repo", "Internal"},
    			{"wm.administrator.docTypes", "Internal"},
    			{"wm.administrator.util", "Internal"},
    			{"wm.administrator.admin:initialize", "Internal"},
    			{"wm.administrator.admin:removeUser", "Administrators"},
    			{"wm.administrator.admin:removeUsers", "Administrators"},
    			{"wm.administrator.admin:addAllUsers", "Administrators"},
    			{"wm.administrator.util:getCurrentUser", "CentralUsers"},
    			{"wm.administratorResource.admin", "CentralAdministrators"},
    			{"wm.administratorResource.user", "CentralUsers"},
    			{"wm.administratorResource.docTypes", "Internal"},
    			{"wm.administratorResource.admin:initialize", "Internal"},

    			// Adapters

    			{"wm.art", "Developers"},
    			{"wm.art.adapter", "Internal"},
    			{"wm.art.error", "Internal"},

    			// Mainframe
    			{"wm.Mainframe", "Developers"},
    			{"MainframeSampleServices", "Developers"},

    			// Adapter Runtime
    			{"wm.prt", "Developers" },
    			{"pub.prt", "Internal"},

                //operations map
                {"omi", "Administrators"},

                //ISM specific access
    			{"wm.ism", "Administrators" },

                // SCM
    			{ "wm.server.VCS:isEnabled", "Developers" },

                // Tomcat
                { "wm.tomcat", "Administrators" },

                // JCA Inbound Deployment
    			{ "wm.server.deployer.spi" , "Administrators"} ,

    			//Cache Manager
    			{ "pub.cache.admin", "Administrators" },

    			//EhCache Manager
    			{ "wm.server.ehcache.admin", "Administrators" },

    			// csrf token service
                {"wm.server.csrfguard:getCSRFSecretToken", "Anonymous"},
                {"wm.server.csrfguard:isCSRFGuardEnabled", "Anonymous"},
                {"wm.server.csrfguard:replaceSpecialCharacters", "Anonymous"},

                // SFTP client
                {"wm.server.sftpclient", "Administrators"},

                // NTLM client
                {"wm.server:ntlmclient", "Administrators"},

                // GlobalVariables
                {"wm.server.globalvariables", "Administrators"},

                // iLive
                {"wm.server.integrationlive.admin", "Administrators"},
                {"wm.server.integrationlive.tenants", "Administrators"},
    			{"wm.client.integrationlive.account:isEdgeServerConnected", "Anonymous"},
    			{"wm.client.integrationlive.account:sendEdgeStatusToCloud", "Anonymous"}

        };
        // Builds the map from file plus defaults, applies the two environment overrides and writes
        // the merged result back. A first start therefore creates the file with every default in
        // it.
        Values vals = loadGenericAclMap(file,defaults);
        aclMap = ValuesUtil.getHashMap(vals);
        checkContainerAcls(aclMap);
        return saveAclMap(file);
    }

    /**
     * Overwrites the two endpoint keys every time, with the matching environment variable when it
     * is set and with "Administrators" otherwise. An edit to these keys in the file does not
     * survive a reload.
     */
    public static void checkContainerAcls(Map vals) {
        vals.put("wm.server.query:getServerHealth", System.getenv("SAG_IS_HEALTH_ENDPOINT_ACL") == null?"Administrators":System.getenv("SAG_IS_HEALTH_ENDPOINT_ACL"));
        vals.put("wm.server.query:getPrometheusStats", System.getenv("SAG_IS_METRICS_ENDPOINT_ACL") == null?"Administrators":System.getenv("SAG_IS_METRICS_ENDPOINT_ACL"));
    }

    /**
     * Inside ILive the written copy leaves out ILive ACL assignments, while aclMap keeps them.
     * Unlike save(), this does not notify the change callbacks.
     */
    public static boolean saveAclMap(File file) throws IOException {
        try {
            XMLCoder coder = new XMLCoder(true);
            Values vals = ValuesUtil.getValues(aclMap);
            Values valsToSave = vals;

            if (Server.inILive()) {
                valsToSave = removeILiveACLs(vals);
            }

            coder.writeToFile(file, valsToSave);

            return true;
        } catch (IOException e) {
            Object[] o = {e.toString(), file.toString()};
            JournalLogger.logDebug(17, 14, o);
            throw e;
        }
    }


    /**
     * Browse defaults: most "pub" services are visible to Developers, "wm" areas default to
     * Administrators, and the listed internal services are mapped to the WmPrivate ACL.
     */
    public static boolean loadBrowseAcl (File file) throws IOException {
        String[][] defaults = {
            // PUB
    		{"pub","Developers"},

                {"pub.cluster", "WmPrivate"},
                {"pub.date:currentDate", "WmPrivate"},
                {"pub.date:dateBuild", "WmPrivate"},
                {"pub.date:dateTimeBuild", "WmPrivate"},
                {"pub.date:incrementDate", "WmPrivate"},
                {"pub.jms.wmjms", "WmPrivate"},
                {"pub.list:appendToRecordList", "WmPrivate"},
                {"pub.list:appendToRecordListItem", "WmPrivate"},
                {"pub.list:copyListItem", "WmPrivate"},
                {"pub.list:getListItem", "WmPrivate"},
                {"pub.list:getRecordListItem", "WmPrivate"},
                {"pub.list:getStringListItem", "WmPrivate"},
                {"pub.list:setListItem", "WmPrivate"},
                {"pub.list:setRecordListItem", "WmPrivate"},
                {"pub.list:setStringListItem", "WmPrivate"},
                {"pub.list:stringListToRecordList", "WmPrivate"},

                {"pub.oauth:getAccessToken", "WmPrivate"},
                {"pub.oauth:refreshAccessToken", "WmPrivate"},

                {"pub.record", "WmPrivate"},

                {"pub.table", "WmPrivate"},
                {"pub.web", "WmPrivate"},

                {"pub.smime:getContentType", "WmPrivate"},
                {"pub.smime:createSignedData", "WmPrivate"},
                {"pub.smime:createSignedAndEncryptedData", "WmPrivate"},
                {"pub.smime:processEncryptedData", "WmPrivate"},

                {"pub.security:setKeyAndChain", "WmPrivate"},

                {"pub.security.pkcs7:sign","WmPrivate"},
                {"pub.storage:startup","WmPrivate"},
                {"pub.storage:shutdown","WmPrivate"},
                {"pub.sync:shutdown","WmPrivate"},
                {"pub.client.sftp:shutdown","WmPrivate"},

            // SAMPLES and TUTORIALS

                {"sample", "Developers"},
                {"tutorial", "Developers"},

                // WIN32

                {"win32", "Developers"},

            // WM -- all installation components

                {"wm.PartnerMgr", "Developers"},
                {"wm.server", "Administrators"},
                {"wm.server.outboundPasswords", "WmPrivate"},

                {"wm.dev", "Administrators"},		// DEV-RESTRICTED

                {"wm.broker", "Administrators"},

                {"wm.xslt", "Administrators"},

                //pub.event.audit call, need to behidden
                {"pub.event.audit", "WmPrivate"},

                //pub.event.exception call, need to behidden
                {"pub.event.exception", "WmPrivate"},

                //pub.event.sessionEnd call, need to behidden
                {"pub.event.sessionEnd", "WmPrivate"},

                //pub.event.sessionExpire call, need to behidden
                {"pub.event.sessionExpire", "WmPrivate"},

                //pub.event.sessionStart call, need to behidden
                {"pub.event.sessionStart", "WmPrivate"},

                //pub.event.stats call, need to behidden
                {"pub.event.stats", "WmPrivate"},

                // New admin management
                {"wm.administrator", "Administrators"},
                {"wm.administratorResource", "Administrators"},

                // Adapters
                {"wm.art", "Administrators"},

                // Mainframe
                {"wm.Mainframe", "Developers"},
                {"MainframeSampleServices", "Developers"},

                //hide pub.security.reverseInvoke 
                {"pub.security.reverseInvoke", "WmPrivate"},

                // Adapter Runtime
                {"wm.prt", "Administrators"},
                {"pub.prt", "Developers"},

                //UDDI
                {"pub.uddi", "Developers"},
                {"pub.uddi.client.util", "WmPrivate"},

                {"pub.publish:syncToBroker", "WmPrivate"},
                {"pub.json:validate", "WmPrivate"},

                //operations map
                {"omi", "Administrators"},

                //ISM specific access services
    			{"wm.ism", "Administrators" },

                {"pub.soap.handler:addHeaderElement", "WmPrivate"},
                {"pub.soap.handler:getHeaderElement", "WmPrivate"},
                {"pub.soap.handler:removeHeaderElement", "WmPrivate"},
                {"pub.soap.handler:registerConsumer", "WmPrivate"},
                {"pub.soap.handler:registerProvider", "WmPrivate"},

                {"pub.soap.processor", "WmPrivate"},
                {"pub.client:soapRPC", "WmPrivate"},
                {"pub.client:soapHTTP", "WmPrivate"},

                {"pub.soap.utils:resetWSDEffectivePolicy", "WmPrivate"},
                {"pub.soap.utils:setWSDEffectivePolicy", "WmPrivate"},

                {"pub.string:documentArrayToStringTable", "WmPrivate"},
                {"pub.string:stringTableToDocumentArray", "WmPrivate"},

                {"pub.utils:toObjectArray", "WmPrivate"},
                
                {"wm.server.deployer:export", "Administrators"},
                
                //Cache Manager
    			{ "pub.cache.admin", "Administrators" },
    			
    			//EhCache Manager
    			{ "wm.server.ehcache.admin", "Administrators" },
    			
    			// csrf token service
                {"wm.server.csrfguard", "Administrators"},
                
                // SFTP client
                {"wm.server.sftpclient", "Administrators"},

                // NTLM client
                {"wm.server:ntlmclient", "Administrators"},
                
                // GlobalVariables
                {"wm.server.globalvariables", "Administrators"},
                
                {"pub.event.eda:send", "WmPrivate"},
                
                //WebSocket
                {"wm.server.net.websocket:init", "WmPrivate"},
                {"wm.server.net.websocket:shutdown", "WmPrivate"},
                
          	{"pub.string:isNullOrBlank", "WmPrivate"},
       
        };

        // The field is set before the save, so a failed write still leaves the merged map in
        // memory.
        aclBrowse = (Values)loadGenericAclMap(file,defaults);
        return saveBrowseAcl(file);
    }

    public static boolean saveBrowseAcl(File file) throws IOException {
        try {
            XMLCoder coder = new XMLCoder();
            Values valsToSave = aclBrowse;
            if(Server.inILive()){
                valsToSave = removeILiveACLs(aclBrowse);
            }

            coder.writeToFile(file, valsToSave);
            return true;
        } catch (IOException e) {
            Object[] o = {e.toString(), file.toString()};
            JournalLogger.logDebug(17, 14, o);
            throw e;
        }
    }

    /**
     * Resolves the browse ACL like the execute lookup. A service uses its own values; an interface
     * uses an explicit entry, then the inherited one from BaseService; any other node uses its own
     * entry, then the nearest ancestor folder entry. Anything still null becomes defaultSystemACL
     * and is marked inherited. An unknown name returns null.
     */
    public static String getBrowseAclGroup(String name, Values result) {
        NSNode node = Namespace.current().getNode(name);
        if (node == null) {
            return null;
        }
        boolean inh = false;
        String aclGrp = null;
        if (node instanceof BaseService) {
            aclGrp = ((BaseService)node).getBrowseAclGroup();
            inh = ((BaseService)node).isBrowseInhAcl();
        } else if (node instanceof Interface) {
            aclGrp = getBrowseAuthAclGroup(name);
            if (aclGrp == null) {
                aclGrp = BaseService.getBrowseInhAcl(node);
                if ((aclGrp != null) && (aclGrp.length() > 0)) {
                    inh = true;
                }
            }
        } else {
            //folder, select, delete (fold) etc.
            Values res = getBrowseAuthAclGroup(node);
            aclGrp = res.getString("browseaclgroup");
            inh = ((Boolean)res.get("inhbrowseAcl")).booleanValue();
        }
        if (aclGrp == null) {
            aclGrp = defaultSystemACL;
            inh = true;
        }
        if (result != null) {
            result.put("browseaclgroup", aclGrp);
            result.put("inhbrowseAcl", new Boolean(inh));
        }
        return aclGrp;
    }

    public static String getBrowseAuthAclGroup(String name) {
	if (name != null && aclBrowse != null)
	    return (String)aclBrowse.get(name);
	return null;
    }

    public static Map<String, String> getBrowseAuthAclGroupInh(String name) {
    	return getAclGroupInh(name, ACL_BROWSE);
    }

    /**
     * Climbs from the node toward the root. At each step it looks up the node's interface name,
     * meaning its containing folder, in the selected map and stops at the first hit. The node's
     * own key is not looked up here, so callers check it first. The climb stops with null when a
     * node has no interface or parent name, or when the parent name does not resolve to a node.
     */
    private static String getAclGroup(int aclType, NSNode node) {
        String aclGrp = null;
        while (node != null) {
            Name parent = node.getNSName().getInterfaceName();
            if (parent == null)
                break;
            String folder = parent.toString();
            switch (aclType) {
                case ACL_BROWSE:
                    aclGrp = getBrowseAuthAclGroup(folder);
                    break;
                case ACL_READ:
                    aclGrp = getReadAuthAclGroup(folder);
                    break;
                case ACL_WRITE:
                    aclGrp = getWriteAuthAclGroup(folder);
                    break;
            }
            if (aclGrp != null)
                break;
            else
            {
                NSName parentName = node.getNSName().getParent();
                if (parentName == null)
                    break;
                else
                {
                    node = Namespace.current().getNode(parentName);
                }
            }
        }
        return aclGrp;
    }

    /**
     * Packs the result as a Values with the group name and a flag; the flag is true only when the
     * ACL came from an ancestor folder. The group name may be null for the caller to replace with
     * the default.
     */
    private static Values getBrowseAuthAclGroup(NSNode node) {
        boolean inh = false;
        String aclGrp = getBrowseAuthAclGroup(node.getNSName().toString());
        if (aclGrp == null) {
            aclGrp = getAclGroup(ACL_BROWSE, node);
            if (aclGrp != null) {
                inh = true;
            }
        }
        Object[][] o = {
            { "browseaclgroup", aclGrp },
            { "inhbrowseAcl", inh }
        };
        return new Values(o);
    }

    public static String getBrowseAclGroup(String name) {
	return getBrowseAclGroup(name, null);
    }

    /**
     * Same contract as setAclGroup for the browse map, but without a lock and without writing the
     * file.
     */
    public static String setBrowseAclGroup(String name, String aclgroup) {
	if (name == null || aclBrowse == null) {
	    return null;
	}
        if( aclgroup == null ) {
            aclBrowse.remove(name);
        } else {
            aclBrowse.put(name,aclgroup);
        }
        BaseService.setBrowseAclGroup(name, aclgroup, false);
	JournalLogger.logDebugPlus(1, 4, 34, name, aclgroup);

	return aclgroup;
    }

    /**
     * A browse ACL also counts as in use when any package manifest names it as that package's
     * browse ACL.
     */
    public static boolean aclBrowseInUse(String aclGroup) {
    	if (aclGroup == null) {
    		return false;
        }
    	IDataCursor ic = aclBrowse.getCursor();
    	while (ic.next()) {
    		Object mapacl = ic.getValue();
    		if (aclGroup.equals(mapacl)) {
    			ic.destroy();
    			return true;
                }
        }
    	ic.destroy();
		//Check for package specific browse acls
		Package[] pkgList = PackageManager.getAllPackages();
		Package currentPackage = null;
    	for (int i = 0; i < pkgList.length; i++) {
    		currentPackage = pkgList[i];
    		if (aclGroup.equals(currentPackage.getManifest().getBrowseAcl())) {
                return true;
            }
    	}
    	return false;
    }

    /*
     * Delete the BrowseAcl from the Browse acl list.
     */
    public static void deleteBrowseAclFromMap(String aclGroup) throws IOException {
        // Clears each browse entry that points at the ACL, updating the services as well, and
        // saves the browse file after each match.
        if (aclGroup == null) {
            return;
        }
        IDataCursor ic = aclBrowse.getCursor();
        while (ic.next()) {
            Object mapacl = ic.getValue();
            if (aclGroup.equals(mapacl)) {
                String name = ic.getKey();
                if (name != null) setBrowseAclGroup(name, null);
                saveBrowseAcl(new File(Server.getConfDir(),ACLBROWSE_FILE));
            }
        }
        ic.destroy();
    }

    /**
     * Read defaults: the top "pub" folder is readable by Developers, while most of its subfolders
     * and the "wm" areas are mapped to WmPrivate. "pub.list" appears twice with the same value.
     */
    public static boolean loadReadAcl(File file) throws IOException {
        String[][] defaults = {
                    {"pub","Developers"},
                    {"pub.broker","WmPrivate"},
                    {"pub.client","WmPrivate"},
                    {"pub.cluster","WmPrivate"},
                    {"pub.date","WmPrivate"},
                    {"pub.db","WmPrivate"},
                    {"pub.document","WmPrivate"},
                    {"pub.event","WmPrivate"},
                    {"pub.file","WmPrivate"},
                    {"pub.flow","WmPrivate"},
                    {"pub.io","WmPrivate"},
                    {"pub.list","WmPrivate"},
                    {"pub.math","WmPrivate"},
                    {"pub.mime","WmPrivate"},
                    {"pub.list","WmPrivate"},

                    {"pub.packages","WmPrivate"},
                    {"pub.publish","WmPrivate"},
                    {"pub.record","WmPrivate"},
                    {"pub.hashtable","WmPrivate"},
                    {"pub.remote","WmPrivate"},
                    {"pub.replicator","WmPrivate"},
                    {"pub.report","WmPrivate"},
                    {"pub.scheduler","WmPrivate"},
                    {"pub.schema","WmPrivate"},
                    {"pub.security","WmPrivate"},
                    {"pub.smime", "WmPrivate"},
                    {"pub.soap","WmPrivate"},
                    {"pub.storage","WmPrivate"},
                    {"pub.string","WmPrivate"},
                    {"pub.sync","WmPrivate"},
                    {"pub.synchronization","WmPrivate"},
                    {"pub.table","WmPrivate"},
                    {"pub.universalName","WmPrivate"},
                    {"pub.web","WmPrivate"},
                    {"pub.xml","WmPrivate"},
                    {"pub.xslt","WmPrivate"},

                    {"sample", "Developers"},
                    {"tutorial", "Developers"},

                    // WIN32

                    {"win32", "WmPrivate"},

                    // WM -- all installation components

                    {"wm.dev", "WmPrivate"},
                    {"wm.PartnerMgr", "WmPartnersUsers"},

                    {"wm.PartnerMgr.gateway", "WmPrivate"},
                    {"wm.PartnerMgr.xtn", "WmPrivate"},

                    {"wm.server", "WmPrivate"},
                    {"wm.broker", "WmPrivate"},
                    {"wm.xslt", "WmPrivate"},
                    {"wm.administrator", "WmPrivate"},
                    {"wm.administratorResource", "WmPrivate"},

                    {"pub.art", "WmPrivate"},
                    {"wm.art", "WmPrivate"},
                    { "wm.Mainframe", "Developers" },
                    { "MainframeSampleServices", "Developers" },
                    {"wm.prt", "WmPrivate"},
                    {"pub.prt", "WmPrivate"},

                    {"pub.uddi", "WmPrivate"},

                    //hide operations map
                    {"omi", "WmPrivate"},

                    //ISM specific read access services
                    {"wm.ism", "WmPrivate" },

                    // JCA Inbound Deployment
                    { "wm.server.deployer.spi" , "Administrators"} ,
                    
                    //Cache Manager
        			{ "pub.cache.admin", "Administrators" },
        			
        			//EhCache Manager
        			{ "wm.server.ehcache.admin", "Administrators" },
        			
        			// csrf token service
                    {"wm.server.csrfguard", "Administrators"},
                    
                    // SFTP client
                    {"wm.server.sftpclient", "Administrators"},

                    // NTLM client
                    {"wm.server:ntlmclient", "Administrators"},
                    
                    // GlobalVariables
                    {"wm.server.globalvariables", "Administrators"}        
    		};

        aclRead = (Values)loadGenericAclMap(file,defaults);
        return saveReadAcl(file);
    }

    public static boolean saveReadAcl(File file) throws IOException {
        try {
            XMLCoder coder = new XMLCoder();
            Values valsToSave = aclRead;

            if(Server.inILive()){
                valsToSave = removeILiveACLs(aclRead);
            }

            coder.writeToFile(file, valsToSave);
            return true;
        } catch (IOException e) {
            Object[] o = {e.toString(), file.toString()};
            JournalLogger.logDebug(17, 14, o);
            throw e;
        }
    }

    /**
     * Resolves the read ACL by node type. Spec services and records are always "Anonymous" and not
     * inherited. Other services use their own values, and interfaces use an explicit entry, then
     * the inherited one. A WSD node with no explicit entry is "Anonymous". With an entry, it goes
     * through getReadAuthAclGroup(NodeNS), which finds that same entry first, so it is reported as
     * not inherited. Folders and other nodes use their own entry, then the nearest ancestor.
     */
    public static String getReadAclGroup(String name, Values result) {
        NSNode node = Namespace.current().getNode(name);
        if (node == null) {
            return null;
        }
        NSType nodeType = node.getNodeTypeObj();
        boolean inh = false;
        String aclGrp = null;
        if (nodeType.equals(NSService.TYPE)) {
            BaseService srv = (BaseService) node;
            NSServiceType stype = srv.getServiceType();
            if (stype.isSpecService()) {
                aclGrp = "Anonymous";
                inh = false;
            } else {
                aclGrp = srv.getReadAclGroup();
                inh = srv.isReadInhAcl();
            }
        } else if (nodeType.equals(NSInterface.TYPE)) {
            aclGrp = getReadAuthAclGroup(name);
            if (aclGrp == null) {
                aclGrp = BaseService.getReadInhAcl(node);
                if ((aclGrp != null) && (aclGrp.length() > 0)) {
                    inh = true;
                }
            }
        } else if (nodeType.equals(NSRecord.TYPE)) {
            aclGrp = "Anonymous";
            inh = false;
        } else if (nodeType.equals(NSWSDescriptor.TYPE)){
            aclGrp = getReadAuthAclGroup(node.getNSName().toString());
            if (aclGrp == null) {
                aclGrp = "Anonymous";
                inh = false;
            } else {
                Values res = getReadAuthAclGroup(node);
                aclGrp = res.getString("readaclgroup");
                inh = res.getBoolean("inhreadAcl");
            }

        } else { //folder, select, delete (fold) etc.
            Values res = getReadAuthAclGroup(node);
            aclGrp = res.getString("readaclgroup");
            inh = res.getBoolean("inhreadAcl");
        }
        if (aclGrp == null) {
            aclGrp = defaultSystemACL;
            inh = true;
        }
        if (result != null) {
            result.put("readaclgroup", aclGrp);
            result.put("inhreadAcl", new Boolean(inh));
        }
        return aclGrp;
    }

    /**
     * Returns the read ACL and a flag that is true only when the ACL was found on an ancestor
     * folder.
     */
    private static Values getReadAuthAclGroup(NSNode node) {
        boolean inh = false;
        String aclGrp = getReadAuthAclGroup(node.getNSName().toString());
        if (aclGrp == null) {
            aclGrp = getAclGroup(ACL_READ, node );
            if (aclGrp != null) {
                inh = true;
            }
        }
        Object[][] o = {
            { "readaclgroup", aclGrp },
            { "inhreadAcl", new Boolean(inh) }
        };
        return new Values(o);
    }

    public static String getReadAuthAclGroup(String name) {
	if (name != null && aclRead != null) {
            String acl = (String)aclRead.get(name);
            return acl;
        }
	return null;
    }

    public static Map<String, String> getReadAuthAclGroupInh(String name) {
    	return getAclGroupInh(name, ACL_READ);
    }

    public static String getReadAclGroup(String name) {
	return getReadAclGroup(name, null);
    }

    /**
     * Same contract as setAclGroup for the read map: no lock, and no file write.
     */
    public static String setReadAclGroup(String name, String aclgroup) {
	if (name == null || aclRead == null) {
	    return null;
	}
        if( aclgroup == null ) {
            aclRead.remove(name);
        } else {
            aclRead.put(name,aclgroup);
        }
        BaseService.setReadAclGroup(name, aclgroup, false);
	JournalLogger.logDebugPlus(1, 3, 34, name, aclgroup);

	return aclgroup;
    }

    /**
     * Unlike aclBrowseInUse, this checks only the read map and not the package manifests.
     */
    public static boolean aclReadInUse(String aclGroup) {
    	if (aclGroup == null) {
    		return false;
        }

    	IDataCursor ic = aclRead.getCursor();
    	while (ic.next()) {
    		Object mapacl = ic.getValue();
    		if (aclGroup.equals(mapacl)) {
                ic.destroy();
    			return true;
            }
        }
        ic.destroy();

    	return false;
    }

    // Find the package that acl is in.
    // check for asset-based aclgroup first ,if not found check for the browse/read and write
    // aclgroup from the acl files.
    public static String getAclInUsePackage(String aclGroup){
        // Only the first execute entry that names the ACL is used. If its node no longer exists,
        // the search moves on to the browse, read and write maps in that order rather than to the
        // next execute entry. Returns null when nothing matches.
        if(aclGroup == null) {
            return null;
        }
        String assetName = null;
        String pkg = null;
        // find the aclgroup from the the acl file and get the suitable Name Node for that
        IDataCursor ic = ValuesUtil.getValues(aclMap).getCursor();
        while (ic.next()) {
            Object mapacl = ic.getValue();
                if (aclGroup.equals(mapacl)) {
                    assetName = ic.getKey();
                    break;
                }
        }
        ic.destroy();
        // this will return the package of asset which uses asset-based aclgroup
        if (assetName != null) {
                NSNode node = Namespace.current().getNode(assetName);
            if (node != null) {
               pkg = getPackageFromNode(node);
            }
        }
        // will check for browse,read and write aclgroup 
        // if the aclgroup matches with the any of the above will return the matched values 
        if (pkg == null) {
            pkg = getPackageFromAclValues(aclBrowse, aclGroup);
        }
        if (pkg == null) {
            pkg = getPackageFromAclValues(aclRead, aclGroup);
        }
        if (pkg == null) {
            pkg = getPackageFromAclValues(aclWrite, aclGroup);
        }
        return pkg;
    }
    
    // gets the package which the passed NSNode belongs to
    private static String getPackageFromNode(NSNode node) {
        // Prefers the package recorded on the node; otherwise asks PackageManager which package
        // owns it. Returns null if none does.
        if (node == null) {
            return null;
        }
        if (node.getPackage() != null) {
            return node.getPackage().getName();
        }
        Package[] allPackages = PackageManager.getAllPackages();
        for (Package pkg : allPackages) {
            if (PackageManager.isPkgNode(node, pkg)) {
                return pkg.getName();
        }
    }
        return null;
    }
    
    // searches for the packageName which has corresponding aclGroup in aclmap
    private static String getPackageFromAclValues(Values aclmap, String aclGroup) {
        if(aclGroup == null) {
            return null;
    }
        IDataCursor ic = aclmap.getCursor();
        String assetName = null;
    	while (ic.next()) {
            Object mapacl = ic.getValue();
            if (aclGroup.equals(mapacl)) {
                assetName = ic.getKey();
                break;
    }
    	}
    	String pkg = null;
        // if ACL is in use will find out the asset associated with it and fetch the package of that asset
        if (assetName != null) {
            NSNode node = Namespace.current().getNode(assetName);
            if (node != null) {
                pkg = getPackageFromNode(node);
        }
        }
        return pkg;
    }

    /*
     * Delete the Read Acl from the Read acl map.
     */
    public static void deleteReadAclFromMap(String aclGroup) throws IOException {
        // Clears each read entry that points at the ACL and saves the read file after each cleared
        // entry.
        if (aclGroup == null) {
            return;
            }

        IDataCursor ic = aclRead.getCursor();
        while (ic.next()) {
            Object mapacl = ic.getValue();
            if (aclGroup.equals(mapacl)) {
                String name = ic.getKey();
                if (name != null) {
                    setReadAclGroup(name, null);
                    saveReadAcl(new File(Server.getConfDir(), ACLREAD_FILE));
                }
            }
        }
        ic.destroy();
    }

    /**
     * Write defaults mostly map to WmPrivate, with Developers for "pub", samples and Mainframe,
     * and Administrators for "wm.administrator" and the JCA deployer.
     */
    public static boolean loadWriteAcl(File file) throws IOException {
        String[][] defaults = {
            {"pub","Developers"},
            {"pub.broker","WmPrivate"},
            {"pub.cache","WmPrivate"},
            {"pub.client","WmPrivate"},
            {"pub.cluster","WmPrivate"},
            {"pub.date","WmPrivate"},
            {"pub.db","WmPrivate"},
            {"pub.document","WmPrivate"},
            {"pub.event","WmPrivate"},
            {"pub.file","WmPrivate"},
            {"pub.flow","WmPrivate"},
            {"pub.io","WmPrivate"},
            {"pub.list","WmPrivate"},
            {"pub.math","WmPrivate"},
            {"pub.mime","WmPrivate"},

            {"pub.packages","WmPrivate"},
            {"pub.publish","WmPrivate"},
            {"pub.record","WmPrivate"},
            {"pub.hashtable","WmPrivate"},
            {"pub.remote","WmPrivate"},
            {"pub.replicator","WmPrivate"},
            {"pub.report","WmPrivate"},
            {"pub.scheduler","WmPrivate"},
            {"pub.schema","WmPrivate"},
            {"pub.security","WmPrivate"},
            {"pub.smime", "WmPrivate"},
            {"pub.soap","WmPrivate"},
            {"pub.storage","WmPrivate"},
            {"pub.string","WmPrivate"},
            {"pub.sync","WmPrivate"},
            {"pub.synchronization","WmPrivate"},
            {"pub.table","WmPrivate"},
            {"pub.universalName","WmPrivate"},
            {"pub.web","WmPrivate"},
            {"pub.xml","WmPrivate"},
            {"pub.xslt","WmPrivate"},

            {"sample", "Developers"},
            {"tutorial", "Developers"},

    		{"win32", "WmPrivate"},

            {"wm.PartnerMgr", "WmPartnersUsers"},
            {"wm.PartnerMgr.gateway", "WmPrivate"},
            {"wm.PartnerMgr.xtn", "WmPrivate"},

            {"wm.server", "WmPrivate"},
            {"wm.dev", "WmPrivate"},
            {"wm.broker", "WmPrivate"},
            {"wm.xslt", "WmPrivate"},
            {"wm.admin", "WmPrivate"},
            {"wm.administrator", "Administrators"},
            {"wm.administratorResource", "WmPrivate"},

    		{"pub.art", "WmPrivate"},
    		{"wm.art", "WmPrivate"},
    		{ "wm.Mainframe", "Developers" },
    		{ "MainframeSampleServices", "Developers" },
            {"wm.prt", "WmPrivate"},

    		{"pub.prt", "WmPrivate"},
            {"pub.uddi", "WmPrivate"},

            {"omi", "WmPrivate"},

    		{"wm.ism", "WmPrivate" },

            // JCA Inbound Deployment
            { "wm.server.deployer.spi" , "Administrators"}        
    		};

        // The field is set before the save, so the merged map stays in memory even if writing the
        // file fails.
        aclWrite = loadGenericAclMap(file,defaults);
        return saveWriteAcl(file);
    }

    public static boolean saveWriteAcl(File file) throws IOException {
        try {
            XMLCoder coder = new XMLCoder();
            Values valsToSave = aclWrite;

            if(Server.inILive()) {
                valsToSave = removeILiveACLs(aclWrite);
            }

            coder.writeToFile(file, valsToSave); 
            return true;
        } catch (IOException e) {
            Object[] o = {e.toString(), file.toString()};
            JournalLogger.logDebug(17, 14, o);
            throw e;
        }
    }

    /**
     * Write-ACL resolution follows the same order as getBrowseAclGroup. It falls back to
     * defaultSystemACL marked as inherited and returns null only for an unknown name.
     */
    public static String getWriteAclGroup(String name, Values result) {
        NSNode node = Namespace.current().getNode(name);
        if (node == null) {
            return null;
        }
        boolean inh = false;
        String aclGrp = null;
        if (node instanceof BaseService) {
            aclGrp = ((BaseService)node).getWriteAclGroup();
            inh = ((BaseService)node).isWriteInhAcl();
        } else if (node instanceof Interface) {
            aclGrp = getWriteAuthAclGroup(name);
            if (aclGrp == null) {
                aclGrp = BaseService.getWriteInhAcl(node);
                if ((aclGrp != null) && (aclGrp.length() > 0)) {
                    inh = true;
                }
            }
        } else {
            //folder, select, delete (fold) etc.
            Values res = getWriteAuthAclGroup(node);
            aclGrp = res.getString("writeaclgroup");
            inh = ((Boolean)res.get("inhwriteAcl")).booleanValue();
        }
        if (aclGrp == null) {
            aclGrp = defaultSystemACL;
            inh = true;
        }
        if (result != null) {
            result.put("writeaclgroup", aclGrp);
            result.put("inhwriteAcl", new Boolean(inh));
        }
        return aclGrp;
    }

    /**
     * Returns the write ACL and a flag that is true only when the ACL was found on an ancestor
     * folder.
     */
    private static Values getWriteAuthAclGroup(NSNode node) {
        boolean inh = false;
        String aclGrp = getWriteAuthAclGroup(node.getNSName().toString());
        if (aclGrp == null) {
            aclGrp = getAclGroup(ACL_WRITE, node );
            if (aclGrp != null) {
                inh = true;
            }
        }
        Object[][] o = {
            { "writeaclgroup", aclGrp },
            { "inhwriteAcl", new Boolean(inh) }
        };
        return new Values(o);
    }

    public static String getWriteAuthAclGroup(String name) {
	if (name != null && aclWrite != null)
	    return (String)aclWrite.get(name);
	return null;
    }

    public static Map<String, String> getWriteAuthAclGroupInh(String name) {
    	return getAclGroupInh(name, ACL_WRITE);
    }

    public static String getWriteAclGroup(String name) {
	return getWriteAclGroup(name, null);
    }

    /**
     * Same contract as setAclGroup for the write map: no lock, and no file write.
     */
    public static String setWriteAclGroup(String name, String aclgroup) {
	if (name == null || aclWrite == null) {
	    return null;
	}
        if( aclgroup == null ) {
            aclWrite.remove(name);
        } else {
            aclWrite.put(name,aclgroup);
        }
        BaseService.setWriteAclGroup(name, aclgroup, false);
	JournalLogger.logDebugPlus(1, 2, 34, name, aclgroup);

	return aclgroup;
    }

    public static boolean aclWriteInUse(String aclGroup) {
    	if (aclGroup == null) {
    		return false;
        }

    	IDataCursor ic = aclWrite.getCursor();
    	while (ic.next()) {
    		Object mapacl = ic.getValue();
    		if (aclGroup.equals(mapacl)) {
                ic.destroy();
    			return true;
            }
        }

        ic.destroy();

    	return false;
    }


    /**
     * Loads the service blacklist named by the watt.server.service.blacklist property.
     * 
     * @throws IOException
     */
    private static void loadServiceBlacklist() throws IOException {
	// Each name the property yields is kept only if NSName.validateName reports no error; other
	// names are journaled and skipped. The set is rebuilt on every call, so entries from an
	// earlier load do not carry over. The size is journaled only when the property is non-empty.
	String wattProperty = System.getProperty(BLACK_LISTED_SERVICES_KEY);
	serviceBlacklist = new LinkedHashSet<NSName>();
	Set<String> names = WattPropertyUtils.parseAsFileOrSet(wattProperty);
	if (names != null) {
	    names.forEach((name) -> {
		if (NSName.validateName(name) == null) {
		    serviceBlacklist.add(NSName.create(name));
		}
		else {
		    JournalLogger.log(10, 7, 2, new Object[] { name });
		}
	    });
	}

	if (wattProperty != null && wattProperty.length() > 0) {
	    JournalLogger.log(8, 7, 5,
			      new Object[] { new Integer(serviceBlacklist.size()), BLACK_LISTED_SERVICES_KEY });
	}

    }

    /**
     * Checks if the service is Black listed or not.
     * 
     * @param se
     * @return true if the service is blacklisted else false
     */
    private static boolean isBlackListed(NSService se) {
	// An entry that is an interface blocks every service directly in that interface; a service
	// entry blocks only that service. For example, "a.b" blocks "a.b:svc" but not "a.b.c:svc",
	// whose interface is "a.b.c". A service name without an interface part never matches, and a
	// null service is not blacklisted.
	boolean retFlag = false;

	if (se != null) {
	    Iterator<NSName> names = getServiceBlacklist().iterator();
	    NSName name = null;
	    NSName serviceName;

	    if ((serviceName = se.getNSName()) != null && serviceName.getInterfaceName() != null) {
		while (names.hasNext()) {
		    name = names.next();
		    if (name.isInterface()) {
			retFlag = serviceName.getInterfaceNSName().equals(name) ? true : false;
		    }
		    else {
			retFlag = serviceName.equals(name) ? true : false;
		    }
		    if (retFlag) {
			break;
		    }

		}
	    }

	    if (retFlag) {
		JournalLogger.log(7, 7, 4, new Object[] { se.getNSName() });
	    }
	}
	return retFlag;
    }

    /**
     * Gets the ServiceBlacklist.
     * 
     * @return the service blacklist, never null
     */
    private static Set<NSName> getServiceBlacklist() {
	// Creates an empty set on demand, so checks made before init or after terminate find no
	// blocked services instead of failing.
	if (serviceBlacklist == null) {
	    serviceBlacklist = new LinkedHashSet<>();
	}
	return serviceBlacklist;
    }

    /**
     * When neither internal ACL checking nor the thread's access check applies, the call is never
     * denied here.
     */
    private static boolean isAccessDenied(boolean checkInternalAcls, boolean needAccessCheck, BaseService se) {
        return ((checkInternalAcls || needAccessCheck) &&
                !permitInvoke(InvokeState.getCurrentUser(),se));
    }

    /**
     * A blacklisted service is refused before its ACL is considered. A service that is not a
     * BaseService has no ACL name, so allow checks the "Default" ACL for it.
     */
    public static boolean permitInvoke (User user, NSService se) {
        String aclGroup = null;
        boolean retFlag = false;
	retFlag = isBlackListed(se);

	if (retFlag) {
	    return !retFlag;
	}
	if (se != null && (se instanceof BaseService)) {
		aclGroup = ((BaseService)se).getAclGroup();
        }
	retFlag = allow(aclGroup, user);
	return retFlag;

    }

    /**
     * Outside ILive this always grants access, and so do administrators. Otherwise the package
     * name is split on runs of underscores, and exactly three parts mark a tenant package. For
     * example, "Pkg_42_Main" gives tenant "42" and is refused to a caller whose tenant is "7",
     * while "Pkg_Main" has no tenant and is allowed. Access is also allowed when the caller's
     * tenant ID is null.
     */
    public static boolean accessTenantSpecificAsset(User user, NSService se) {
        boolean isILive = Server.inILive();
        
        if (!isILive)
            return true;

        user = user != null? user : UserManager.getUser("Default");

        // If User is Administrator, then they have access to all tenant assets
        if (user.isAdministrator()) {
            return true;
        }

        String pkgName = getPackageFromNode (se);
        String tenantIdInPkg = null;
        String[] tokens = pkgName.split("[_]+");

        if (tokens.length == 3) { //tenant packages are named <prefix>_<tenantId>_<suffix>
            tenantIdInPkg = tokens[1];
        }

        String tenantId = InvokeState.getCurrentState().getTenantID();
        boolean accessTenantAsset = (tenantIdInPkg == null || tenantId == null || tenantIdInPkg.equals(tenantId))? true: false;

        if (!accessTenantAsset) {
            JournalLogger.log(5, 7, 7,
                new Object[] { user.getSourceName(), tenantId, pkgName
                });
        }

        return accessTenantAsset;
    }

    /**
     * Enforces the execute ACL only for nodes that getAclGroup marks as checking ACLs internally;
     * for every other node it returns true.
     */
    public static boolean executeAcl(String nodeName) {
        boolean ret = true;
        Values acls = new Values();
        String acl = getAclGroup(nodeName, acls);
        if (acls.getBoolean("check_internal_acls")) {
            ACLGroup executeAclGroup = getGroup(acl);
            InvokeState.getCurrentState();
            User user = InvokeState.getCurrentUser();
            ret = allow(executeAclGroup, user);
        }
        return ret;
      }

    /**
     * The browse ACL resolved for the node, with default fallback, is checked for the current
     * user.
     */
    public static boolean browseAcl(String nodeName) {
        InvokeState.getCurrentState();
        User user = InvokeState.getCurrentUser();
        String bAcl = getBrowseAclGroup(nodeName);
        ACLGroup browseAclGroup = getGroup(bAcl);
        boolean ret = allow(browseAclGroup, user);
        return ret;
    }
    
  /**
   * A package that does not exist is reported as browsable. Otherwise the manifest's browse ACL is
   * checked; a null name there falls back to "Default" in getGroup.
   */
  public static boolean browsePackageAcl(String packageName) {
      boolean ret=true;
      Package pkgobj = PackageManager.getPackage(packageName);
      if (pkgobj!=null) {
          String aclname=pkgobj.getManifest().getBrowseAcl();
          ACLGroup browseAclGroup=getGroup(aclname);
          InvokeState.getCurrentState();
          User user=InvokeState.getCurrentUser();
          ret=allow(browseAclGroup,user);
      }
      return ret;
  }

    /**
     * The read ACL resolved for the node is checked for the current user.
     */
    public static boolean readAcl(String nodeName) {
        InvokeState.getCurrentState();
        User user = InvokeState.getCurrentUser();
        String bAcl = getReadAclGroup(nodeName);
        ACLGroup readAclGroup = getGroup(bAcl);
        boolean ret = allow(readAclGroup, user);
        return ret;
    }

    /**
     * The write ACL resolved for the node is checked for the current user.
     */
    public static boolean writeAcl(String nodeName) {
        InvokeState.getCurrentState();
        User user = InvokeState.getCurrentUser();
        String bAcl = getWriteAclGroup(nodeName);
        ACLGroup writeAclGroup = getGroup(bAcl);
        boolean ret = allow(writeAclGroup, user);
        return ret;
    }

    // Checks the write ACL of the nearest node (itself or a parent) that has one.
    public static boolean writeAclExtendedCheck(NSName ifcName) {
        if( ifcName == null ) {
            return false;
        }
        if( getWriteAclGroup(ifcName.toString()) != null ) {
            return writeAcl(ifcName.toString());
        }
        return writeAclExtendedCheck(ifcName.getParent());
    }

    public static void registerChangeCallback(String name) {
      changeCallbacks.put(name, NSName.create(name));
    }

    public static void unregisterChangeCallback(String name) {
       changeCallbacks.remove(name);
    }

    /**
     * Notify the services registered for a callback when an ACL is changed.
     * Each service is invoked with an empty pipeline; failures are logged.
     */
    protected static void notifyChange() {
      // Every callback runs with a new empty pipeline. A failure is journaled and does not stop
      // the rest, and the order follows Hashtable enumeration.
      Enumeration c = changeCallbacks.elements();
      while(c.hasMoreElements()) {
        NSName service = (NSName)c.nextElement();
        try {
          ServiceManager.invoke(service,IDataFactory.create(),false);
        } catch (Exception e) {
          Object[] o = {service.getValue(), e.toString()};
          JournalLogger.logDebug(21, 14, o);
        }
      }
    }

    /**
     * Looks for an explicit execute-map entry on the parent, then on the grandparent, and so on
     * upward; the node's own entry is not considered. Returns null when no ancestor has one.
     */
    public static String getInhAcl(NSNode node) {
        NSNode psn = Namespace.current().getParentNode(node);
        if (psn == null) {
            return null;
        }
        String inhAcl = getAuthAclGroup(psn.getNSName().toString());
            if (inhAcl == null) {
                inhAcl = getInhAcl(psn);
        }
        return inhAcl;
    }
}
