/*
 * Connects the server's user manager interface to a central directory. initialize reads the JDBC
 * pool behind the CentralUsers function alias, copies its settings into system properties, starts
 * MWSLibrary and opens one directory session, which it keeps in static fields. Lookups,
 * authentication, membership checks and searches all go through getSession and turn directory
 * principals into CDSUser and CDSGroup objects or IData rows. A semaphore that starts with no
 * permits makes getInstance, getSession and shutdown wait until initialize has run once. The
 * guarded static methods first call checkState and return null or false while the instance, system
 * or session is unset; shutdown tears down the session and library and clears those fields.
 */
package com.wm.app.b2b.server.cds;

import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.DirectorySearchQuery;
import com.talrero.sc.directory.DirectorySystemFactory;
import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryPagingCookie;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;
import com.talrero.sc.directory.IDirectoryUser;
import com.talrero.sc.mws.MWSLibrary;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.JNDIManagerIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.naming.directory.DirContext;

/**
 * An instance becomes the shared _instance only after a successful initialize, and most other
 * methods work on the static directory state rather than on instance fields.
 */
public class CDSUserManager implements JNDIManagerIf {

    /**
     * Shared directory state: initialize sets ds, session and _instance, and shutdown clears all
     * three together. checkState treats the manager as running only when none of them is null.
     */
    static IDirectorySystem ds = null;
    static IDirectorySession session = null;
    static CDSUserManager _instance = null;

    public final static String CDS_UM = "com.wm.app.b2b.server.cds.CDSUserManager";
    
    /**
     * Function alias that initialize asks the JDBC pool admin for. When it or its pool alias is
     * absent, initialize returns false and leaves the static state unset.
     */
    public  final static String CDS_JDBC_FNALIAS = "CentralUsers";

    public final static int DEBUG_PLUS = 5;
    
    /**
     * Starts with zero permits, so the first acquire blocks until initialize releases one in its
     * finally block. Every acquire elsewhere is paired with a release. Each initialize call that
     * gets past its first check adds one more permit, whether it succeeds or fails.
     */
    private static Semaphore available = new Semaphore(0);
    
    /**
     * Waits on the semaphore until some initialize call has run, then returns the current
     * instance. That instance is still null if initialization failed or after shutdown.
     */
    public static synchronized CDSUserManager getInstance() {
        try {
            available.acquire();
            return _instance;
        }
        catch (Exception e) {
            // An interrupted wait is logged, and the current _instance is returned anyway.
            JournalLogger.logError(3, 24, e.getMessage());
        }finally{
            available.release();
        }

        return _instance;
    }

    // CDS User Manager public methods
    public Group getGroup(String name) {
        // Roles and groups are both looked up by their names.
        IDirectoryPrincipal principal = null;

        // First, check roles.
        principal = getSession().lookupPrincipalByName(name, 2);
        // The type 2 lookup is the one turned into a TYPE_ROLE group. A name that exists both as a
        // role and as a group therefore always resolves to the role. The directory id and name
        // stay null when the principal has no directory service.
        if (principal != null) {
            String dirid = null, dirname = null;
            IDirectoryService dir = principal.getDirectoryService();
            if (dir != null) {
                dirid = dir.getID();
                dirname = dir.getName();
            }
            CDSGroup role = new CDSGroup(principal.getName(), principal.getID(), CDSGroup.TYPE_ROLE, dirid, dirname);
            JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, 
                    new Object[]{name, Integer.valueOf(2), role.getName()});
            return role;
        }
        
        // If not found, check groups.
        principal = getSession().lookupPrincipalByName(name, 1);
        // Type 1 is tried only when no role matched, and a hit becomes a TYPE_GROUP entry.
        if (principal != null) {
            String dirid = null, dirname = null;
            IDirectoryService dir = principal.getDirectoryService();
            if (dir != null) {
                dirid = dir.getID();
                dirname = dir.getName();
            }
            CDSGroup group = new CDSGroup(principal.getName(), principal.getID(), CDSGroup.TYPE_GROUP, dirid, dirname);
            JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, 
                    new Object[]{name, Integer.valueOf(1), group.getName()});
            return group;
        }

        // A miss logs both searched types as the text "1 & 2" with a null result, so it reads
        // differently from a single-type miss in getRole.
        StringBuilder builder= new StringBuilder();
        builder.append(1).append(" & ").append(2); 
        
        JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, 
                new Object[]{name, builder.toString(), null});
        return null;
    }

    /**
     * Looks up only type 2, the lookup getGroup tries first. A name held only by a group therefore
     * gives null here but a group from getGroup.
     */
    public Group getRole(String name) {
        IDirectoryPrincipal principal = getSession().lookupPrincipalByName(name, 2);
        if (principal == null) {
            JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, 
                    new Object[]{name, Integer.valueOf(2), null});
            return null;
        }
        String dirId = null, dirName = null;
        IDirectoryService dir = principal.getDirectoryService();
        if (dir != null) {
            dirId = dir.getID();
            dirName = dir.getName();
        }
        CDSGroup role = new CDSGroup(principal.getName(), principal.getID(), CDSGroup.TYPE_ROLE, dirId, dirName);
        JournalLogger.logDebugPlus(DEBUG_PLUS, 23, 24, 
                new Object[]{name, Integer.valueOf(2), role.getName()});
        return role;
    }
    
    public User getUser(String name) {
        // A null name returns null before any directory call is made.
        if (name == null){
            JournalLogger.logDebugPlus(DEBUG_PLUS, 24, 24, 
                    new Object[]{name, null});
            return null;
        }
        IDirectoryPrincipal principal = null;
        // Any name containing "=" is taken as a distinguished name. For example,
        // "cn=admin,ou=people" goes to lookupPrincipalByDN, while "admin" goes to
        // lookupPrincipalByName; both use type 0.
        if(name.indexOf("=")>=0) { // DN
            principal = getSession().lookupPrincipalByDN(name, 0);
        } else {
            principal = getSession().lookupPrincipalByName(name, 0);
        }//if
        if (principal == null) {
            JournalLogger.logDebugPlus(DEBUG_PLUS, 24, 24, 
                    new Object[]{name, null});
            return null;
        }
        IDirectoryService dir = principal.getDirectoryService();
        // The user carries its directory id and name plus the DN, and the email is copied onto it
        // after construction.
        CDSUser user = new CDSUser(principal.getName(), principal.getID(), dir.getID(), dir.getName(), principal.getDN());
        user.setEmail(principal.getEmail());
        JournalLogger.logDebugPlus(DEBUG_PLUS, 24, 24, 
                new Object[]{name, user.getName()});
        return user;
    }
    
    public boolean initialize() {
        // Returns false at once when an instance is already set. This early return is the only
        // path that skips the semaphore release in finally.
        if (_instance != null)
            return false;

        // register all the JDBC connection for central users.
        IJDBCConnPoolAdmin admin = null;
        IJDBCConnPoolConfig pc = null;
        IJDBCDriverConfig dc = null;
        IJDBCFunctionConfig fc = null;
        String jdbcpool =null;
        
        try {
            admin = JDBCConnectionManager.getConnPoolAdmin();
            
            // Each failed configuration step returns false from inside the try. The finally block
            // still releases a permit, so waiting callers wake up and see a null instance.
            fc = admin.getFunctionConfig(CDS_JDBC_FNALIAS);
            // we're not configured.
            if(fc == null || fc.getConnPoolAlias() == null)
                return false;
            jdbcpool = fc.getConnPoolAlias();

            pc = admin.getConnPoolConfig(jdbcpool);
            if(pc == null) {
                // Only a missing pool config is logged as an error; a missing function alias or
                // driver config returns false without a log entry.
                JournalLogger.logError(7, 24, jdbcpool);
                return false;
            }
                    
            dc = admin.getDriverConfig(pc.getDriverAlias());
            if(dc == null)
                return false;
            // The pool's driver class, URL with parameters, user, password, connection bounds and
            // idle timeout are published as system properties ahead of MWSLibrary.init.
            // removePasswordProps strips the password key set here when a copy of the properties
            // is taken.
            System.setProperty("com.talrero.sc.mws.db.driver", dc.getDriverClass());
            System.setProperty("com.talrero.sc.mws.db.url", pc.getURLWithParms());
            System.setProperty("com.talrero.sc.mws.db.user", pc.getUserid());
            System.setProperty("com.talrero.sc.mws.db.password", pc.getPassword());
            System.setProperty("com.talrero.sc.mws.db.connections.min", Integer.toString(pc.getMinConn()));
            System.setProperty("com.talrero.sc.mws.db.connections.max", Integer.toString(pc.getMaxConn()));
            System.setProperty("com.talrero.sc.mws.db.idle.timeout", Integer.toString(pc.getIdleTimeout()));

            // The current thread's context class loader is switched to the server class loader
            // before the library and directory system are created, and it is not restored
            // afterwards.
            Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
            
            MWSLibrary.init();
            ds = DirectorySystemFactory.getDirectorySystem();
            session = ds.createSession();
            // _instance is assigned last, after ds and session, so checkState reports true only
            // once all three are set.
            _instance = this;
            JournalLogger.logInfo(12, 24);
            return true;
        } catch (Throwable t) {
            // Any Throwable, including Errors, is logged as critical and leaves _instance null, so
            // checkState reports false.
            JournalLogger.logCritical(10, 24, t.getLocalizedMessage());
            Server.logError(t);
            _instance = null;
            return false;
        }finally{
            available.release();
        }
    }

    public void shutdown() {
        try {
            // Waits for the first initialize like getInstance; the permit is given back, so a
            // later call does not block.
            available.acquire();
        }
        catch (Exception e) {
            JournalLogger.logError(3, 24, e.getMessage());
        }finally{
            available.release();
        }
        // Teardown runs only when both a system and a session exist; otherwise the call changes
        // nothing. Afterwards _instance is null, so initialize can run again and add another
        // permit.
        if (session != null && ds != null) {
            ds.destroySession(session);
            MWSLibrary.shutdown();
            _instance = null;
            session = null;
            ds = null;
        }
    }

    /**
     * Authenticate a user against the central directory.
     *
     * @param username (required)
     * @param password (required, caller is expected to verify non-null for null-password-restricted scenarios)
     * @return CDSUser object, or null if authentication failed
     */
    public CDSUser authenticateUser(String username, String password) {
        // Returns null while the manager is not running, the same result a rejected login gives.
        if (!checkState()) {
            return null;
        }
        CDSUser user = null;
        try {
            // A null directory user means the credentials were rejected. Only DirectoryException
            // is caught, so other runtime exceptions reach the caller.
            IDirectoryUser diruser = getSession().authenticateUser(username, password);
            if (diruser != null) {
                IDirectoryService dir = diruser.getDirectoryService();
                user = new CDSUser(diruser.getName(), diruser.getID(), dir.getID(), dir.getName(), diruser.getDN());
            }
        } catch (DirectoryException de) {
            JournalLogger.logError(9, 24, de.getMessage());
            Server.logError(de);
            user = null;
        }
        return user;
    }
    
    /**
     * Provides a User's complete role and group membership.
     *
     * @param username of user (required)
     * @return ArrayList<CDSGroup> of roles and groups
     */
    public static ArrayList<CDSGroup> getRolesAndGroupsforUser(String username) {
        // A stopped manager yields null, unlike the unknown-user case below, which gives an empty
        // list.
        if (!checkState()) {
            return null;
        }

        // Get the CDSUser object.
        CDSUserManager cdsum = CDSUserManager.getInstance();
        // An unknown username gives a null user here, and an empty list of roles and groups.
        CDSUser user = (CDSUser)cdsum.getUser(username);

        ArrayList<CDSGroup> rolesAndGroups = new ArrayList<CDSGroup>();
        if (user == null) {
            return rolesAndGroups;
        }

        // Roles are appended before groups, and a null membership list from the session is skipped
        // rather than treated as an error.
        List<IDirectoryRole> roles = getSession().getRoleMembership(user.getID());
        if (roles != null) {
            for(int i=0; i<roles.size(); i++) {
                rolesAndGroups.add(CDSGroup.createFromRole(roles.get(i)));
            }
        }
        
        List<IDirectoryGroup> groups = getSession().getGroupMembership(user.getID());
        if (groups != null) {
            for(int i=0; i<groups.size(); i++) {
                rolesAndGroups.add(CDSGroup.createFromGroup(groups.get(i)));
            }
        }
        
        return rolesAndGroups;
    }
    
    /**
     * Externalized for reuse by CDSGroup.
     * 
     * Checks the user -> group membership relationship against central.
     * Also, tells the user about all memberships found.
     * 
     * @param user
     * @param groupMember
     * @return true if member of
     */
    public boolean hasMember(CDSUser user, CDSGroup groupMember) {
        // A null user or group gives false without any directory call.
        if (user == null || groupMember == null) {
            return false;
        }
        
        debugLog(10, "CDSUM.hasMember fetching groups/roles for "
                                    + "(user=" + user.getName() + ") "
                                    + "(group=" + groupMember.getName() + ")"); 

        boolean isMem = false;
        // Get the definitive word on ALL roles/groups of which this
        // user is a member. We will tell the user about everything.
        List<IDirectoryRole> roles = getSession().getRoleMembership(user.getID());
        // Every role is added to the user whether or not it matches, so afterwards the user holds
        // its full membership even when the answer is false. Null entries are skipped.
        if (roles != null) {
            Iterator<IDirectoryRole> i = roles.iterator();
            while (i.hasNext()) {
                IDirectoryRole role = i.next();
                if (role == null)
                    continue; // just in case
                // Names are compared with a case-sensitive equals, so "Admins" does not match a
                // role named "admins".
                if (groupMember.getName().equals(role.getName())) {
                    isMem = true;
                    JournalLogger.logDebugPlus(DEBUG_PLUS, 26, 24, 
                            new Object[]{user.getName(), groupMember.getName(), Integer.valueOf(2)});
                }
                user.add(CDSGroup.createFromRole(role));
            }
        }

        List<IDirectoryGroup> groups = getSession().getGroupMembership(user.getID());
        if (groups != null) {
            Iterator<IDirectoryGroup> i = groups.iterator();
            while (i.hasNext()) {
                IDirectoryGroup group = i.next();
                if (group == null)
                    continue; // just in case
                // Once a role has matched, groups are still walked and added to the user, but a
                // group with the same name is not logged as a second match.
                if (!isMem && groupMember.getName().equals(group.getName())) {
                    isMem = true;
                    JournalLogger.logDebugPlus(DEBUG_PLUS, 26, 24, 
                            new Object[]{user.getName(), groupMember.getName(), Integer.valueOf(1)});
                }
                user.add(CDSGroup.createFromGroup(group));
            }
        }

        JournalLogger.logDebugPlus(DEBUG_PLUS, 25, 24, 
                new Object[]{user.getName(), isMem ? "is" : "is not", groupMember.getName()});
        return isMem;
    }
    
    /**
     * Search groups and roles.
     * note:
     * a) The search is performed against all directory services.
     * b) Roles are listed only from the system directory.
     * c) Groups are found with one searchDirectory call per directory service.
     *
     */
    public Vector<IData> searchGroups(String searchString) {
        // Returns null when not running, which sets it apart from the empty Vector returned when
        // nothing matched.
        if (!checkState()) {
            return null;
        }
    	
        // An empty string and "*" both mean no filter, so every role and every group is returned.
        if (searchString == null || searchString.length() == 0 || searchString.equals("*")) {
            searchString = null;
        }
        
        String dirID = null;
        String dirName = null;
        
        IDirectoryPagingCookie pgCookie = null;
        DirectorySearchQuery query = new DirectorySearchQuery(searchString, 200, null);
        List<IDirectoryService> dirServices = getSession().listDirectoryServices();
        TreeMap<String, IData> results = new TreeMap<String, IData>();
        // With the property unset, the default 0 becomes -1 for the paging cookie; a positive
        // value caps each directory's page size.
        int maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
        if(maxLimit == 0)
        	maxLimit = -1; //unlimited
        for(IDirectoryService service : dirServices) {
        	dirID = service.getID();
        	dirName = service.getName();
        	// Roles are listed only while visiting a directory whose name is "system" in any
        	// letter case. If no such directory is listed, no roles are gathered.
        	if(dirName.equalsIgnoreCase("system")) {
	        	// First append all roles to match to this request
	        	List<IDirectoryRole> roles = getSession().listRoles();
	        	for(int i=0; i<roles.size(); i++) {
	        		IDirectoryRole role = roles.get(i);
	        		if(searchString == null) {
            			results.put(role.getName(), UserManager.makeIData(dirID, dirName, 
            					UserManager.getMessage(UserManager.Role), role.getName(), role.getID()));
	        		} else {
		        		// Matching is a case-insensitive substring test. For example, "admin"
		        		// matches "My webMethods Administrators" because "ADMIN" occurs in the
		        		// uppercased name.
		        		if(role.getName().toUpperCase().indexOf(searchString.toUpperCase()) >= 0) {
			        		results.put(role.getName(), UserManager.makeIData(dirID, dirName, 
			        				UserManager.getMessage(UserManager.Role), role.getName(), role.getID()));
		        		}
	        		}
	        	}
        	}
            //DirectorySearchQuery lets us specify the results we want back, without having to know where they are in the directory service.
            pgCookie = getSession().createPagingCookie(service.getID());
            // Each directory gets its own paging cookie, sized by maxLimit. Only the page returned
            // by this single searchDirectory call is used, and the cookie is destroyed at the end
            // of the loop body.
            pgCookie.setPageSize(maxLimit);
            List<IDirectoryPrincipal> list = getSession().searchDirectory(service.getID(), 1, query, pgCookie);

            for(IDirectoryPrincipal principal : list) { 
        		// Results are keyed by name. A later group with the same name as a role, or as a
        		// group from an earlier directory, replaces that entry.
        		results.put(principal.getName(), UserManager.makeIData(dirID, dirName, 
    					UserManager.getMessage(UserManager.Group), principal.getName(), principal.getID()));
            }

            getSession().destroyPagingCookie(pgCookie);
        }

    	// The TreeMap sets the Vector's order, so the entries come out sorted by name.
    	Vector<IData> results2 = new Vector<IData>();
    	results2.addAll(results.values());
        
        Iterator<String> nameIterator = results.keySet().iterator();
        // The debug log lists the sorted names, each followed by a comma; two hits A and B log as
        // "A,B,".
        StringBuilder builder = new StringBuilder();

        while(nameIterator.hasNext()) {
        	builder.append(nameIterator.next()).append(",");
        }

        JournalLogger.logDebugPlus(DEBUG_PLUS, 27, 24, 
            new Object[]{searchString, builder.toString()});
        builder = null;

        return results2;
    }
    
    /**
     * Returns null; this manager exposes no configuration values and no JNDI directory context.
     */
    public Values getConfiguration() {
        return null;
    }

    public DirContext getDirContext() {
        return null;
    }

    // Not supported; CDS groups and users are looked up on demand.
    public Enumeration listGroups() {
        // Callers get null rather than an empty enumeration.
        return null;
    }

    // Not supported; CDS groups and users are looked up on demand.
    public Enumeration listUsers() {
        return null;
    }

    /**
     * Gets the list of roles for the current invoke state user.
     *
     * @return String[] role names, or an empty array if the current user is not a CDS user.
     */
    public static String[] getRoles() {
        // A stopped manager returns null. A current user that is not a CDSUser, including a null
        // user, gets an empty array.
        if (!checkState()) {
            return null;
        }

        User theUser = InvokeState.getCurrentUser();
        // return String[0] for users that are not CDS users.
        if (!(theUser instanceof CDSUser)) {
            return new String[0];
        }

        // Role names keep the order the session returns them in; groups are not included.
        List<IDirectoryRole> rolesList = getSession().getRoleMembership(((CDSUser)theUser).getID());
        String[] roles = new String[rolesList.size()];
        for(int i=0; i<rolesList.size(); i++) {
            IDirectoryRole role = rolesList.get(i);
            roles[i] = role.getName();
        }
        
        return roles;
    }

	public static boolean isRunning() {
	        // Performs the same test as checkState, exposed for callers outside the class.
	        if (!checkState()) {
	            return false;
	        }else
	            return true;
	}

    private static boolean checkState() {
        // All three static fields must be set. Once shutdown clears them, every guarded method
        // returns its not-running value.
        if (_instance == null || ds == null || session == null) 
            return false;
        else
            return true;
    } 
    
    public static IDirectorySession getSession(){
        // Blocks until some initialize call has released a permit, then returns the shared
        // session, which is null before a successful initialize or after shutdown. Every directory
        // call in this class goes through here, so each one passes through the semaphore.
        try {
            available.acquire();
            return session;
        }
        catch (Exception e) {
            // An interrupted wait is logged, and the current session is still returned.
            JournalLogger.logError(3, 24, e.getMessage());
        }finally{
            available.release();
        }
        return session;
    }

    /**
     * Set by autoConfigAcls and never cleared here, so later calls skip the ACL mapping.
     */
    static  boolean isACLsConfigured = false;

    /* default setting of watt.server.removeDefaultMWSRolesInISACL= true|false|unset */
    public final static String removeDefaultMWSRolesInISACL_watt = "watt.server.removeDefaultMWSRolesInISACL";

    /*this method dynamically creates ACL entries for predefined roles*/
    public static void autoConfigAcls() {
        // The flag is set at the end even when neither role exists or the property turns the
        // mapping off. A later call therefore does not map roles that are created afterwards.
        if (!isACLsConfigured) {

            // MWS group names used
            String ROLE_MWS_ADMINISTRATORS = "My webMethods Administrators";
            String ROLE_MWS_USERS = "My webMethods Users";
            
            // Does the user want to remove default MWS roles from ACLs?
            boolean removeDefaultMWSRolesInISACL = Config.getBooleanProperty(false,removeDefaultMWSRolesInISACL_watt);

            //if user allows mws roles automapped - add to Users and Administrators ACL groups
            Group mwsAdminGroup = UserManager.getGroup(ROLE_MWS_ADMINISTRATORS);
            Group mwsUserGroup = UserManager.getGroup(ROLE_MWS_USERS);

            // With the property false or unset, each role is checked on its own: if the users role
            // exists, the Anonymous and Default ACLs gain it.
            if (mwsUserGroup !=null && !removeDefaultMWSRolesInISACL) {
                //Anonymous and Default map to MWS User
                UserManager.addGroupToISAcl("Anonymous", ROLE_MWS_USERS);
                UserManager.addGroupToISAcl("Default", ROLE_MWS_USERS);
            }   

            // Under the same rule, the administrators role is added to four ACLs: Administrators,
            // Internal, Developers and Replicators.
            if (mwsAdminGroup !=null && !removeDefaultMWSRolesInISACL) {
                //Administrators, Internal, Developers and Replicators map to MWS Administrator
                UserManager.addGroupToISAcl("Administrators", ROLE_MWS_ADMINISTRATORS);
                UserManager.addGroupToISAcl("Internal", ROLE_MWS_ADMINISTRATORS);
                UserManager.addGroupToISAcl("Developers", ROLE_MWS_ADMINISTRATORS);
                UserManager.addGroupToISAcl("Replicators", ROLE_MWS_ADMINISTRATORS);
            }   

            isACLsConfigured = true;
        }
    }

    /**
     * Search users in all directory services.
     */
    
    public static String[] searchUsers(String searchString) {
        // Returns null both when the manager is stopped and when no user matches, whereas getRoles
        // returns an empty array for non-CDS users.
        if (!checkState()) {
            return null;
        }
        	
        if (searchString == null || searchString.length() == 0 || searchString.equals("*")) {
            searchString = null;
        }
        	
        IDirectoryPagingCookie pgCookie = null;
        // The query is run with type 0, the type getUser looks up with. The TreeSet drops
        // duplicate names across directories and keeps them sorted.
        DirectorySearchQuery query = new DirectorySearchQuery(searchString, 500, null);
        List<IDirectoryService> dirServices = getSession().listDirectoryServices();
        TreeSet<String> results = new TreeSet<String>();
        int maxLimit = Config.getIntProperty(0, "watt.server.jndi.searchresult.maxlimit");
        if(maxLimit == 0)
        	maxLimit = -1; //unlimited
        for(IDirectoryService service : dirServices) {
            //DirectorySearchQuery lets us specify the results we want back, without having to know where they are in the directory service.
            pgCookie = getSession().createPagingCookie(service.getID());
            // Paging works as in searchGroups: one page per directory, sized by maxLimit, and the
            // cookie is destroyed after use.
            pgCookie.setPageSize(maxLimit);
            List<IDirectoryPrincipal> list = getSession().searchDirectory(service.getID(), 0, query, pgCookie);

            for(IDirectoryPrincipal principal : list) { 
                results.add(principal.getName()); 
            }

            getSession().destroyPagingCookie(pgCookie);
        }
        
        String[] list = null;
        // The array is built only when at least one name was found, so an empty search returns
        // null rather than a zero-length array.
        if(results != null && results.size() > 0) {
        	list = new String[results.size()]; 
        	int i = 0;
        	for(String result : results) {
        	   list[i++] = result;
        	}
        }

        // The log shows the normalized search string, which is null for an empty or "*" search.
        JournalLogger.logDebugPlus(DEBUG_PLUS, 28, 24, 
            new Object[]{searchString, results.toString()});

        return list;
    }/* searchUsers() */

    /**
     * Utility to clone Properties and remove the password properties.
     */
    public static Properties removePasswordProps(Properties sysprops) {
        // Copies every entry into a new Properties object and removes only the password key that
        // initialize sets, leaving the passed object unchanged. putAll does not copy defaults
        // chained inside sysprops.
        Properties props = new Properties();
        props.putAll(sysprops);
        props.remove("com.talrero.sc.mws.db.password");

        return props;
    } /* removePasswordProps() */

    protected static void debugLog(int level, String message) {
        // Prefixes the message with the calling thread's id, so a call from thread 42 logs
        // "(jtid=42) message" at the given level.
        StringBuilder sb = new StringBuilder();
        sb.append("(jtid=");
        sb.append(Thread.currentThread().getId());
        sb.append(") ");
        sb.append(message);
        JournalLogger.log(9999, 12, level, sb.toString());
    }

} /* class CDSUserManager */
