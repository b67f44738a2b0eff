/*
 * Keeps the server's local users and groups in two in-memory maps, saves them to a file written by
 * XMLCoder, and layers optional external directory lookups and several authentication paths on top
 * of them. init or initOffline must run first. load either reads the file or, when it is missing
 * or empty, builds and saves a seed set of groups and accounts, and it sets the static fields for
 * the special users and groups that later calls rely on. Lookups try the local map first, then the
 * manager held in gJNDIManager, then the iLive managers; a failing external manager is logged and
 * may be shut down. authenticateUser chooses token, digest, SAML artifact or password checking
 * from the user-name form and the REST operation's allowed auth types, with a result cache in
 * front of password checks.
 */
package com.wm.app.b2b.server;

import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.ResourceServer;
import com.zallador.is.rest.RequestUtil;
import com.zallador.msc.Features;
import com.zallador.security.jaas.login.SagCredentials;
import com.wm.app.b2b.client.InvalidRequestException;
import com.wm.app.b2b.server.auth.AuthnCacheManager;
import com.wm.app.b2b.server.auth.AuthnResult;
import com.wm.app.b2b.server.auth.DigestAuthenticator;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SamlUtils;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.ilive.ILiveContainerUserManager;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.app.b2b.server.util.AccessValidationUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.net.HTTPMethod;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;

public class UserManager {
	/**
	 * Public marker string; nothing in this class reads it.
	 */
	public static final String NOT_LOADED_GROUP = "@--@";

	private static final String secEventType = "AUTHENTICATION";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILURE = "FAILURE";
	/**
	 * Group and Role are message codes that getMessage looks up in the LDAP resource bundle;
	 * searchGroups uses the Group text as the type label of each local result.
	 */
	public static String Group = "50";
	public static String Role = "51";
    /**
     * Both init and initOffline set this to true; nothing else in this class reads it.
     */
    protected static boolean useHash = false;
    /**
     * Class names that add instantiates by reflection, so each class must have a public
     * constructor taking one String.
     */
    static final String uname = "com.wm.app.b2b.server.User";
	static final String uprovidername = "com.wm.app.b2b.server.IDProviderUser";
    static final String gname = "com.wm.app.b2b.server.Group";
    /**
     * Keyed by the trimmed, first-word name that add stores. load replaces both maps wholesale, so
     * references held from before a reload point at the old maps.
     */
    static HashMap users;
    static HashMap groups;
    /**
     * On the seeding path load sets all four accounts, but on the file path it restores only
     * defUser and adminUser. deleteUser refuses to remove any of the four.
     */
    static User repUser, devUser, defUser, adminUser;
    static Group adminGroup, replicateGroup;
    /**
     * The group every user made by addUser or addProviderUser joins; deleteGroup refuses to remove
     * it.
     */
    static Group allusers;
    /**
     * load(File) overwrites this field, so save always writes to the file the last load used.
     */
    static File file;
    
    protected static void setUseHash(boolean b){
        useHash = b;
    }

    /**
     * The external user directory. It stays null when no provider is configured, and it is cleared
     * when initialize fails or after a shutdown.
     */
    static JNDIManagerIf gJNDIManager = null;
    static final String gJNDIMgrName = "com.wm.app.b2b.server.JNDIManagerIf";
	/**
	 * Defaults to true; init replaces it only when the property is set to a non-blank value.
	 */
	static boolean listUsersWmOnly = true;
    static final String WMONLY_PROP = "watt.server.users.listWmOnly";
    /**
     * Set only after a successful init or initOffline, and it stops initOffline from loading a
     * second time.
     */
    static boolean initialized = false;
    public static boolean isInitOffline = false;

    /**
     * Group names such as "12_stage03_ops" match (digits, "_stage", exactly two digits,
     * underscore, anything); "12_stage3_ops" does not.
     */
    private static final String ILIVE_GROUP_PATTERN = "^[0-9]+_stage[0-9][0-9]_.*$";

    public static User addUser(String name) throws Exception {
    	User u=null;
    	User user=null;
		try{
			// add returns null for a blank or existing name instead of throwing; the returned user
			// is whatever allusers.add hands back for that object.
			u = (User) add(name, users, uname);
			user=(User)allusers.add(u);
		if (AuditLogManager.isSecurityLogEnabled())
			AuditLogManager.securityLog(secEventType,"4",SUCCESS,new Object[]{name});
		}catch(Exception e){
			// Any failure is audited with its message and then rethrown wrapped in a new
			// Exception, so callers find the original as the cause.
			if (AuditLogManager.isSecurityLogEnabled()){
				AuditLogManager.securityLog(secEventType,"30",FAILURE,new Object[]{name,e.getLocalizedMessage()});
			}
			throw new Exception(e);
		}
		
		//	Server is running, resume schedulers associated with the user
		if (Server.isRunning()) {
			int totalSchedulerResumed = ScheduleManager.enableAssociatedSchedulerWithUser(user);
			JournalLogger.logDebug(SchedBundle.NUMBER_OF_SCHEDULER_RESUMED, 137, totalSchedulerResumed, user);
		} 		
    return user;
    }

	/**
	 * Same flow as addUser but it creates the identity-provider user class, and it never resumes
	 * schedulers.
	 */
	public static User addProviderUser(String name) throws Exception {
		User u=null;
		User user=null;
		try{
			u = (User) add(name, users, uprovidername);
			user=(User)allusers.add(u);
			if (AuditLogManager.isSecurityLogEnabled())
				AuditLogManager.securityLog(secEventType,"4",SUCCESS,new Object[]{name});
		}catch(Exception e){
			if (AuditLogManager.isSecurityLogEnabled()){
				AuditLogManager.securityLog(secEventType,"30",FAILURE,new Object[]{name,e.getLocalizedMessage()});
			}
			throw new Exception(e);
		}
		
		return user;
	}
    
    /**
     * Looks up a user in the local user store only.
     */
    public static User getLocalUser(String name) {
        return (User) get(name, users);
    }
    

	/**
	 * Looks up a user locally, then in the JNDI directory and the iLive user managers.
	 * @param name  identifies the User object
	 * @return the User, the default user if name is null, or null if not found
	 */
	public static User getUser(String name) {
		// A null name maps to the default account rather than to null, so anonymous callers still
		// get a user.
		if (name == null)
			return defUser;

		// The local map is checked first, so a local account hides a directory or iLive account of
		// the same name.
		User u = (User) get(name, users);
		if (u == null && gJNDIManager != null) {
			try {
				u = gJNDIManager.getUser(name);
			 }
			 catch (Throwable t) {
				 // On a directory failure the manager is cleared here even when jndiShutdown
				 // declines to shut it down, so later lookups skip the directory until jndiInit
				 // sets one again.
				 JournalLogger.logError(4,24);
				 Server.logError(t);
				 jndiShutdown();
				 gJNDIManager = null;

				 u = null;
			 }
		}

		//	If not yet found, try iLive UserManager
		if (u == null) {
			u = ILiveUserManager.getUser(name);
		}

		//	If not yet found, try iLive Container UserManager
		if (u == null) {
			u = ILiveContainerUserManager.getUser(name);
		}

		return u;
	}
	
	/**
	 * Falls back to the exception's class name so log lines always carry some text when getMessage
	 * is null.
	 */
	private static String getErrorMessage(Throwable t){
		if(t.getMessage()== null){
			return t.getClass().getName();
		}else{
			return t.getMessage();
		}
    }    

    /**
     * Authenticates a separately passed user name and password.
     * Returns the authenticated user, or null if authentication fails.
     */
    public static User getUser(String name, String pass) {
        // A LoginException is swallowed and treated like a failed login, so the caller gets null
        // either way and can't tell the two apart.
        AuthnResult authnResult;
        try {
            authnResult = authenticateUser(name, pass);
        } catch (LoginException lex) {
            authnResult = null;
        }
        if (authnResult != null) {
            return authnResult.getAuthenticatedUser();
        } else {
            return null;
        }
    }
	
	public static User getUser(String name, Credential cred) {
		// An unknown name or a failed credential check yields defUser instead of null, so callers
		// get the default identity, not a failure.
		User u = getUser(name);
		if(u==null)
			return defUser;
		return  u.check(cred) ? u : defUser;
	}
	
	public static User deleteUser(String name) {
		User u = getUser(name);
		// Unknown names and the four built-in accounts are refused with null; an audit entry is
		// still written for the refusal.
		if(u==null ||  u==defUser || u==adminUser || u==devUser || u==repUser){
			if (AuditLogManager.isSecurityLogEnabled())
				AuditLogManager.securityLog(secEventType,"35",SUCCESS,new Object[]{name});
				return null;
		}
	
	    // The user is removed from the local map and from Everybody, and its cached login is
	    // cleared, so cached credentials stop working at once.
	    allusers.remove((User)delete(name, users));
		handleDisableOrRemoveUser(name, u);
		if(u != null){
			// membership yields group names; each name is resolved through getGroup and the user
			// is taken out of that group.
			Enumeration e=u.membership();
			while(e.hasMoreElements()){
				String gname =(String)e.nextElement();
			    u.remove(getGroup(gname));
			}
		}
		if (AuditLogManager.isSecurityLogEnabled())
			AuditLogManager.securityLog(secEventType,"34",SUCCESS,new Object[]{name});
		return u;
	}
	
	public static void handleDisableOrRemoveUser(String name, User user) {
		// Only the authentication cache entry for the name is cleared, forcing the next login
		// through a full check.
		AuthnCacheManager.getInstance().clearCache(name);
	}
	

	public static TreeSet listUsers(Map map, boolean wmonly) {
		TreeSet set;
		// With wmonly, a key is kept when its user cannot be resolved or has source 1, the same
		// source authenticateUser checks against a local password; without it every key is
		// returned. TreeSet keeps the names sorted.
		if (wmonly) {
			User u;
			String key;
			Iterator i = map.keySet().iterator();
			set = new TreeSet();
			while (i.hasNext()) {
				key = (String) i.next();
				u = getUser(key);
				if ((u == null) || (u.getSource() == 1))
					set.add(key);
			}
		} else
			set = new TreeSet(map.keySet());
		return set;
	}

	public static Set listUsers(Map map) {
		return listUsers(map, listUsersWmOnly);
	}

    public static Enumeration listUsers(boolean wmonly) {
        TreeSet set = listUsers(users, wmonly);
		// Directory user names are merged only when wmonly is false; if the directory throws, the
		// names gathered so far are still returned.
		if (!wmonly && gJNDIManager != null) {
			try {
				Enumeration e = gJNDIManager.listUsers();
				if (e != null) {
					while (e.hasMoreElements())
						set.add(((User) e.nextElement()).getName());
				}
			} catch (Throwable t) {
				JournalLogger.logError(4,24);
				Server.logError(t);
				JournalLogger.logError(20,24,getErrorMessage(t));
				jndiShutdown();
			}
		}
        return Collections.enumeration(set);
    }
    

    public static Enumeration listUsers() {
        return listUsers(listUsersWmOnly);
    }
    

    public static final Group getAdminGroup() {
        return adminGroup;
    }
    
    public static final Group getReplicatorGroup() {
        return replicateGroup;
    }

    public static final User getDefaultUser() {
        return defUser;
    }
    
    public static Group addGroup(String name) throws Exception {
	Group group = null;
        try{
            // add returns null for a blank or existing name, so a duplicate yields null and the
            // existing group is not returned, yet success is still audited.
            group = (Group) add(name, groups, gname);
            if (AuditLogManager.isSecurityLogEnabled())
                AuditLogManager.securityLog(secEventType,"38",SUCCESS,new Object[]{name});
       	}catch(Exception e){
		    if (AuditLogManager.isSecurityLogEnabled())
			AuditLogManager.securityLog(secEventType,"23",FAILURE,new Object[]{name,e.getLocalizedMessage()});
	        throw new Exception(e);
        }
    	return group;
    }

	public static Group getGroup(String name) {
		String name1;
		Group g;

        if (name == null)
            return null;

		name1 = name;

		// A prefix before the first slash is dropped: "dir/Admins" looks up "Admins", while
		// "/Admins" stays whole because indexOf returns 0.
		if (name.indexOf('/') > 0)
			name1 = name.substring(name.indexOf('/') + 1);

		g = (Group) get(name1, groups);
		// Only names missing locally go to the directory; on failure the lookup answers null after
		// logging and possibly shutting the manager down.
		if (g == null && gJNDIManager != null) {
				try {
					g = gJNDIManager.getGroup(name1);
				} catch (Throwable t) {
					JournalLogger.logError(4,24);
					Server.logError(t);
					JournalLogger.logError(21,24,name1,getErrorMessage(t));
					jndiShutdown();
					g = null;
				}
		}
		return g;
	}
	
	public static Group getGroup(String name, boolean mapGroup) {
		String name1;
		Group g;

        if (name == null)
            return null;

		name1 = name;

		if (name.indexOf('/') > 0)
			name1 = name.substring(name.indexOf('/') + 1);

		g = (Group) get(name1, groups);
		if (g == null && gJNDIManager != null) {
				try {
					// The mapGroup flag reaches the directory only when it is an LDAPUserManagerV2
					// and the flag is true; other managers get the plain lookup.
					if (gJNDIManager instanceof LDAPUserManagerV2 && mapGroup) {
						g = ((LDAPUserManagerV2)gJNDIManager).getGroup(name1, mapGroup);
					} else
					    g = gJNDIManager.getGroup(name1);
				} catch (Throwable t) {
					JournalLogger.logError(4,24);
					Server.logError(t);
					JournalLogger.logError(21,24,name1,getErrorMessage(t));
					jndiShutdown();
					g = null;
				}
		}
		return g;
	}
    
	public static Group deleteGroup(String name) {
		// The deletability rule comes first, then the Everybody group is refused by identity.
		if (!AccessValidationUtils.isGroupDeletable(name)) {
			if (AuditLogManager.isSecurityLogEnabled())
				AuditLogManager.securityLog(secEventType,"37",FAILURE,new Object[]{name});
			return null;
		}

		if (getGroup(name) == allusers)
			return null;

		String uname;
		// delete uses the name exactly as given, without the trimming of get or the prefix
		// stripping of getGroup.
		Group g = (Group) delete(name, groups);
		if (g != null) {
			// Each member name is resolved through getUser and that user is taken out of the
			// removed group.
			Enumeration e = g.membership();
			while (e.hasMoreElements()) {
				uname = (String) e.nextElement();
				g.remove(getUser(uname));
			}
		}
		if (AuditLogManager.isSecurityLogEnabled())
			AuditLogManager.securityLog(secEventType,"14",SUCCESS,new Object[]{name});
		return g;
	}

    public static Enumeration listGroups() {
    	return listGroups(false);
    }
	
	public static Enumeration listGroups(boolean wmOnly) {
		Values vals;
	    // wmOnly returns only the sorted local names.
	    vals = ValuesUtil.getValues(groups);

		Enumeration result = vals.sortedKeys();
		if (wmOnly)
			return result;

		if (gJNDIManager != null) {
			try {
				// Directory groups are put into vals by name, so a directory group whose name
				// matches a local one replaces that entry in vals, and the keys are sorted again.
				// If the directory throws, whatever was merged so far is returned.
				Enumeration e = gJNDIManager.listGroups();
				if (e != null)
					while (e.hasMoreElements()) {
						Group g = (Group) e.nextElement();
						vals.put(g.getName(), (Object) g);
					}
				result = vals.sortedKeys();
			}
			catch (Throwable t) {
				JournalLogger.logError(4,24);
				Server.logError(t);
				JournalLogger.logError(22,24,getErrorMessage(t));
				jndiShutdown();
				result = vals.sortedKeys();
			}
		}
		return result;
	    }

    static Object add(String name, HashMap target, String className) throws Exception {
        if (name == null)
            return null;
        // Names are trimmed and cut at the first space: "  ops team " becomes "ops". An existing
        // name yields null and the stored object is not replaced.
        name = name.trim();
        if (name.length() == 0)
            return null;
		int index = name.indexOf(" ");
		if (index != -1)
			name = name.substring(0, index);
        Object o = target.get(name);
        if (o != null)
            return null;
        try {
            Class c[] = { Class.forName("java.lang.String") };
            Object no[] = { new String(name) };
            // The class is loaded through the server class loader; any failure is logged and null
            // is returned without touching the map.
            Class base_class = ServerClassLoader.getCurrent().forName(className);
            Constructor cons = base_class.getConstructor(c);
            o = cons.newInstance(no);
        } catch (Exception e) {
            System.err.println("Unable to create class: " + e);
	    JournalLogger.logError(3,24,Server.getErrorText(e));
            return null;
        }
        // The map entry is stored only after construction succeeds, so a failed add leaves no
        // partial entry.
        target.put(name, o);
        return o;
    }

    static Object get(String name, HashMap target) {
	if (name == null)
	    return null;
        // get trims but, unlike add, does not cut at a space, so a user added as "ops team"
        // (stored as "ops") is not found by get("ops team").
        name = name.trim();
        if (name.length() == 0)
            return null;
        Object o = target.get(name);
        return o;
    }

    static Object delete(String name, HashMap target)  {
	if (name == null)
	    return null;

        // No trimming here, unlike add and get, so a padded name misses its entry.
        Object o = target.remove(name);
        return o;
    }

	public static String getMessage(String code) {
		// Looks up the code in the LDAP resource bundle; Group and Role are the codes this class
		// passes.
		ResourceBundle bundle = BundleUtil.getBundle("com.wm.app.b2b.server.ldap.resources.LDAPBundle");
		String message = BundleUtil.getString(bundle, code);
		return message;
	}

	public static void init() throws Exception  {
		// load runs before AuthenticationManager.init and jndiInit, so the file-based accounts
		// exist before any external directory is attached.
		file = new File(Server.getConfDir(), "users.cnf");
        setUseHash(true);
		load();

		AuthenticationManager.init();
		jndiInit();

		// We control whether or not the result set to user includes non-wm users.
		String luwo = Config.getProperty(WMONLY_PROP);
		// new Boolean accepts "true" in any letter case; any other non-blank value turns listing
		// of only local users off.
		if (luwo != null && luwo.trim().length() != 0)
			listUsersWmOnly = new Boolean(luwo).booleanValue();
		initialized = true;
	}
    /**
     *  Call this to load a file with users defined.
     */
    public static void initOffline(File configFile) throws Exception {
        // Sets isInitOffline before load, so a fresh file is seeded with the built-in fallback
        // password and no installer key files are read. It starts neither the authentication
        // manager nor the directory.
        if(!initialized){
            file = configFile;
            setUseHash(true);
            isInitOffline = true;
            load();
            initialized = true;
        }
    }
	/**
	 * Return true if UserManager is initialized, false otherwise.
	 */
	public static boolean isInit() {
		return initialized;
	}
	
	public static boolean isJndiInitialized() {
		return gJNDIManager!=null;
	}
	
	public static void jndiInit() {
		// The provider class comes from configuration. CDS is forced when the feature is available
		// and the CentralUsers pool exists; a configured CDS provider without those is cleared
		// from the property. The old LDAP class name is mapped to LDAPUserManagerV2.
		if (gJNDIManager == null) {
			String s = Config.getProperty("watt.server.jndi.provider");
			boolean cds = false;
			try {
				if (!Features.isAvailable("CDS")) {
					cds = false;
				}
				// CDS is only used when the "CentralUsers" connection pool exists.
				else if (JDBCConnectionManager.getConnPool("CentralUsers") != null) {
					cds = true;
					if (!"com.wm.app.b2b.server.cds.CDSUserManager".equals(s)) {
						s = "com.wm.app.b2b.server.cds.CDSUserManager";
						Config.setProperty("watt.server.jndi.provider", s);
					}
				}
			} catch (Exception e) {
				cds = false;
			}
			if (!cds && "com.wm.app.b2b.server.cds.CDSUserManager".equals(s)) {
				s = null;
				Config.setProperty("watt.server.jndi.provider", "");
			}
			if ("com.wm.app.b2b.server.LDAPUserManager".equals(s))
				s = "com.wm.app.b2b.server.ldap.LDAPUserManagerV2";

			if (s != null && s.length() != 0)
				setJNDIManager(s);
		}
		// Runs even when a manager was already set, so calling jndiInit again re-initializes the
		// existing manager; initialize returning false or throwing leaves no manager.
		if (gJNDIManager != null) {
			try {
				if (!gJNDIManager.initialize()) {
					JournalLogger.logError(1,24);
					gJNDIManager = null;
				}
			 }
			catch (Throwable t) {
				JournalLogger.logError(4,24);
				Server.logError(t);
				jndiShutdown();
				gJNDIManager = null;
			 }
		}
	}

	public static boolean jndiShutdown() {
		// Read from JVM system properties, not Config. Only the exact value "false", which is the
		// default, skips shutdown; any other value shuts the manager down and clears it.
		String value = System.getProperty("watt.server.centralusers.shutdownOnError","false");
		if ("false".equals(value))
			return false;

		if (gJNDIManager != null) {
            try {
			 	gJNDIManager.shutdown();
			}
			catch (Throwable t) {
				Server.logError(t);
			} finally {
				gJNDIManager = null;
            }
		}
		return true;
	}

    // shutdown the jndi manager connection
	public static void shutdown() {
		// Unlike jndiShutdown this is unconditional; errors are printed and the manager is always
		// cleared.
		if (gJNDIManager != null) {
            try {
			 	gJNDIManager.shutdown();
			}
			catch (Throwable t) {
				t.printStackTrace();
			} finally {
				gJNDIManager = null;
            }
		}
    }
	
	public static boolean load() throws Exception {
		return load(file);
	}

	public static boolean load(File lfile) throws Exception {
		file = lfile;

		// A missing or empty file triggers seeding. The admin password comes from the first
		// available source: offline mode's fallback, an installerKey file, installerKeyFile in
		// conf, then conf two levels above the home directory, then home/conf, else the fallback.
		// A changeFlagFile sets change-on-login, which defaults to "No".
		if (!file.exists() || file.length() == 0) {
			String adminPass = null;
			String changeOnlogin = "No";
			String passForRunningFromSource = null;
			if (isInitOffline) {
				adminPass = "manage";
			}
			if(adminPass == null){
				//check for installer key
                try{
                    if(Files.exists(Paths.get(Server.getConfDir().getAbsolutePath(), "installerKey"))){
                        passForRunningFromSource = new String (Files.readAllBytes(Paths.get(Server.getConfDir().getAbsolutePath(), "installerKey")));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }finally{
                    // installerKey is deleted in finally whether or not reading it worked, so it
                    // is used at most once; the delete itself can throw out of load.
                    Files.deleteIfExists(Paths.get(Server.getConfDir().getAbsolutePath(), "installerKey"));
                }
				//If installerKey is present, use it
				if(passForRunningFromSource!=null && passForRunningFromSource.trim().length()>0){
					adminPass = passForRunningFromSource;
				}
				//check if password is exist in installerKeyFile
				else if(Files.exists(Paths.get(Server.getConfDir().getAbsolutePath(), "installerKeyFile"))){
						try{
							adminPass = new String (Files.readAllBytes(Paths.get(Server.getConfDir().getAbsolutePath(), "installerKeyFile")));
							if(Files.exists(Paths.get(Server.getConfDir().getAbsolutePath(), "changeFlagFile"))){
								changeOnlogin = new String (Files.readAllBytes(Paths.get(Server.getConfDir().getAbsolutePath(), "changeFlagFile")));
							}
							// Both key files are deleted after a successful read so the password
							// is not left on disk; a failure is only logged at debug level.
							Files.deleteIfExists(Paths.get(Server.getConfDir().getAbsolutePath(), "installerKeyFile"));
							Files.deleteIfExists(Paths.get(Server.getConfDir().getAbsolutePath(), "changeFlagFile"));
						}catch(Exception e){
							JournalLogger.logDebugPlus(4, 63,12);
						}
				}
				//If installerKeyFile is in the conf directory two levels above the server home, use it.
				else if (Files.exists(Paths.get(Server.getHomeDir().getAbsolutePath(),"..","..","conf", "installerKeyFile"))) {
					try {
						if(adminPass == null || adminPass.length() <=0){
							adminPass = new String (Files.readAllBytes(Paths.get(Server.getHomeDir().getAbsolutePath(),"..","..","conf","installerKeyFile")));
							changeOnlogin = new String (Files.readAllBytes(Paths.get(Server.getHomeDir().getAbsolutePath(),"..","..", "conf","changeFlagFile")));
						}
					} catch (Exception e) {
	                    JournalLogger.logDebugPlus(4, 64,24);	                    
					}
				} else	if (Files.exists(Paths.get(Server.getHomeDir().getAbsolutePath(),"conf", "installerKeyFile"))) {
					try {
						if(adminPass == null || adminPass.length() <=0){
							adminPass = new String (Files.readAllBytes(Paths.get(Server.getHomeDir().getAbsolutePath(),"conf","installerKeyFile")));
							changeOnlogin = new String (Files.readAllBytes(Paths.get(Server.getHomeDir().getAbsolutePath(),"conf", "changeFlagFile")));
						}
					} catch (Exception e) {
	                    JournalLogger.logDebugPlus(4, 64,24);	                    
					}
				} 
				
				if(adminPass == null){
					adminPass = "manage"; // Fallback default
				}
				
			}

            // Everybody is created before any user because addUser enrolls each new user into
            // allusers. Default joins Anonymous and is enabled, Administrator gets the password
            // and both admin groups, and Replicator and Developer start disabled.
            users = new HashMap();
            groups = new HashMap();
            allusers = addGroup("Everybody");
            replicateGroup = addGroup("Replicators");
            Group anonymousGroup = addGroup("Anonymous");
            defUser = addUser("Default");
            defUser.add(anonymousGroup);
            defUser.setEnabled(true);
            adminGroup = addGroup("Administrators");
            adminUser = addUser("Administrator");
            adminUser.setPassword(adminPass);
            adminUser.setChangeOnLogin(changeOnlogin);
            adminUser.add(adminGroup);
            adminUser.add(replicateGroup);
            adminUser.setEnabled(true);
            repUser = addUser("Replicator");
            repUser.add(replicateGroup);
            repUser.setEnabled(false);
            Group developerGroup = addGroup("Developers");
            devUser = addUser("Developer");
            devUser.add(developerGroup);
            devUser.setEnabled(false);
            // The seeded state is written at once, and the result of save becomes the result of
            // load.
            return save();
        }

        try {
            XMLCoder xc = new XMLCoder(true);
            xc.setUseOIDs(true);
            // Read with the same XMLCoder settings that save writes with, so the structure saved
            // under users, groups, allusers, adminUser and defUser round-trips.
            Values v = xc.readFromFile(file);
            users = ValuesUtil.getHashMap(v.getValues("users"));
            groups = ValuesUtil.getHashMap(v.getValues("groups"));
            allusers = (Group) v.get("allusers");
            defUser = (User) v.get("defUser");
            adminUser = (User) v.get("adminUser");
            // During init this runs before jndiInit, so only the local map answers these lookups.
            adminGroup = getGroup("Administrators");
            replicateGroup = getGroup("Replicators");
            // Files saved without an Anonymous group get one, with the default user added, and the
            // rewrite below saves it; any read error is logged and load returns false.
            if (!groups.containsKey("Anonymous")) {
                Group anonymousGroup = addGroup("Anonymous");
                defUser.add(anonymousGroup);
            }
            save();
            return true;
        } catch (Exception e) {
            Server.logError(e);
            JournalLogger.logCritical(5,24);
            return false;
        }
    }

    public static void setJNDIManager(String className) {
        ClassLoader origLoader = null;
        Class base_class, berkley_class;
        try {
            // Both the provider class and the interface are loaded through the server loader so
            // the assignability check compares classes from the same loader.
            base_class = ServerClassLoader.getCurrent().forName(className);
            berkley_class = ServerClassLoader.getCurrent().forName(gJNDIMgrName);
            origLoader = Thread.currentThread().getContextClassLoader();
            // The thread's context loader is switched to the server loader while the provider is
            // created and restored in finally.
            Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
            // A class that does not implement the interface is silently ignored, leaving
            // gJNDIManager unchanged.
            if (berkley_class.isAssignableFrom(base_class))
                gJNDIManager = (JNDIManagerIf)base_class.newInstance();
        }
        catch (ClassNotFoundException e1) {
            JournalLogger.logError(2, 24, className);
        }
        catch (java.lang.InstantiationException e2) {
            JournalLogger.logError(3, 24, e2.getMessage());
        }
        catch (IllegalAccessException e3) {
            JournalLogger.logError(3, 24, e3.getMessage());
        } finally {
            if (origLoader != null) Thread.currentThread().setContextClassLoader(origLoader);
        }
    }
    //Returns the directory context of the JNDI manager, if any
    public static Object getAlternateDirectory() {
    	return (gJNDIManager == null) ? null :gJNDIManager.getDirContext();
    }

    public static Values getConfiguration() {
    	return (gJNDIManager == null) ? new Values() : gJNDIManager.getConfiguration();
    }

    /**
     * Copies the groups into a new map, leaving out iLive groups.
     * 
     * @return Map without the iLive groups
     */
    private static Map removeILiveGroups() {
    	// Returns a new map without iLive groups; the local map itself is not changed. Iteration
    	// holds the groups lock.
    	if (groups == null)
    		return null;
    	
    	Map localGroups = new HashMap();
    	synchronized (groups) {
        	Iterator<String> i = groups.keySet().iterator();
        	
        	String groupName;
        	while (i.hasNext()) {
        		groupName = i.next();
        		
        		// The exclusion list is fetched again for every group name; a name containing any
        		// listed string anywhere counts as an iLive group.
        		String [] excludeGroupsList = ILiveUserManager.getILiveGroupsList();
        		
        		boolean isLiveGroupFound = false;
        		
        		for (String group : excludeGroupsList) {
        			if (groupName.indexOf(group) >= 0) {
        				isLiveGroupFound = true;
        			}
        		}
        		
        		if (!isLiveGroupFound) {
        			// Names that no listed string caught are still excluded when they match the
        			// staged-name pattern.
        			if (groupName.matches(ILIVE_GROUP_PATTERN)) {
        				isLiveGroupFound = true;
        			}
        		}
        		
        		if (!isLiveGroupFound) {
        			localGroups.put(groupName, groups.get(groupName));
        		}
        	}
    	}
    	
    	return localGroups;
    }
	
	public static boolean save() {
		try {
			// The group map written to disk excludes iLive groups, while users, allusers,
			// adminUser and defUser are written as they are.
			Map tempGroups = removeILiveGroups();
			
			XMLCoder xc = new XMLCoder(true);

			xc.setUseOIDs(true);

			// store hash maps as Values
			Object o[][] = { { "users", ValuesUtil.getValues(users) },
					{ "groups", ValuesUtil.getValues(tempGroups) }, { "allusers", allusers },
					{ "adminUser", adminUser }, { "defUser", defUser } };
			xc.writeToFile(file, new Values(o));
		} catch (Exception e) {
			// Failure is logged as critical and reported as false; the in-memory maps are kept.
			Server.logError(e);
			JournalLogger.logCritical(6, 24);
			return false;
		}
		return true;
	}

	public static Vector<IData> searchGroups(String provider, String searchString) {
		Vector results = new Vector();
		
		String groupname;
		Object searchStr;
		// A null, empty or "local" provider means local groups; listGroups() here also merges
		// directory groups when a directory is set.
		boolean isInternalGroups = provider == null || provider.equals("local") || provider.length() == 0;
		if (isInternalGroups) {
			// A blank search returns every group. Otherwise "adm" compiles as a regex and finds
			// "Administrators" anywhere in a name, while "[adm", which won't compile, falls back
			// to a plain prefix test.
			searchStr = getPattern(searchString);
			Enumeration grps = listGroups();
			while (grps.hasMoreElements()) {
				groupname = (String)grps.nextElement();
				if (searchString == null || searchString.trim().length() == 0)
					results.add(makeIData("local", "local", getMessage(Group), groupname));
				else if (match(searchStr, groupname))
					results.add(makeIData("local", "local", getMessage(Group), groupname));
			}
		} else {
			
			// An empty or "*" search string searches for all external groups
			if (searchString == null || searchString.length() == 0 || searchString.equals("*")) {
				// For directory searches null means "all", so empty and "*" both become null.
				searchString = null;
			}
			
			if (gJNDIManager != null) {
				long fCount = 0;
				
				if (gJNDIManager instanceof LDAPUserManagerV2) {
					Vector<IData> groups;

					// A term without a wildcard becomes a prefix search: "dev" is sent as "dev*".
					if (searchString != null && searchString.indexOf('*') < 0)
						searchString += "*";
		    		groups = gJNDIManager.searchGroups(searchString);
		    		
		    		Iterator<IData> iterator = groups.iterator();
		    		groupname = "";
		    		while (iterator.hasNext()) {
		    			IData iData = iterator.next();
							groupname = IDataUtil.getString(iData.getCursor(), "name");
							// Only names carrying a bracketed part are kept, and the text before
							// "[" is validated: "Devs[ou=x]" is checked as "Devs", but the
							// original entry is what gets added.
							if(groupname != null && groupname.length() > 0 && groupname.indexOf("[")!=-1 && groupname.indexOf("]")!=-1) {
								groupname = groupname.substring(0,groupname.indexOf("["));
								
								if (isValidGroupName(groupname)) {
									results.add(iData);
								}
						}
		    		}
					
				} else if (gJNDIManager instanceof CDSUserManager) {
					Vector<IData> groups;
		    		// The CDS manager gets the search term unchanged; directory types other than
		    		// LDAP V2 and CDS yield no results.
		    		groups = gJNDIManager.searchGroups(searchString);
		    		
		    		Iterator<IData> iterator = groups.iterator();
		    		groupname = "";
		    		
		    		while (iterator.hasNext()) {
		    			
		    			IData iData = iterator.next();
		    			groupname = IDataUtil.getString(iData.getCursor(), "name");
		    			if (isValidGroupName(groupname)) {
		    				results.add(iData);
						}
		    		}
				} 
			}
		}
		return results;
	}
	
	private static boolean isValidGroupName(String groupname) {
		// Group names that are null or contain a single quote are not valid.
		boolean isValid = true;
		if(groupname != null && groupname.indexOf("'") == -1) {
			isValid = true;
		} else {
			isValid = false;
		}
		return isValid;
	}
	
	private static Object getPattern(String searchString) {
		// Returns a compiled Pattern or a trimmed String, and match branches on which one it gets;
		// null or blank input comes back unchanged.
		if (searchString == null || searchString.trim().length() == 0)
			return searchString;
		try {
			return Pattern.compile(searchString.trim());
		} catch (Throwable t) {
			return searchString.trim();
		}
	}
	
	//  Based on getPattern this will match a pattern (find) or a string (startswith)
	private static boolean match(Object searchString, String name) {
		if (searchString instanceof Pattern) {
			Matcher matcher = ((Pattern) searchString).matcher(name);
			return matcher.find(); // this will match anywhere in the name
		}
		// The string form is a case-sensitive prefix test; callers skip match for blank terms, so
		// a null term never gets here.
		return name.startsWith((String) searchString);
	}

	public static IData makeIData(String dirId, String dirName, String type, String name) {
		return makeIData(dirId, dirName, type, name, null);
	}

	public static IData makeIData(String dirId, String dirName, String type, String name, String id) {
		IData data = IDataFactory.create();
		ValuesEmulator.put(data, "dirId", dirId);
		ValuesEmulator.put(data, "dirName", dirName);
		ValuesEmulator.put(data, "type", type);
		ValuesEmulator.put(data, "name", name);
		// The id key is left out entirely when id is null, so consumers must test whether it is
		// present.
		if (id != null) {
			ValuesEmulator.put(data, "id", id);
		}
		return data;
	}

	public static String[] getRoles() {
		String[] roles = null;
		// Null unless CDS is available and running.
		if (Features.isAvailable("CDS") && CDSUserManager.isRunning())
			roles = CDSUserManager.getRoles();
		return roles;
	}
	
	/**
	 * Return a User for the identity provider alias into which the token or userinfo
	 * claims map.
	 * 
	 * @param providername, The identity provider alias
	 * @param idTokenClaims, The principal token claims
	 * @param userInfoClaims, The userInfo endpoint claims
	 * @return users map claims to a locally configured account or null
	 *         if the authenticated users is not known to Integration Server.
	 */
	public static User getIdentityProviderUser(String providername, IData idTokenClaims, IData userInfoClaims){
		User providerUser = null;
		IData tokenClaims = idTokenClaims;
		IData userClaims = userInfoClaims;
		boolean more = false;
		
		// Missing claim sets are replaced by empty ones, so the loops below just find no matches.
		if(tokenClaims == null){
			tokenClaims = IDataFactory.create();
		}

		if(userClaims == null){
			userClaims = IDataFactory.create();
		}

		ArrayList<IDProviderUser> noClaimsUsers = new ArrayList<IDProviderUser>();
		// Match lists are cleared for each user, so only that user's own matched keys are counted.
		ArrayList<String> tokenMatch = new ArrayList<String>();
		ArrayList<String> infoMatch = new ArrayList<String>();
		// Candidates follow the iteration order of the local user map, and the first user whose
		// counts satisfy its match rules wins.
		IDProviderUser[] allUsers = getAllProviderUsers(providername);
		if(allUsers.length == 0)
			return null;

		IDataCursor tokens = tokenClaims.getCursor();
		IDataCursor infos = userClaims.getCursor();
		
		for(IDProviderUser u: allUsers){
			
			//collect users with no claims
			if(!u.hasIdTokenClaims() && !u.hasUserInfoClaims()){
				noClaimsUsers.add(u);
			}else{
				more=false;
				// The match lists are reused, so they must be cleared for each candidate;
				// otherwise keys matched by earlier users would inflate the counts.
				tokenMatch.clear();
				infoMatch.clear();
				if(u.hasIdTokenClaims()){
					//evaluate idtoken claims first
					for(more = tokens.first(); more; more = tokens.next()){
						String key = tokens.getKey();
						String value = tokens.getValue().toString();
						// Each claim value is compared through toString; the number of matched
						// keys, not the keys themselves, goes to tokenMatchAll and
						// userInfoMatchAll.
						if(u.hasIdTokenClaim(key, value)){
							tokenMatch.add(key);
						}
					}
				}
				
				if(u.hasUserInfoClaims()){
					//now evaluate userinfo claims
					for(more = infos.first(); more; more = infos.next()){
						String key = infos.getKey();
						String value = infos.getValue().toString();
						if(u.hasUserInfoClaim(key, value)){
							infoMatch.add(key);
						}
					}
				}
				
				if(tokenClaims == null){//no token claims, so just check userinfo
					if(userClaims == null){
						providerUser = null;
			} else {
						if(u.userInfoMatchAll(infoMatch.size())){
							providerUser = u;
							break;
						}
				}
				} else if(userClaims == null){//no userinfo claims so just check token
					if(u.tokenMatchAll(tokenMatch.size())){
						providerUser = u;
						break;
					}
			} else {
					// Both rules must pass. For example, a user needing two token claims is chosen
					// only when tokenMatch holds two keys and its userinfo rule also accepts
					// infoMatch's count.
					if(u.tokenMatchAll(tokenMatch.size()) && u.userInfoMatchAll(infoMatch.size())){
						providerUser = u;
						break;
					}
				}				
			}
		}

		// Cursors are released after the loop; break only leaves the loop, so this always runs.
		tokens.destroy();
		infos.destroy();

		if(providerUser == null){
			//no user matched the claims, so fall back to the first user without claims
			if(noClaimsUsers.size() > 0){
				// The first claimless user in map order is chosen; with none, null means the login
				// isn't mapped to a local account.
				providerUser = noClaimsUsers.get(0);
			}
		}
		
		return providerUser;
	}
		
	public static IDProviderUser[] getAllProviderUsers(String provider){
		List<IDProviderUser> pusers = new ArrayList<IDProviderUser>();
		User u;
		Iterator i = UserManager.users.keySet().iterator();
		while (i.hasNext()){
			String k = (String) i.next();
			// Each key is resolved through getUser, so the local entry is the one checked; only
			// users of the identity-provider class whose provider alias equals the argument are
			// kept.
			u = getUser(k);
			if(u instanceof IDProviderUser){
				IDProviderUser up = (IDProviderUser)u;
				if(up.getIdentityProvider().equals(provider))
					pusers.add(up);
			}
		}

		IDProviderUser[] users = new IDProviderUser[pusers.size()];
		pusers.toArray(users);
		return users;
	}

	/**
	 * Authenticates a user based on the user name and password.
	 * 
	 * @param username
	 * @param password
     * @throws LoginException
	 * @return user, null if the user can not be authenticated
	 */
    public static AuthnResult authenticateUser(String username, String password) throws LoginException {
        return authenticateUser(username, password, null);
    }
	
	/**
	 * Authenticates a user based on the user name and password, or on a token
	 * or SAML artifact passed as the password.
	 * 
	 * @param username
	 * @param password
	 * @param userCreds
     * @throws LoginException
	 * @return user, null if the user can not be authenticated
	 */
    public static AuthnResult authenticateUser(String username, String password, SagCredentials userCreds) throws LoginException {
        AuthnResult authnResult = null;
        boolean isEnabled = false;
        String id = null;
        boolean isRestRequest = false;
        Set<AuthType> authSet = new HashSet<>();
        ProtocolState state = null;
        // Protocol state exists only when the current invocation carries a ProtocolState; the
        // OAuth path and clearing the user name on failure depend on it.
        InvokeState currentState = InvokeState.getCurrentState();
        if (null != currentState && currentState.getProtocolInfoIf() instanceof ProtocolState) {
            state = (ProtocolState) currentState.getProtocolInfoIf();
        }
        String requestedResource = null;
        String uri = null;
        RADHandler handler = null;
        NSNode node = null;
        if (null != userCreds && userCreds instanceof ISCredentials && ((ISCredentials)userCreds).getHttpReqUrl() != null) {
            String url = ((ISCredentials) userCreds).getHttpReqUrl();
            uri = url;
            // Drops everything up to the first slash: "/rad/items" becomes "rad/items" and "a/b/c"
            // becomes "b/c".
            int idx = url.indexOf('/');
            if (idx == 0) {
                uri = url.substring(1);
            } else if (idx > 0) {
                uri = url.substring(idx + 1);
            }
            isRestRequest = RestSecurityManager.isRestRequest(url);
            if(isRestRequest) {
                handler = new RADHandler();
                node = Namespace.current().getNode(RestSecurityManager.getRadNamespace(uri));
                try {
                    // For REST requests the operation's allowed auth types drive every branch
                    // below; an AccessException clears the user name and returns null at once.
                    authSet = RestSecurityManager.getSecuritiesForOperation(node, handler, state, (ISCredentials) userCreds);
                } catch (AccessException e) {
                    if (state != null) {
                        state.setUserName(null);
                    }
                    return authnResult;
                }
            }
        }
        // The password holds the token. With OAuth allowed, the resource is method + "_" +
        // namespace + path template, e.g. "GET_" + namespace + "/items/{id}"; otherwise the URI
        // with slashes turned to colons, "rad/items" to "rad:items". With no request URL, no token
        // check is made.
        if ("access_token".equalsIgnoreCase(username) || "Bearer".equalsIgnoreCase(username)) {
            if (state != null && authSet.contains(AuthType.AUTH_OAUTH)) {
                try {
                    if(node instanceof NSProviderDescriptor) {
                        HTTPMethod method = HTTPMethod.valueOf(state.getRequestTypeAsString());
                        String requestUri = RequestUtil.getRequestPathFromUrl(state.getReqUrl());
                        NSProviderDescriptor rad = (NSProviderDescriptor)node;
                        Operation matchingOperation = rad.getMatchingOperation(requestUri, method);
                        requestedResource = state.getRequestTypeAsString() + "_" + RestSecurityManager.getRadNamespace(uri) + matchingOperation.getPath();
                        id = ResourceServer.handleToken(password, requestedResource);
                    } else {
                        ResourceOperation operation = handler.getMatchingResource(state);
                        requestedResource = state.getRequestTypeAsString() + "_" + RestSecurityManager.getRadNamespace(uri) + operation.getUrlTemplate();
                        id = ResourceServer.handleToken(password, requestedResource);
                    }
                } catch (NotFoundException | MethodNotAllowedException | InvalidRequestException | UnsupportedOperationException e) {
                    // When no matching operation is found, the user name is cleared and id stays
                    // null, so the call ends without a result.
                    state.setUserName(null);
                }
            } else {
                if (uri != null) id = ResourceServer.handleToken(password, uri.replace('/', ':'));
            }
        } else if (authSet.contains(AuthType.AUTH_DIGEST)) {
            boolean isAllowDigestAuth = false;
            // Digest login needs both the operation to allow digest and the user to allow it; on
            // success the credentials take the digest identity as their user name.
            User user = getUser(username);
            ISCredentials isCredentials = (ISCredentials) userCreds;
            if (user != null) {
                isAllowDigestAuth = user.isAllowDigestAuth();
            }

            if (isAllowDigestAuth) {
                id = DigestAuthenticator.authenticate(isCredentials);

                if (id == null) {
                    JournalLogger.logDebugPlus(4, 51, 12);
                } else {
                    userCreds.setUserName(id);
                }
            }
        } else if (SamlUtils.SAMLART_STRING.equals(username)) {
                    // The password carries the SAML artifact; an empty artifact fails at once. The
                    // artifact is logged only as asterisks.
                    if (password == null || password.length() == 0) { return null; }

                    try {
                        id = SamlUtils.getLoginName(password);
                        JournalLogger.log(10, 12, 6, new Object[] { "********", id } );
                    } catch (Exception e) {
                        JournalLogger.logWarning(11, 12, new Object[] { "********", e.getLocalizedMessage() });
                }
        } else {
            // A REST operation that lacks basic auth refuses it only when it allows no
            // authentication or its securities mismatch; in other cases it falls through to a
            // password check.
            if (isRestRequest && !authSet.contains(AuthType.AUTH_BASIC)) {
                // refuse basic authentication if the operation allows no authentication or the securities mismatch
                if (authSet.contains(AuthType.AUTH_NONE) || authSet.contains(AuthType.Auth_MISMATCH)) {
                    return null;
                } // otherwise, continue with basic auth against internal wM user, JNDI provider or LDAP server
            }
            // A qualified name replaces the plain one unless CDS is the directory, and it is used
            // for the cache, the lookup and the caching below.
            if (userCreds instanceof com.wm.app.b2b.server.auth.ISCredentials &&
                ((com.wm.app.b2b.server.auth.ISCredentials) userCreds).isUseQualifiedName() &&
                !(gJNDIManager instanceof CDSUserManager)) username = userCreds.getQualifiedName();

            User cachedUser = null;
            try {
                // The cache is checked first; an algorithm error is treated as a miss, and a
                // cached user that is now disabled falls through to a full check.
                cachedUser = AuthnCacheManager.getInstance().getCached(username, password);
            } catch (NoSuchAlgorithmException ignore) {
                //  If NSA exeception is thrown, cache simply remain null
            }
            if (cachedUser != null && cachedUser.isEnabled()) {
                return new AuthnResult(cachedUser.getName(), cachedUser);
            } else {
                User user = getUser(username);

                // if the user did not exist already, but now exists,
                // maybe we added some oauth client users
                if (user == null && OAuthUtil.checkAndCreateOAuthClientUser(username, password)) {
                    user = getUser(username);
                }

                if (user != null) {
                    isEnabled = user.isEnabled();
                } else {
                    // Unknown users count as enabled so the disabled-user log at the end is not
                    // written for names that simply don't exist.
                    isEnabled = true;
                }
                // Identity-provider users cannot sign in with a password.
                if (user == null || !isEnabled || (user instanceof IDProviderUser)) {
                    // unknown user can not be authenticated
                } else if (user.getSource() == 1 && user.checkPassword(password)) {
                    authnResult = new AuthnResult(username, user);
                } else if (user.getSource() == 4) {
                    User authenticatedUser = CDSUserManager.getInstance().authenticateUser(username, password);
                    authnResult = createAuthnResult(authenticatedUser);
                } else {
                    User localUser = getLocalUser(username);
                    boolean checkLocalUsername = Config.getBooleanProperty( true, "watt.server.ldap.checkLocalUserInLDAP");
                    // LDAP V2 User Manager
                    if (!StringUtils.equals(username, "_admin")
                            && (checkLocalUsername || localUser == null)) {
                        LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
                        if (lum != null)
                        	authnResult = createAuthnResult(lum.authenticateUser(username, password, user));
                        }
                    }
            }

            // Only a successful result for an enabled user is cached; any other outcome clears the
            // cached entry so an old success can't keep working.
            if (AuthnCacheManager.isCachingEnabled() && authnResult != null &&  authnResult.getAuthenticatedUser() != null && authnResult.getAuthenticatedUser().isEnabled()) {
                try {
                    AuthnCacheManager.getInstance().cache(username, password, authnResult.getAuthenticatedUser());
    }  catch (Exception e) {
                    Server.logError(e);
                }
            } else if (AuthnCacheManager.isCachingEnabled()) {
                AuthnCacheManager.getInstance().clearCache(username);
                }
            }

        // Token, digest and SAML results carry only the resolved id, which takes precedence over
        // any user result.
        if(id != null) {
            return new AuthnResult(id);
        }
        if(authnResult != null) {
            return authnResult;
        }

        // Reached when no result was produced; a false isEnabled adds the disabled-user journal
        // entry before returning null.
        if (!isEnabled) {
            // Journal log user is disabled
            JournalLogger.log(9999, 12, 7, "Basic authentication is failing because user " + username + " is disabled.");
        }

        return null;
    }
 	
  	private static AuthnResult createAuthnResult(User user) {
 		// Wraps a user from an external check; null stays null so the caller sees a failed login.
 		if (user != null) {
 		    return new AuthnResult(user);
                }
               return null;
           }
    
	/* 
	* Add the group to the allow list of the ACL if it is not included yet.
	* @param aclName - WmAdmin
	* @param groupName - Administrators
	* @return rtnFlag the status of the addition of the group to the acl.
	*/
	public static boolean addGroupToISAcl(String aclName, String groupName){
		// Blank arguments are logged and give false. A missing ACL or group also gives false; a
		// group already allowed gives true without saving, and a newly added one saves the ACLs
		// first.
		if (aclName == null || aclName.length() == 0)
			JournalLogger.logError(13, 24, "aclName");
		else if (groupName == null || groupName.length() == 0)
			JournalLogger.logError(13, 24, "groupName");
		else {
			boolean rtnFlag = false;
			try {
				ACLGroup aclgroup = ACLManager.getGroup(aclName);
				if (aclgroup == null) {
					JournalLogger.logError(14, 24, groupName, aclName);
					return rtnFlag;
				}

				Group group = UserManager.getGroup(groupName);
				if (group == null) {
					JournalLogger.logError(15, 24, groupName, aclName);
					return rtnFlag;
				}

				if (aclgroup.allows(group)) {
					JournalLogger.logDebugPlus(5, 16, 24, new String[] { groupName, aclName });
					rtnFlag = true;
				} else {
					aclgroup.addAllow(group);
					ACLManager.save();
					JournalLogger.logDebugPlus(5, 17, 24, new String[] { groupName, aclName });
					rtnFlag = true;
				}
			} catch (Throwable t) {
				// Any error while adding or saving is logged and reported as false.
				JournalLogger.logError(18, 24, new Object[] { groupName, aclName, t.getLocalizedMessage() });
				Server.logError(t);
				rtnFlag = false;
			}

			return rtnFlag;
		}

		return false;
	}

	/*
	 * For each WM user account update the Password History entry
	 * and save the users.
	 */
  public static void updatePasswordHistoryForWmUsers() {

	  // Covers only the names listUsers returns under the current local-only setting; one save at
	  // the end writes all the updated histories.
	  Enumeration users = UserManager.listUsers();
	  while(users.hasMoreElements()) {
		  String userName = (String)users.nextElement();
		  User userObj = UserManager.getUser(userName);
		  userObj.getPasswordHistory().update();
	  }
	  // save to activate changes
	  UserManager.save();
  }
  
  public static User getAdminUser() {

	  // Take the first member of the administrators group
	  User admin = null;
	  // The admin is the first name in the Administrators group's membership list, so which
	  // account is returned depends on that list's order.
	  Group adminGroup = UserManager.getAdminGroup();
	  if (adminGroup != null) {
		  Vector names = adminGroup.membershipNames();
		  if (names != null && !names.isEmpty()) {
			  String name = (String) names.firstElement();
			  if (name != null) {
				  admin = UserManager.getUser(name);
			  }
		  }
	  }
	  // Callers get an exception instead of null when the group is missing, empty or its first
	  // member can't be resolved.
	  if (admin == null)
		  throw new IllegalStateException ("No Administrator user");
	  return admin;
  }
     
}
