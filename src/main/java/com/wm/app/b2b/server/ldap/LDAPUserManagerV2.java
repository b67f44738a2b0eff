/*
 * Keeps an ordered list of configured LDAP servers, a cache of users who were looked up or
 * authenticated, and a name-to-LGroup map, and persists all three to one XML file through
 * IDataXMLCoder. Calls that change the configuration write a security audit entry when the
 * security log is on, then call saveSettings, which first drops groups no ACL refers to and then
 * rewrites the file. User lookups, binds and membership checks walk the server list from index 0
 * upward, so list position is priority. initialize or initializeOffline must run first: it sets
 * the singleton and the file, then loads settings, which may migrate an old properties-format
 * file.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.JNDIManagerIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * This class implements a user manager based on LDAP.
 */
public class LDAPUserManagerV2 implements JNDIManagerIf, IDataCodable, IDataPortable {

    /** Singleton instance. */
    private static LDAPUserManagerV2 gSingleton;

    /**
     * Event category passed with every security audit entry this class writes.
     */
    private final static String secEventType = "AUTHENTICATION";

    private final static String SUCCESS = "SUCCESS";

    /**
     * Resolved through the server's resources in initialize; initializeOffline takes a File from
     * its caller instead.
     */
    private static final String LDAP_CONFIG_FILE = "ldap.cnf";
	
    /** Gets the singleton instance. */
    public static LDAPUserManagerV2 getInstance() {
        // Null before initialize or initializeOffline succeeds and again after shutdown.
        return gSingleton;
    }

    /**
     * Set only by initialize or initializeOffline; every load and save dereferences it, so those
     * must run before any other call.
     */
    private File ldapConfigFile = null;

    // Cache default size and TTL (1 hour)
    public static final int DEFAULT_CACHE_SIZE = 10;
    /**
     * 60*60*1000 = 3,600,000 ms, used as the user cache TTL when the loaded data has no CacheTTL.
     */
    public static final long DEFAULT_CACHE_TTL = 60*60*1000;//millis (1 hour)

    // default credentials TTL (ms - set to 1 hour)
    public static final long DEFAULT_CRED_TTL = 60*60*1000;
    
    /**
     * Index 0 is the highest priority and is tried first by authenticateUser, getUser, bind and
     * isMember. Null until setFromData runs, and setFromData may replace the whole vector.
     */
    private Vector<ConfiguredServer> gConfiguredServers;

    // credentials TTL (ms - set to 1 hour)
    private long gCacheExpire = DEFAULT_CRED_TTL;

    /**
     * Transient and keyed by username; each setFromData call builds a new empty cache from
     * CacheSize and CacheTTL.
     */
    private transient PCache gCache;

    // credentials TTL in milliseconds
    public long getCacheExpire() {
        // Kept apart from the user cache TTL; in this class it is only persisted under
        // CacheExpire, never read for expiry.
        return gCacheExpire;
    }

    /**
     * Audits old and new values only when they differ, but saves the file on every call.
     */
    public synchronized void setCacheExpire(long millis) {
        long currCacheExpire = gCacheExpire;
        gCacheExpire = millis;
        if(currCacheExpire != millis) {
            if(AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog(secEventType, "177", SUCCESS,
                    new Object[] { currCacheExpire, millis });
            }
        }
        saveSettings();
    }

    /**
     * Appended at the end, so a new server starts with the lowest priority.
     */
    public synchronized void addConfiguredServer(ConfiguredServer cs) {
        debug("LUM.addConfiguredServer: " + cs);
        gConfiguredServers.addElement(cs);
        // audit log the configuration change
        if (AuditLogManager.isSecurityLogEnabled()) {
            Values vvv = new Values();
            // Renders the server's full settings as text for the audit entry.
            String data = Values.use(cs.getAsData()).toString();
            AuditLogManager.securityLog(secEventType, "172", SUCCESS,
                                        new Object[] {cs.getURL(), data }); 
        }
        saveSettings();
    }

    /**
     * Does not touch the list: it only audits and saves, so changes already made to cs reach the
     * file only if cs is one of the listed servers.
     */
    public synchronized void updateConfiguredServer(ConfiguredServer cs) {
        debug("LUM.updateConfiguredServer: " + cs);
        // audit log the configuration change
        if (AuditLogManager.isSecurityLogEnabled()) {
            Values vvv = new Values();
            String data = Values.use(cs.getAsData()).toString();
            AuditLogManager.securityLog(secEventType, "174", SUCCESS,
                                        new Object[] {cs.getURL(), data });
        }
        saveSettings();
    }

    /**
     * Out-of-range indexes return null rather than throwing.
     */
    public synchronized ConfiguredServer getConfiguredServer(int i) {
        debug("LUM.getConfiguredServer: " + i);
        if( i < 0 ||  i >= gConfiguredServers.size()) {
            debug("LUM.getConfiguredServer: no such configured server: " + i);
            return null;
        }
        return (ConfiguredServer) gConfiguredServers.elementAt(i);
    }

    public synchronized void deleteConfiguredServer(int i) {
        debug("LUM.deleteConfiguredServer: " + i);
        if( i < 0 ||  i >= gConfiguredServers.size()) {
            debug("LUM.deleteConfiguredServer: no such configured server: " + i);
            return;
        }
        ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.elementAt(i);
        // audit log the configuration change
        if (AuditLogManager.isSecurityLogEnabled() && AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "173", SUCCESS,
                                        new Object[] {  (cs.getURL()) });
        }
        // The server is cleaned up before removal; servers after index i shift down by one place.
        cs.cleanup();
        cs = null;
        gConfiguredServers.removeElementAt(i);
        saveSettings();
    }

    /**
     * Swaps with the neighbour above; for example, with [A,B,C], increasePriority(2) gives
     * [A,C,B]. Index 0 and bad indexes are left alone and not saved.
     */
    public synchronized void increasePriority(int i) {
        debug("LUM.increasePriority: " + i);
        if( i < 0 ||  i >= gConfiguredServers.size()) {
            debug("LUM.increasePriority: no such configured server: " + i);
            return;
        }
        if( i == 0) {
            debug("LUM.increasePriority: already top priority");
            return;
        }
        ConfiguredServer csA = (ConfiguredServer) gConfiguredServers.elementAt(i);
        ConfiguredServer csB = (ConfiguredServer) gConfiguredServers.elementAt(i-1);
        // swap with the server above
        gConfiguredServers.setElementAt(csB, i);       
        gConfiguredServers.setElementAt(csA, i-1);       
        saveSettings();
    }
    
    /**
     * Swaps with the neighbour below; for example, with [A,B,C], decreasePriority(0) gives
     * [B,A,C]. The last index is left as is.
     */
    public synchronized void decreasePriority(int i) {
        debug("LUM.decreasePriority: " + i);
        if( i < 0 ||  i >= gConfiguredServers.size()) {
            debug("LUM.decreasePriority: no such configured server: " + i);
            return;
        }
        if( i+1 == gConfiguredServers.size()) {
            debug("LUM.decreasePriority: already lowest priority");
            return;
        }
        ConfiguredServer csA = (ConfiguredServer) gConfiguredServers.elementAt(i);
        ConfiguredServer csB = (ConfiguredServer) gConfiguredServers.elementAt(i+1);
        // swap with the server below
        gConfiguredServers.setElementAt(csB, i);       
        gConfiguredServers.setElementAt(csA, i+1);       
        saveSettings();
    }


    /** <P>Loads the configuration from persistence. */
    private void loadSettings() {
        // The old-provider check comes before the file read because migration needs the file in
        // its old properties form.
        debug("LUM.loadSettings");

        // if there's an old-style LDAPUserManager configured, upgrade from it
        String s = (String) Config.getProperty("watt.server.jndi.provider");
        if(s != null && s.equals("com.wm.app.b2b.server.LDAPUserManager")) {
            if(upgradeFromOldLUM()) {  // will also save settings, if successful
                return;
            }
        }

        // When the file is absent, data is null, so setFromData applies defaults and its save
        // creates the file.
        IData data = getFormDataFromConfigFile();
        setFromData(data);
    }

    /**
     * Returns null when the file is missing or cannot be decoded; errors are logged, not thrown.
     */
    private IData getFormDataFromConfigFile() {
        IData data = null;
        try {
            IDataXMLCoder coder = new IDataXMLCoder();
            File f = ldapConfigFile;
            if(f.exists()) {
                data = coder.readFromFile(f);
            }
            debug("LUM.loadSettings: " + data);
        } catch (IOException e) {
            JournalLogger.logError(2, 2, e.getLocalizedMessage());
            debug(e);
        } catch (Throwable e) {
            JournalLogger.logError(2, 2, e.getLocalizedMessage());
            debug(e);
        }
        return data;
    }

    /**
     * Returns true only after a complete migration; on false, loadSettings reads the same file
     * with the XML coder. The provider property is switched before any check, so it stays switched
     * even when this returns false.
     */
    private boolean upgradeFromOldLUM() {
        // switch the provider to this class first
        Config.setProperty("watt.server.jndi.provider", "com.wm.app.b2b.server.ldap.LDAPUserManagerV2");

        File ldapConf =ldapConfigFile;

        // is there an ldap.cnf in the old LUM format?
        if(!ldapConf.exists()) {
            return false;
        }

        // The old format is a plain Java properties file.
        Properties props = new Properties();
        try {
            FileInputStream fis = new FileInputStream(ldapConf);
            props.load(fis);
            fis.close();
        } catch (Exception e) {
            debug(e);
            return false;
        }    

        // carry these globals over into Config
        String[] saved = new String[] { 
            "watt.server.ldap.DNescapeChars",
            "watt.server.ldap.DNescapePairs",
            "watt.server.ldap.DNstripQuotes",
            "watt.server.ldap.DNescapeURL"
        };
        // Each of the four escape settings is copied to Config as found, including absent ones.
        for (int i = 0; i < saved.length; i++) {
            Config.setProperty(saved[i], props.get(saved[i]));
        }

        JournalLogger.logInfo(29, 2);

        String url = (String) props.get("watt.server.ldap.server");
        String root = (String) props.get("watt.server.ldap.directoryRoot");
        String uidp = (String) props.get("watt.server.ldap.attr.userId");
        String memp = (String) props.get("watt.server.ldap.attr.member");
        String uroot = (String) props.get("watt.server.ldap.userRoot");

        String prin = (String) props.get("watt.server.ldap.security.principal");
        String cred = (String) props.get("watt.server.ldap.security.credential");

        // Missing core settings are only logged; the migration still builds a server from whatever
        // values exist.
        if(url == null || url.length() == 0 ||
            uidp == null || uidp.length() == 0 ||
            memp == null || memp.length() == 0) {
            JournalLogger.logError(30, 2);
            // log only and continue
        }
        // the old provider url held only the server part, so look up the
        // directory root and append its DN to the url
        if(root != null) {
            try {
                Hashtable env = new Hashtable();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                // Connects with the old server-only URL so the root can be resolved to its full
                // DN.
                env.put(Context.PROVIDER_URL, url);
                DirContext ctx = new InitialDirContext(env);
                DirContext c = (DirContext) ctx.lookup(root);
                String ns = c.getNameInNamespace();
                // the old provider (url) was just the server portion, so extract it and
                // add DN to it to get what we need here
                int idx=url.indexOf('/',8);
                if(idx == -1) {
                    url += "/" + ns;
                }
                else {
                    url = url.substring(0, idx+1) + ns;
                }
                JournalLogger.logInfo(31, 2, new Object[] { url });
            } catch (NamingException e) {
                debug(e);
                // A failed lookup aborts the migration before anything is saved.
                return false;
            }
        }
        // Resets the cache to defaults, creates an empty server list if none exists, and saves,
        // which overwrites the old properties file; props were already read, so nothing is lost.
        setFromData(null);  // start from the default settings
        // now convert what we have left into a configured server
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter("url", url);
        c.insertAfter("prin", prin);
        c.insertAfter("cred", cred);
        c.insertAfter("uidprop", uidp);
        c.insertAfter("userrootdn", uroot);
        c.insertAfter("mattr", memp);
        // Cursor is released before the data is handed to the new server.
        c.destroy();
        ConfiguredServer cs = new ConfiguredServer();
        cs.setFromData(data);

        // also saves the settings
        addConfiguredServer(cs);

        // carry the old group settings over into groups
        String gidp = (String) props.get("watt.server.ldap.attr.groupId");
        // Without a group id attribute, the user id attribute is used.
        if(gidp == null) {
            gidp = uidp;  // default to the user id attribute
        }
        String groot = (String) props.get("watt.server.ldap.groupRoot");
        String gfilt = (String) props.get("watt.server.ldap.groupFilter");

        // ask the new configured server to list the groups
        IData grdata = cs.findGroups(groot, gfilt, gidp);
        c = grdata.getCursor();
        while(c.next()) {
            String groupName = c.getKey();
            String groupdn = (String) c.getValue();
            // Each migrated group is tied to the new server's UUID; addGroup saves after every
            // group.
            LGroup group = new LGroup(groupName, groupdn, cs.getUUID());
            addGroup(group);
        }
        c.destroy();

        JournalLogger.logInfo(32, 2);
        return true;
    }


    /** <P>Saves the configuration to persistence. */
    private void saveSettings() {
        // Pruning runs on every save, so gGroups written to the file holds only groups that ACLs
        // refer to. Write failures are logged and swallowed.
        debug("LUM.saveSettings");
        pruneGroups();
        try {
            IDataXMLCoder coder = new IDataXMLCoder();
            File f = ldapConfigFile;
            coder.writeToFile(f, getAsData());
        } catch (IOException e) {
            JournalLogger.logError(3, 2, e.getLocalizedMessage());
            debug(e);
        }
    }

    // cache size

    public synchronized void setCacheSize(int size) {
        // Audits only on an actual change, but applies the capacity and saves every time.
        debug("LUM.setCacheSize: " + size);
        if(getCacheSize() != size) {
            if(AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog(secEventType, "175", SUCCESS,
                    new Object[] { getCacheSize(), size });
            }
        }
        gCache.setCapacity(size);
        saveSettings();
    }

    public int getCacheSize() {
        return gCache.getCapacity();
    }

    // cache TTL

    public synchronized void setCacheTTL(long ttl) {
        debug("LUM.setCacheTTL: " + ttl);
        if(getCacheTTL() != ttl) {
            if(AuditLogManager.isSecurityLogEnabled()) {
                AuditLogManager.securityLog(secEventType, "176", SUCCESS,
                    new Object[] { getCacheTTL(), ttl });
            }
        }
        gCache.setTTL(ttl);
        saveSettings();
    }

    /**
     * Empties the user cache only; nothing is saved, and size and TTL are kept.
     */
    public synchronized void clearCache() {
        gCache.clear();
    }

    public long getCacheTTL() {
        return gCache.getTTL();
    }

    /**
     * Retrieves the settings of this object as an IData object.
     */
    public synchronized IData getAsData() {
        // Numeric settings are stored as Long because setFromData casts them back to Long. Servers
        // are written as an IData[] of their own data, and the gGroups object itself goes under
        // Groups.
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter("CacheSize",  new Long(getCacheSize()));
        c.insertAfter("CacheTTL",  new Long(getCacheTTL()));
        c.insertAfter("CacheExpire",  new Long(getCacheExpire()));
        List<IData> configServerList = new ArrayList<IData>();
        for (ConfiguredServer configServer : gConfiguredServers) {
        	configServerList.add(configServer.getAsData());
		}
        c.insertAfter("ConfiguredServers", configServerList.toArray(new IData[configServerList.size()]));
        c.insertAfter("Groups", gGroups);

        c.destroy();
        return data;
    }

    /**
     * Sets values for this object from an IData object.
     */
    public synchronized void setFromData(IData data) {
        // Keys missing from data keep their defaults; CacheExpire keeps its current value when
        // absent. A null data applies defaults alone.
        debug("LUM.setFromData: " + data);
        int cacheSize = DEFAULT_CACHE_SIZE;
        long cacheTTL = DEFAULT_CACHE_TTL;
        // no caching, for now, of group memberships, lookup membership on each check
        if(data != null) {
            IDataCursor c = data.getCursor();
            if(c.first("CacheSize")) {
                // Assumes a Long value, as getAsData writes it.
                cacheSize = ((Long) c.getValue()).intValue();
            }
            if(c.first("CacheTTL")) {
                cacheTTL = ((Long) c.getValue()).longValue();
            }
            if(c.first("CacheExpire")) {
                gCacheExpire = ((Long) c.getValue()).longValue();
            }
            if(c.first("ConfiguredServers")) {
            	Object value = c.getValue();
            	// A Vector is taken as the server list as it stands; an IData[] is converted entry
            	// by entry into new ConfiguredServer objects.
            	if (value instanceof Vector) {
            		gConfiguredServers = (Vector)value;
            	} else if (value instanceof IData[]) {
            		gConfiguredServers = new Vector<ConfiguredServer>();
            		IData[] configuredServers = (IData[])value;
            		for (IData configuredServerAsData : configuredServers) {
            			ConfiguredServer server = new ConfiguredServer();
            			server.setFromData(configuredServerAsData);
            			gConfiguredServers.add(server);
					}
            	}
            }
            if(c.first("Groups")) {
                gGroups = (IData) c.getValue();
            }
            c.destroy();
        }
        // Always a new, empty cache, so every reload forgets cached users.
        gCache = PCacheFactory.create(cacheSize, cacheTTL);
        // Keeps the list non-null when neither the data nor an earlier call supplied servers.
        if(gConfiguredServers == null) {
            gConfiguredServers = new Vector<ConfiguredServer>();
        }
        // Loading also writes the file back, which prunes unreferenced groups on every load.
        saveSettings();
    }

    /**
     * Sets values for this object from an IData object.
     */
    public void setIData(IData idata) {
        // A full reload: rebuilds the cache and rewrites the file.
        setFromData(idata);
    }

    /**
     * Gets the pipeline associated with this object as an IData object.
     */

    public IData getIData() {
        return getAsData();
    }
    
    /** Initializes the User Manager. */
    public synchronized boolean initialize() {
        // A second initialization is refused while a singleton exists; the singleton is set before
        // loading settings.
        if (gSingleton != null) return false;

        JournalLogger.logInfo(1, 2);
        gSingleton = this;
        ldapConfigFile = Server.getResources().getConfigFile(LDAP_CONFIG_FILE);
        loadSettings();
        return true;
    }

    /**
     * Reads the given file directly and skips the old-provider migration check.
     */
    public synchronized boolean initializeOffline(File configFile) {
        if (gSingleton != null) return false;

        JournalLogger.logInfo(1, 2);
        gSingleton = this;
        ldapConfigFile = configFile;
        IData data = getFormDataFromConfigFile();
        setFromData(data);
        return true;
    }
    

    /** Shuts down the User Manager. */
    public synchronized void shutdown() {
        // Saves before clearing the singleton, so initialize can run again afterward.
        saveSettings();
        gSingleton = null;
        JournalLogger.logInfo(4, 2);
    }

    /**
     * Tries servers in priority order and stops at the first that resolves the uid and accepts the
     * password. A server whose lookup returns null gets no bind attempt. On success the LUser,
     * with the email from the lookup, replaces any cached entry for username; null means no server
     * accepted the user.
     */
    public LUser authenticateUser(String username, String guess) {
        LUser user = null;
        Iterator servers = gConfiguredServers.listIterator();
        boolean found = false;
        while(servers.hasNext() && found == false) {
           ConfiguredServer server = (ConfiguredServer)servers.next();
           Map<String,String> result = server.getDNFromUid(username);
           String dn = null;
           if(result != null) {
               dn = result.get("dn");
               found = server.bind(dn, guess);
           }
           // dn logs as null when the lookup on this server found nothing.
           String logMessage = "User \"" + username + "\" with dn =\"" + dn + "\" bound to \"" + server.getURL() + "\"? " + found;
           JournalLogger.logDebug(0, 2, logMessage);
           if(found == true) {
               user = new LUser(username, dn, server);
               user.setEmail(result.get("email"));
               gCache.put(username, user);
           }
        }
        return user;
    }
    
    /**
     * Uses the DN and server UUID stored on the user, which getUser sets. Without a UUID, or when
     * no server matches it case-insensitively or its bind fails, this falls back to the full
     * search in the two-argument form.
     */
    public LUser authenticateUser(String username, String guess, User user) {
        LUser user1 = null;
        boolean found = false;
        String dn = (String) user.getProperty("ldap.user.dn");
        ConfiguredServer server = null;
        String uuid = (String) user.getProperty("ldap.user.configuredserver.id");
		if (uuid == null || uuid.equals("")) {
		    //User did not have any previous relationship with any ldap. Go ahead with normal bind.
		    return authenticateUser(username, guess);
		}
        // Check which server it was built against
        Iterator servers = gConfiguredServers.listIterator();
        while(servers.hasNext()) {
           server = (ConfiguredServer)servers.next();
           if(server.getUUID().equalsIgnoreCase(uuid)) {
        	   found = server.bind(dn, guess);
        	   break;
           }
        }
        if(found == true) {
              String logMessage = "User \"" + username + "\" with dn =\"" + dn + "\" bound to \"" + server.getURL() + "\"? " + found;
              JournalLogger.logDebug(0, 2, logMessage);
              user1 = new LUser(username, dn, server);
              // The email comes from the given user, not from a new directory lookup.
              user1.setEmail(user.getEmail());
              gCache.put(username, user1);
              return user1;
        } else {
    		//The user is working across 2 separate ldap servers and may not be found with the built server.
    		//So lets try a normal bind.
    		return authenticateUser(username, guess);
       }
    }
    /**
     * Gets the named LUser.
     */
    public User getUser(String name) {
        // Checked once so the debug strings are built only when they will be logged.
        boolean db = debugEnabled();
        if(db) {
            debug("LUM.getUser: " + name);
        }
        // The cache is consulted first, so a cached user is returned without contacting any
        // server.
        LUser u = (LUser) gCache.get(name);
        if (u == null) {
            if(db) {
                debug("LUM.getUser: not cached: " + name);
            }
            // With no servers, an uncached user cannot be resolved; a warning is logged and null
            // returned.
            if( (gConfiguredServers == null) || (gConfiguredServers.size() == 0)) {
                JournalLogger.logWarning(5, 2);
                return null;
            }
            // First server in priority order that yields a DN wins.
            for (int i=0; i < gConfiguredServers.size(); i++){
                String dn = null;
                ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.elementAt(i);
                Map<String,String> result = cs.getDNFromUid(name);
                if(result != null) {
                     dn = (String) result.get("dn");
                }
                if(dn != null) {
                    u = new LUser(name, dn, cs);
                    u.setEmail(result.get("email"));
                    // These two properties are what the three-argument authenticateUser reads to
                    // pick a server and DN.
                    u.setProperty("ldap.user.configuredserver.id", cs.getUUID());
                    u.setProperty("ldap.user.dn", dn);
                    break;
                }
            }
            // Users not found are not cached, so each later lookup queries every server again.
            if(u != null) {
                gCache.put(name, u);
            }
        } else {
            if(db) {
                debug("LUM.getUser: cached: " + name);
            }
        }
        if(db) {
            debug("LUM.getUser: " + name + " returning: " + u);
        }
        return u;
    }

    /**
     * Tries def first, then every other server in priority order, skipping def by identity. A null
     * dn or guess returns false before any server is contacted.
     */
    protected boolean bind(ConfiguredServer def, String dn, String guess) {
        boolean db = debugEnabled();
        if(db){ 
            debug("LUM.bind: dn=" + dn + ", pw" + (guess == null ? "=null" : ".length=" + guess.length()));
        }
        if(dn == null || guess == null) {
            return false;
        }
        if(def != null) {
            if(def.bind(dn, guess)) {
                return true;
            }
        }
        // Reached only after def failed or was null.
        if( (gConfiguredServers == null) || (gConfiguredServers.size() == 0)) {
            JournalLogger.logWarning(5, 2);
            return false;
        }
        for (int i=0; i < gConfiguredServers.size(); i++) {
            ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.elementAt(i);
            if(cs != def) {
                if(cs.bind(dn, guess)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same order as bind: def first, then the other servers in priority order; true on the first
     * server reporting membership.
     */
    protected boolean isMember(ConfiguredServer def, LUser user, LGroup group) {
        boolean db = debugEnabled();
        if(db) {
            debug("LUM.isMember: user=" + user + ", group=" + group);
        }
        if(user == null || group == null) {
            return false;
        }
        if(def != null) {
            if(def.isMember(user, group)) {
                return true;
            }
        }
        if( (gConfiguredServers == null) || (gConfiguredServers.size() == 0)) {
            JournalLogger.logWarning(5, 2);
            return false;
        }
        for (int i=0; i < gConfiguredServers.size(); i++){
            ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.elementAt(i);
            if(cs != def) {
                if(cs.isMember(user, group)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Not implemented by design; always returns null.
     */
    public Enumeration listUsers() {
        debug("LUM.listUsers: this method not implemented by design.");
        return null;
    }
    
    /**
     * Lists the LDAP users matching the search string via configured servers.
     */
    public Map<String,String> listLDAPUsers(String searchString) {
        Map<String,String> userMap = new HashMap<String,String>();
        if(gConfiguredServers == null) {
            return userMap;
        }
        try{
            for (int i=0; i < gConfiguredServers.size(); i++) {
                ConfiguredServer cs = (ConfiguredServer)gConfiguredServers.get(i);
                String serverAlias = cs.getURL();
                List<String> users = cs.listUsers(searchString);
                for(int count = 0; count < users.size(); count++) {
                    String userId = (String)users.get(count);
                    if( !userMap.containsKey(userId)) {
                        userMap.put(userId, serverAlias);
                    }
                }
            }
        } catch (Exception e) {
            JournalLogger.logError(40, 2, e.getLocalizedMessage());
            Server.logError(e);
        }
        return userMap;
    }


    /**
     * Lists all LDAP users available via configured servers.
     */
    public HashMap listLDAPUsers() {
        HashMap map = new HashMap();
        if(gConfiguredServers == null) {
            return map;
        }
        try{
            for (int i=0; i < gConfiguredServers.size(); i++) {
                ConfiguredServer cs = (ConfiguredServer)gConfiguredServers.get(i);
                String serverAlias = cs.getURL();
                ArrayList users = cs.listUsers();
                for(int count = 0; count < users.size(); count++) {
                    String userId = (String)users.get(count);
                    if( !map.containsKey(userId)) {
                        map.put(userId, serverAlias);
                    }
                }
            }
        } catch (Exception e) {
            JournalLogger.logError(40, 2, e.getLocalizedMessage());
            debug(e);
        }
        return map;
    }

    /**
     * Group name to LGroup, persisted under Groups; each save keeps only names whose "LDAP/" +
     * name appears in ACLManager's group set.
     */
    private IData gGroups = IDataFactory.create();

    /**
     * Gets the named Group from cache.
     */
    public synchronized Group getGroup(String name) {
        debug("LUM.getGroup: " + name);
        IDataCursor c = gGroups.getCursor();
        LGroup g = null;
        if(c.first(name)) {
            g = (LGroup) c.getValue();
            // A cached group is marked with source 3 before being returned.
            if(g != null && g.getSource() != 3) {
                g.setSource(3);
            }
        }
        c.destroy();
        debug("LUM.getGroup: " + name + " returns " + g);
        return g;
    }
    
    /**
     * With mapGroup, a cache miss is resolved by name. If the name has no "[", the groups found
     * for it replace name with their "name" value; the last result wins. A name of the form
     * "group[dn]" is then split, cached and written to the file; otherwise null is returned.
     */
    public synchronized Group getGroup(String name, boolean mapGroup) {
    	if(!mapGroup) {
    		return getGroup(name);
    	}
        debug("LUM.getGroup: " + name);
        String groupName = name;
        IDataCursor c = gGroups.getCursor();
        LGroup g = null;
        if(c.first(groupName)) {
            g = (LGroup) c.getValue();
            c.destroy();
        }else{
        	String DN = "";
        	int len = groupName.indexOf("[");
        	if(len < 0){
        		//Group mapping is enabled, check if the name is already same as DN, If yes, do not search the group from LDAP
        		Vector<IData> list = searchGroups(groupName);
        		for(int i=0;i<list.size();i++){
        			IData grp = (IData)list.get(i);
            		IDataCursor cr = grp.getCursor();
            		if(cr.first("name")) {
            			name = (String)cr.getValue();
            			cr.destroy();
            		}
        		}
        	}

        	// In case the group lookup is trying to designate that this is an LDAP group with the way we do things by appending the DN
        	// we must parse out the DN as well as the corresponding group
            len = name.indexOf("[");
            // Example: "Admins[cn=Admins|o=corp]" gives groupName "Admins" and DN
            // "cn=Admins,o=corp"; the last character is assumed to be the closing bracket and is
            // dropped.
            if(len >= 0){
            	groupName = name.substring(0,len);
            	DN = name.substring(len+1,name.length()-1);
            	DN = DN.replace('|', ',');
            	
            	g = new LGroup(groupName, DN);  
                // Inserted under the new group's own name into the shared group map.
                c.insertAfter(g.getName(), g);
                c.destroy();
                
                // Persist to ldap.cnf file
                try {
                    // Writes the file directly instead of calling saveSettings, so this write does
                    // not prune groups.
                    IDataXMLCoder coder = new IDataXMLCoder();
                    File f = ldapConfigFile;
                    coder.writeToFile(f, getAsData());
                } catch (IOException e) {
                    JournalLogger.logError(3, 2, e.getLocalizedMessage());
                    debug(e);
                }
            }
        }
        debug("LUM.getGroup: " + name + " returns " + g);
        return g;
    }

    /**
     * Adds or replaces a group in the cache.
     */
    protected synchronized void addGroup(LGroup group) {
        // Replaces an entry of the same name or appends a new one. The save that follows prunes,
        // so the group survives only if an ACL refers to "LDAP/" + name, or if ACLManager returns
        // null.
        debug("LUM.addGroup: " + group.getName());
        IDataCursor c = gGroups.getCursor();
        if(c.first(group.getName())) {
            c.setValue(group);
        }
        else {
            c.insertAfter(group.getName(), group);
        }
        c.destroy();
        saveSettings();
    }

    private void pruneGroups() {
        // A null group set leaves the map untouched rather than emptying it.
        HashSet allgroups = ACLManager.getAllGroups();
        if(allgroups == null) {
            return;
        }
        IDataCursor c = gGroups.getCursor();
        while(c.next()) {
            String k = "LDAP/" + c.getKey();
            if(!allgroups.contains(k)) {
                debug("LUM.pruneGroups: LGroup " + k + " isn't mapped to any ACL, so it is being removed from the group cache.");
                c.delete();
                // step back so the following next() doesn't skip an entry
                if(!c.previous()) {
                    c.home();
                }
            }
        }
        c.destroy();
    }


    /**
     * Not implemented by design; always returns null.
     */
    public Enumeration listGroups() {
        debug("LUM.listGroups: this method not implemented by design.");
        return null;
    }

    /**
     * Not implemented by design; always returns null.
     */
    public DirContext getDirContext() {
        debug("LUM.getDirContext: this method not implemented by design.");
        return null;
    }

    /**
     * Not implemented by design; always returns null.
     */
    public Values getConfiguration() {
        debug("LUM.getConfiguration: this method not implemented by design.");
        return null;
    }



    /** Finds roles that match the search string. */
    public Vector<IData> searchGroups(String searchString) {
        // Results from all servers are concatenated in priority order with no duplicate removal;
        // an exception ends the loop and the partial list is returned.
        Vector<IData> groups_roles = new Vector<IData>();
        try{
            for (int i=0; i < gConfiguredServers.size(); i++) {
                ConfiguredServer cs = (ConfiguredServer)gConfiguredServers.get(i);
                Vector<IData> list = cs.searchGroups(searchString);
                if(list != null) {
                    groups_roles.addAll(list);
                }
            }
        } catch (Exception e) {
            JournalLogger.logError(41, 2, e.getLocalizedMessage());
            debug(e);
        }
        return groups_roles;
    }

    /** Finds roles that match the search string. */
    private List<LGroup> getLGroups(String searchString) {
        // Only search results whose name carries a "[dn]" suffix become LGroups, each tagged with
        // the UUID of the server that returned it.
        List<LGroup> groups_roles = new ArrayList<LGroup>();
        try{
            for (int i=0; i < gConfiguredServers.size(); i++) {
                ConfiguredServer cs = (ConfiguredServer)gConfiguredServers.get(i);
                Vector<IData> list = cs.searchGroups(searchString);
                if(list != null) {
                    for(int ii=0;ii<list.size();ii++){
                        IData grp = (IData)list.get(ii);
                        IDataCursor cr = grp.getCursor();
                        if(cr.first("name")) {
                            String name = (String)cr.getValue();
                            cr.destroy();
                            int len = name.indexOf("[");
                            if(len >= 0){
                                String groupName = name.substring(0,len);
                                String DN = name.substring(len+1,name.length()-1);
                                DN = DN.replace('|', ',');
                                LGroup grp_entry = new LGroup(groupName, DN, cs.getUUID());
                                groups_roles.add(grp_entry);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            JournalLogger.logError(41, 2, e.getLocalizedMessage());
            debug(e);
        }
        return groups_roles;
    }
    
    /**
     * Returns the first match by server priority, or null when nothing matched.
     */
    public LGroup searchGroup(String searchString) {
    	List<LGroup> lGrp = getLGroups(searchString);
    	if(lGrp != null && !lGrp.isEmpty()) {
    		LGroup g = lGrp.get(0);
    		return g;
    	}
    	return null;
    }
    
    /** Writes the string to the journal log if debug logging is enabled. */
    public static void debug(String s) {
        // Level 10 output; whether it appears is decided by JournalLogger, and debugEnabled
        // reports the same check.
        JournalLogger.log(0, 2, 10, s);
    }

    /** Writes the throwable to the journal log if debug logging is enabled. */
    public static void debug(Throwable t) {
        // The stack trace is rendered into a string so it goes through the same log call.
        StringWriter sw = new StringWriter();
        PrintWriter wr = new PrintWriter(sw);
        t.printStackTrace(wr);
        debug(sw.toString());
    }

    /** Writes the string to the journal log. */
    public static void error(String s) {
        JournalLogger.log(0, 2, 1, s);
    }

    /** Writes the throwable to the journal log. */
    public static void error(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter wr = new PrintWriter(sw);
        t.printStackTrace(wr);
        error(sw.toString());
    }
    
    /** Checks to see if debug logging is enabled. */
    public static boolean debugEnabled() {
        // Callers use this to skip building costly debug strings.
        return JournalLogger.isLogEnabled(2, 10);
    }
    
    public Vector<ConfiguredServer> getConfiguredServers(){
    	// Returns the internal vector itself, so a caller's changes alter priority order without
    	// any save or audit entry.
    	return gConfiguredServers;
    }
    
    public List<String> getUserGroups(LUser user){
    	// Concatenates each server's groups for the user in priority order; duplicates across
    	// servers are kept, and with no servers the list is empty.
    	List<String> groups = new ArrayList<String>();
    	if( (gConfiguredServers != null) && (gConfiguredServers.size() != 0)) {
            for (int i=0; i < gConfiguredServers.size(); i++){
                ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.elementAt(i);
                List<String> userGroups = cs.retrieveAllGroupsForUser(user);
                if(userGroups != null && !userGroups.isEmpty()) {
                    groups.addAll(userGroups);
                }
            }
        }
    	return groups;
    }
}
