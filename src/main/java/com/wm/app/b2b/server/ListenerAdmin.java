package com.wm.app.b2b.server;

import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.PortQuiesceHandler;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ListenerAdmin provides administration capabilities for listeners, including a set of factory methods.  Services
 * that wish to provide listener capabilities must provide an implementation of {@link ListenerFactory}. That
 * implementation must then be registered via the {@link #registerFactory(ListenerFactory, Package)} method.
 * <p>
 * As with the ListenerManager, this class (and implementation) is centralized somewhat and not generally
 * available to third party developers (certain methods are marked as @exclude indicating that they are 
 * outside the scope of the published interface).
 * 
 * @exclude
 * @see com.wm.app.b2b.server.ListenerFactory
 * @see com.wm.app.b2b.server.ServerListenerIf
 * @see com.wm.app.b2b.server.ListenerManager 
 */
public class ListenerAdmin
{
	 /**
     * @undocumented
     */
	static final boolean DEBUG = false; 

	/*
	 * These strings are used in the audit logging:
	 * PORTS - the audit category of the operation.
	 * SUCCESS - This represents the action status
	 */
	private static final String PORTS = "PORTS";
	private static final String SUCCESS = "SUCCESS";
	
    /**
     * Filename for default listeners configuration file. Each package will have
     * their own listeners configuration file.
     * @undocumented
     */
    public static final String LISTENERS_CNF = "listeners.cnf";

    /**
     * The primary listener of the server. There can only be one at a time.
     * 
     * @undocumented
     */
    static ServerListenerIf PrimaryListener = null;

    /**
     * Checked by init(); when set, the listener managers are not recreated.
     * 
     * @undocumented
     */
    static boolean Initialized = false;

    /**
     * A place holder to store all the available listener managers. The manager for
     * each package is stored in a hash table with the package name as the key and
     * ListenerManager as the value.
     */
    static Hashtable<String, ListenerManager> Managers = null;

    /**
     * Primary listener property name
     * @undocumented
     */
    public static final String PRIMARY_LISTENER_PROPERTY = "watt.net.primaryListener";

    /**
     * Primary HTTP listener property name
     * @undocumented
     */
    public static final String PRIMARY_HTTP_LISTENER_PROPERTY = "watt.server.port";

    /**
     * Primary HTTP listener binding address property name
     * @undocumented
     */
    public static final String PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY = "watt.server.bindingAddress";

    /**
     * Primary HTTPS listener property name
     * @undocumented
     */
    public static final String PRIMARY_HTTPS_LISTENER_PROPERTY = "watt.server.securePort";

    
    /**
     * The port handler registered with the quiesce mode manager.
     * 
     * @undocumented
     */
    static PortQuiesceHandler portHandler = null;

    /**
     * This class holds the reference to the quiesce mode manager.
     * 
     * @undocumented
     */
    static QuiesceModeManager quiesceManager = null;

    /**
     * Initializes the listener administration.
     * Should only be called at server startup time.
     */
    public static void init()
    {
    	// The quiesce handler is created and registered on every call, before the Initialized
    	// check, so a repeated init() registers another handler even though the managers are kept.
    	portHandler = new PortQuiesceHandler();
        quiesceManager = QuiesceModeManager.getInstance();
        quiesceManager.registerHandler(portHandler);

		// Initialized is never set to true here; only shutdown() resets it. As written, every call
		// recreates Managers and drops any managers already registered.
		if (Initialized) 
		    return; 
	
	    // Every other method dereferences Managers without a null check, so init() must run before
	    // any of them.
	    Managers = new Hashtable<String, ListenerManager>();
    }

    /**
     * @undocumented
     * @param pkgName the package name
     */
    public static void processPackage(String pkgName) {
	    if (pkgName == null || pkgName.length() == 0) return;
	    // Delegates with restart set to false, so the configuration is loaded but no listeners are
	    // started.
	    processPackage(PackageManager.getPackage(pkgName), false);
    }

    /**
     * @undocumented
     * Load the listeners configuration for a package.
     * 
     * @param pkg     the package to load
     * @param restart should we also start the listeners?
     */
    static void processPackage(Package pkg, boolean restart)
    {
        if (pkg == null) return;

	File config = getListenerConfigFile(pkg.getName());
	// A non-empty config file on a disabled package is only logged at debug level. Its listeners
	// are neither loaded nor started.
	if (config.exists() && config.length() > 0 && !pkg.getState().isEnabled()) 
	    JournalLogger.logDebugPlus(2, 14, 70, pkg.getName());
	if (!config.exists()) return;
	if (!pkg.getState().isEnabled()) return;

	// This creates a manager on demand, so every enabled package with a config file ends up in
	// Managers even if the file defines nothing.
	ListenerManager mgr = getListenerManager(pkg.getName());
	mgr.load();
	if (restart) mgr.startListeners();
    }


    /**
     * @undocumented
     */
    static void removePackage(Package pkg)
    {
        if (pkg == null) return;
        removePackage(pkg.getName());
    }

    /**
     * @undocumented<br>
     * Called as a package is unregistered.
     * 
     * @param pkgName  the name of the package to remove (unregister)
     */
    static void removePackage(String pkgName)
    {
	if (pkgName == null || pkgName.length() == 0) return;
	if (!Managers.containsKey(pkgName)) return;
	// The manager is removed from the map before its listeners are stopped, so lookups no longer
	// find it while it shuts down.
	ListenerManager mgr = Managers.remove(pkgName);
	mgr.stopListeners();

	// Runs after the listeners are stopped, as the last step of unregistering the package.
	mgr.removeSystemTaskForEmailOAuth();
    }

    /**
     * @undocumented<br>
     * Retrieves the listener manager for the specified package. If the manager
     * doesn't exist, a new one is created.
     * 
     * @param pkgName the name of the package
     * @return the listener manager
     */
    public static ListenerManager getListenerManager(String pkgName)
    {
        // Not synchronized. Two threads that miss on the same name can each create a manager, and
        // the later put replaces the earlier one.
        ListenerManager mgr = (ListenerManager)Managers.get(pkgName);
        if (mgr == null) {
            mgr = new ListenerManager(pkgName);
            // The config directory is created as a side effect if it does not exist yet.
            mgr.setConfigLocation(getListenerConfigFile(pkgName));
            Managers.put(mgr.getName(), mgr);
        }

        return mgr;
    }

    /**
     * @undocumented<br>
     * Hands the listener to the listener manager of the root package,
     * indicating that this listener is required for bootstrapping.
     * 
     * @param listener the listener to bootstrap
     */
    public static void bootstrapListener(ServerListenerIf listener)
    {
        // Bootstrap listeners always belong to WmRoot. The load call runs before the handoff so
        // the manager's saved state is in place when the listener arrives.
        ListenerManager mgr = getListenerManager("WmRoot");
		mgr.load();
        mgr.bootstrapListener(listener);
    }

    /**
     * @undocumented<br>
     * Instructs all listener managers to start listeners for all installed
     * packages.  Generally called when all packages have been registered with
     * the package manager.
     */
    public static void packageStartListeners()
    {
        if (PackageManager.gOffline) 
	    return;

        // The keys are copied into an array first, so changes to the manifests during the loop do
        // not disturb the iteration.
        String[] packages = PackageManager.gManifests.keySet().stream().toArray(String[]::new);
		for (int i = 0; i < packages.length; i++) {			
			String pkgName = packages[i];
			// startup packages that actually exist
			if (pkgName == null || pkgName.length() == 0) continue;
			if (!PackageManager.doLoadPkg(packages[i])) continue;

			// Do not start any listeners for packages held by the quiesce handler.
			if (PackageManager.quiesceHandler.isEnabledPackage(pkgName)) continue ;

			Package pkg =  PackageManager.getPackage(pkgName);

			// Continue only if the package actually exists.
			if (pkg == null) continue;

			File config = getListenerConfigFile(pkg.getName());
			// A package without a listeners.cnf gets no manager created here at all.
			if (pkg.getState().isEnabled() && config.exists()) {
				ListenerManager mgr = getListenerManager(pkgName);
				mgr.startListeners();
			} 
		}
	}

    /**
     * @undocumented<br>
     * Adds a listener to the specified package. The package must be registered prior
     * to adding the listener.
     *
     * @param listener the listener to be registered 
     * @param pkgName  name of the package to associate the listener with
     * 
     * @exception Exception an error occurred
     */
    public static void registerListener(ServerListenerIf listener, String pkgName) throws Exception
    {
        // Only a null name is rejected here. An empty or unknown name fails at the lookup below
        // with PKG_NOT_EXIST.
        if (pkgName == null) throw new LocalizedException(ServerExceptionBundle.class, 
					    				ServerExceptionBundle.NO_PKGNAME_SPECIFIED, "");
	Package aPackage = PackageManager.getPackage(pkgName);
        if (aPackage == null) {
            throw new LocalizedException(
                              ServerExceptionBundle.class.getName(), 
                              ServerExceptionBundle.PKG_NOT_EXIST,
                              new Object[] {pkgName},
                              ServerExceptionBundle.class.getClassLoader());
        }
        registerListener(listener, aPackage);
    }

    /**
     * @undocumented<br>
     * Adds a listener to the specified package. The package must be registered prior
     * to adding the listener.
     *
     * @param listener the listener to be registered 
     * @param pkg      the owning package
     * 
     * @exception Exception an error occurred
     */
    public static void registerListener(ServerListenerIf listener, Package pkg) throws Exception 
    {
        if (listener == null) 
	    throw new LocalizedException(ServerExceptionBundle.class, 
					 ServerExceptionBundle.NO_LISTENER_SPECIFIED, "");

		if (pkg == null) 
	    throw new LocalizedException(ServerExceptionBundle.class, 
					 ServerExceptionBundle.NO_PKG_SPECIFIED, "");

		JournalLogger.logDebugPlus(3, 15, 70, listener.getKey());

		// Warning if the alias is not unique
		boolean uniqueAlias = isUniqueAlias(listener.getPortAlias(), listener);
		// A duplicate alias does not throw. The listener is silently not registered and only a
		// warning is logged, so callers cannot tell it failed from the return value.
		if(uniqueAlias == true){

			ListenerManager mgr = getListenerManager(pkg.getName());
			mgr.load();
		
			mgr.registerListener(listener);
			// The first registered listener whose protocol contains "http" (so "https" as well)
			// becomes primary. setPrimaryListener can throw if that listener fails
			// validatePortForPrimary, and the exception propagates out of registerListener.
			if (PrimaryListener == null && listener.getProtocol().toLowerCase().indexOf("http") != -1)
				setPrimaryListener(listener);
	      
		}else{
			 JournalLogger.logWarning(30, 70
						,new Object[] { listener.getProtocol(), Integer.valueOf(listener.getPort()), listener.getPortAlias()});
		}
    }

    /**
     * Retrieves an enabled listener for the specified key. If no such listener
     * exists, null is returned.
     * @undocumented
     *
     * @param key the unique key for the listener
     * @return null if not found or if no key is given
     */
    public static ServerListenerIf getListener(String key)
    {
        if (key == null) return null;

        // Only managers holding an enabled listener under this key are searched. A disabled
        // listener yields null even though it is registered.
        ListenerManager mgr = getManagerByEnabledListener(key);

        ServerListenerIf listener = null;
        if (mgr != null) { 
            listener = mgr.getListener(key);
        }

        return listener;
    }
    
    /**
     * Retrieves a listener from a specified package for the specified key. 
     * If no such listener exists, null is returned.
     * @undocumented
     *
     * @param key the unique key for the listener
     * @param pkgName the name of the package
     * @return null if not found or if no key is given
     */
    public static ServerListenerIf getListener(String key, String pkgName)
    {
        if (key == null || pkgName == null) return null;

        // No manager is created for an unknown package; the method returns null instead.
        ListenerManager mgr = (ListenerManager)Managers.get(pkgName);
        if (mgr == null)
            return null;
        
        return mgr.getListener(key);
    }


    /**
     * Retrieves a listener for the specified alias name. 
     * @undocumented
     *
     * @param portAliasName String portAlias Name 
     * @return null if not found
     */
    public static ServerListenerIf getListenerByAlias(String portAliasName)
    {
    	if (portAliasName == null) return null;
    
    	ServerListenerIf[] listeners = listListeners();
    	ServerListenerIf aliasListener = null;
    	if (listeners == null) return null;
    	// Returns the first match in Hashtable enumeration order. That order is unspecified, so if
    	// duplicate aliases exist, which one is returned is not defined.
    	for (ServerListenerIf listener : listeners)
    	{
    		if(portAliasName.equals(listener.getPortAlias())){
    			aliasListener = listener;
    			break;
    		}
    	}
    	return aliasListener;
    }
    
    /**
     * Updates information about a listener for the specified service. This method can be used to 
     * allow the service to make modifications to its listener.
     * @undocumented
     *
     * @param listener the listener with changes
     * @param pkgName the name of the package
     */
    public static void updateListener(ServerListenerIf listener, String pkgName) {
        if (listener == null) return;
        if (pkgName == null) {
		JournalLogger.logDebugPlus(2, 19, 70, listener.getKey(), "No package name specified");
	}
        // A null package name is logged and still passed on. getPackage is then called with null
        // and the overload below handles a null result.
        updateListener(listener, PackageManager.getPackage(pkgName));

    }

    /**
     * Updates information about a listener for the specified service. This method can be used to 
     * allow the service to make modifications to its listener.
     * @undocumented
     *
     * @param listener the listener with changes
     * @param pkg the package object 
     */
    public static void updateListener(ServerListenerIf listener, Package pkg) {
        if (listener == null) return;
        if (pkg == null) {
		JournalLogger.logDebugPlus(2, 19, 70, listener.getKey(), "No package name specified");
		return;
	}

        // mgr is null if the package never had a manager, and the save calls below would then
        // throw a NullPointerException.
        ListenerManager mgr = (ListenerManager)Managers.get(pkg.getName());

	boolean success = false;
	// In quiesce mode only this listener's instances are saved. Otherwise the whole manager
	// configuration is saved.
	if (quiesceManager.isQuiesceMode()) {
	    // In Quiesce mode save all the instances with the listener.
	    if (mgr.save(listener)) 
		success = true;
	} else {
	    if (mgr.save()) 
		success = true;
	}

	if (!success)
	    // Log that saving the listener failed
	    JournalLogger.logDebugPlus(2, 9, 70, listener.getKey());
    }

    /**
     * Re-registers a listener for a service. This is used to re-register a listener and
     * assign new values.
     *
     * @param oldListener the current listener
     * @param oldPkg      the package name of the current listener
     * @param newListener the new listener
     * @param newPkg      the name for the new listener
     * 
     * @undocumented
     * @exception Exception an error occurred
     */
    public static void reregisterListener(ServerListenerIf oldListener, String oldPkg, ServerListenerIf newListener, String newPkg) throws Exception {

	String oldKey = oldListener.getKey();
	String newKey = newListener.getKey();

	// The port access settings are read before unregistering, because unregistering may discard
	// them. The manager for oldPkg must exist or this throws.
	ListenerManager mgr = (ListenerManager)Managers.get(oldPkg);
	Values portAccess = mgr.getPortAccess(oldKey);

	unregisterListener(oldKey, oldPkg);
	registerListener(newListener, newPkg);
	
	// Example: when the key changes from "HTTPListener@5555" to "HTTPListener@6666", the stored
	// access entry is rekeyed to match the new listener.
	if (!oldKey.equals(newKey)) 
	    portAccess.put("key", newKey);
	
	// Save and cache the access settings with the new package's manager
	mgr = (ListenerManager)Managers.get(newPkg);
	// If registerListener skipped the listener because its alias was not unique, the new package
	// may still have no manager, and this throws.
	mgr.saveSvcAccess(portAccess);
	mgr.cacheSvcAccessForListener(portAccess);
    }

    
    /**
     *  Unregisters a listener for the specified service.
     *
     * @param key the key for the listener
     * @param pkgName  the name of the package that owns the listener
     * 
     * @exception Exception an error occurred
     */
    public static void unregisterListener(String key, String pkgName) throws Exception {
        if (key == null)
	    throw new LocalizedException(ServerExceptionBundle.class, 
					 ServerExceptionBundle.NO_LISTENER_SPECIFIED, "");

		if (pkgName == null)
	    throw new LocalizedException(ServerExceptionBundle.class, 
					 ServerExceptionBundle.NO_PKG_SPECIFIED, "");

        ListenerManager mgr = (ListenerManager)Managers.get(pkgName);
        // If the package has no manager, nothing happens and no error is raised.
        if (mgr != null) mgr.unregisterListener(key);
    }

    /**
     * @undocumented
     *
     * @param listener the listener to remove
     * @param pkgName  the package name
     *
     * @exception Exception an error occurred
     */
    public static void unregisterListener(ServerListenerIf listener, String pkgName) throws Exception {
        if (listener == null) return;
        unregisterListener(listener.getKey(), pkgName);
    }

    /**
     * Unregisters a listener for the specified service. 
     *
     * @param listener the listener to remove
     * @param pkg the package object that owns the listener
     * 
     * @exception Exception an error occurred
     */
    public static void unregisterListener(ServerListenerIf listener, Package pkg) throws Exception 
    {
        if (listener == null) 
				throw new LocalizedException(ServerExceptionBundle.class, 
					 ServerExceptionBundle.NO_LISTENER_SPECIFIED, "");

	    if (pkg == null) 
				throw new LocalizedException(ServerExceptionBundle.class, 
										ServerExceptionBundle.NO_PKG_SPECIFIED, "");

        unregisterListener(listener.getKey(), pkg.getName());
    }

    /**
     * Provides a list of all registered listeners.
     * @undocumented
     *
     * @return a list of the listeners (or null)
     * @see com.wm.app.b2b.server.ServerListenerIf
     * @see #listListeners(String)
     * 
     */
    public static ServerListenerIf[] listListeners()
    {
	return listListeners(null);
    }

    /**
     * Provides a list of all registered listeners of the given type.
     * @undocumented
     *
     * @param listenerType the listener type to match (case-insensitive), or null for all listeners
     * @return a list of the listeners (or null)
     * @see com.wm.app.b2b.server.ServerListenerIf
     * @see #listListeners()
     * 
     */
    public static ServerListenerIf[] listListeners(String listenerType)
    {
        // Returns null rather than an empty array when nothing matches, so callers must check for
        // null.
        if (Managers.size() == 0) return null;

        Vector<ServerListenerIf> v = new Vector<ServerListenerIf>();
        Enumeration<ListenerManager> e = Managers.elements();
        while (e.hasMoreElements()) {
            ListenerManager mgr = (ListenerManager)e.nextElement();
            ServerListenerIf[] list = mgr.listListeners();
            if (list == null || list.length <= 0) 
				continue;
            for (int i = 0; i < list.length; i++)
                if(listenerType == null || isListenerType(list[i], listenerType))
					v.addElement(list[i]);
        }

        if (v.size() == 0) return null;

        ServerListenerIf[] list = new ServerListenerIf[v.size()];
        v.copyInto(list);

        return list;
    }

    /**
     * @undocumented<br>
     * Checks to see if the port alias is unique. Ignores the
     * listener itself (if provided).
     * 
     * <p>Generally called before saving a new or existing listener.
     *
     * @param alias the port alias to check
     * @param itself the listener being saved, or null
     * @return true if the alias is unique, false otherwise
     */
    public static boolean isUniqueAlias(String alias, ServerListenerIf itself) {

		ServerListenerIf[] listeners = listListeners();
		// The listener list is fetched before the alias is checked. A blank or null alias always
		// counts as unique.
		if (alias == null || alias.trim().length() == 0 || 
			listeners == null || listeners.length == 0)
	    	return true;

		for (int i=0; i<listeners.length; i++) {
			// The listener being saved is skipped either by identity or by the same key, package
			// and protocol, so an edited copy of itself does not clash.
			if (itself != null && 
				(itself == listeners[i] ||
				(itself.getKey().equals(listeners[i].getKey()) &&
				itself.getPackage().equals(listeners[i].getPackage()) &&
				itself.getProtocol().equals(listeners[i].getProtocol())))) {
						continue;
			}

			// Only the candidate alias is trimmed. Stored aliases are compared exactly as they
			// are.
			if (alias.trim().equals(listeners[i].getPortAlias()))
				return false;
		}

		return true;
    }

    /**
     * @undocumented<br>
     * Checks to see if the port number is unique.
     * 
     * <p>Generally called before saving a new or existing listener.
     *
     * @param port the port number to check
     * @param externalPort the external (proxy) port, or null
     * @return true if the port is unique, false otherwise
     */
    public static boolean isUniquePort(String port, String externalPort)
    {
        if (port == null || port.trim().length() == 0)
	        return true;

        ServerListenerIf[] listeners = listListeners();
        if (listeners == null || listeners.length == 0)
	    return true;

        for (int i=0; i<listeners.length; i++)
        {
            // If the existing listener has a proxy port, the external port decides.
			// Internal regular listeners on the same port are skipped.
		    
			if (port.trim().equals(String.valueOf(listeners[i].getPort()))) 
            {
				Values properties = listeners[i].getProperties();
				// The result is decided by the first listener on the same port that has a
				// proxyPort. It is unique only if both external ports are equal, and any later
				// listeners are not checked.
				if (properties.getString("proxyPort") != null && externalPort != null) {
					
					if (!externalPort.equals(properties.getString("proxyPort"))) {
						return false;
					} else {
					return true;
					}
					
				} else if(!"regularinternal".equalsIgnoreCase(properties.getString("listenerType"))) {
					return false;
				}
            }
         }
         return true;
    }

    /**
     * Adds a listener factory to the specified package.
     * @undocumented
     *
     * @param fac the factory
     * @param pkgName the package name
     * 
     * @exception Exception an error occurred
     */
    public static void registerFactory(ListenerFactory fac, String pkgName) throws Exception
    {
        if (pkgName == null) throw new LocalizedException(ServerExceptionBundle.class, 
					    ServerExceptionBundle.NO_PKGNAME_SPECIFIED, "");
        registerFactory(fac, PackageManager.getPackage(pkgName));
    }

    /**
     * Adds a listener factory to the specified package. A factory key can only be
     * registered by one package.
     *
     * @param fac the factory
     * @param pkg the package object
     *
     * @exception Exception an error occurred
     */
    public static void registerFactory(ListenerFactory fac, Package pkg) throws Exception 
    {
        if (fac == null) 
	    throw new LocalizedException(ServerExceptionBundle.class, 
					 ServerExceptionBundle.NO_LISTENER_FACT_SPECIFIED, "");

	if (pkg == null) 
	    throw new LocalizedException(ServerExceptionBundle.class, 
					 ServerExceptionBundle.NO_PKG_SPECIFIED, "");
	
	// A factory key may belong to only one package. A second registration throws, even when it
	// comes from the same package.
	ListenerManager mgr = getManagerByFactory(fac.getKey());
	if (mgr != null) {
	    Object[] args = {fac.getKey(), mgr.getName()};
	    throw new LocalizedException(ServerExceptionBundle.class, 
					 ServerExceptionBundle.LISTENER_FACT_REGED, "", args);
	}

	JournalLogger.logDebugPlus(3, 16, 70, fac.getName());
        mgr = getListenerManager(pkg.getName());
	mgr.registerFactory(fac);
    }

    /**
     * @undocumented<br>
     * Removes a factory from the listener registry.
     *
     * @param key the key for the factory to remove
     */
    public static void unregisterFactory(String key)
    {
        if (key == null) return;
        // Managers is keyed by package name, so the manager is found by the factory it holds.
        ListenerManager mgr = getManagerByFactory(key); 
        if (mgr != null) mgr.unregisterFactory(key); 
    }

    /**
     * @undocumented<br>
     * Removes a factory from the listener registry.
     */
    public static void unregisterFactory(ListenerFactory fac)
    {
        if (fac == null) return;
        // This passes the factory's key to the key-based overload.
        unregisterFactory(fac.getKey());
    }

    /**
     * @undocumented<br>
     * Retrieves the factory associated with the specified key.
     *
     * @param key the key associated with the listener
     * @return the factory or null
     */
    public static ListenerFactory getFactory(String key)
    {
        if (key == null) return null;

        // Strip the trailing "S" so that an HTTPS key maps to the HTTP factory.
        if (key.endsWith("HTTPS"))
        {
            // Only the final character is dropped. Example: "HTTPS" becomes "HTTP", and "FTPHTTPS"
            // becomes "FTPHTTP".
            key = key.substring(0, key.length() - 1);
        }

	ListenerManager mgr = getManagerByFactory(key);
        
 	if (mgr == null)
	    return null;

	return mgr.getFactory(key);
    }

	/**
     * Lists the listener factories of all packages, sorted.
     * @undocumented
     *
     * @return the factories or null
     */
    public static ListenerFactory[] listFactories()
    {
        if (Managers.size() == 0) return null;

		Vector<ListenerFactory> v = new Vector<ListenerFactory>();
		Enumeration<ListenerManager> e = Managers.elements();
		
		while (e.hasMoreElements()) {
            
			ListenerManager mgr = (ListenerManager)e.nextElement();
            ListenerFactory[] list = mgr.listFactories();
            
			if (list == null || list.length <= 0) continue;
            	for (int i = 0 ;i < list.length; i++)
                	v.addElement(list[i]);
		}

        if (v.size() == 0) return null;
	Collections.sort(v, new ListenerFactoryComparator());	

        ListenerFactory[] list = new ListenerFactory[v.size()];

        v.copyInto(list);
        return list;
    }

    /**
     * Determines whether the server is ready to accept requests on its
     * quiesce port or primary listener.
     * @undocumented
     *
     * @return if listener is on
     */
    public static boolean isReady() {

	String s;
	// Double-check the status of the server listener
	// If quiescing secured port is enabled then return true
	if (quiesceManager.isQuiesceMode()) {
	    ServerListenerIf listener = getListener(quiesceManager.getQuiescePort());
	    if (listener != null && listener.isEnabled() && listener.isListening())
		return true;
	}

	// The property has the form key@package and is split at the last "@". Example:
	// "HTTPListener@5555@WmRoot" gives key "HTTPListener@5555" and package "WmRoot". A value
	// without "@" makes lastIndexOf return -1 and substring throw.
	if ((s = Config.getProperty("watt.net.primaryListener")) != null) {
	    String pkgName = s.substring(s.lastIndexOf("@")+1);
	    String key = s.substring(0, s.lastIndexOf("@"));
	    PrimaryListener = getListener(key, pkgName);
	    if (PrimaryListener != null)
		return (PrimaryListener != null && PrimaryListener.isListening());
	    
	    // A stale property pointing at a missing listener is dropped and saved, so the next check
	    // falls back to scanning the listeners. A failure to save is ignored.
	    Config.getProperties().remove("watt.net.primaryListener");
	    try {
		Server.saveConfiguration();
	    }catch(IOException e) {}
	} 

        ServerListenerIf[] list = listListeners();
	if (list == null || list.length == 0) return false;

	for (int i = 0 ;i < list.length; i++) {	
	    try {	     
		// The first HTTP-like listener that passes validation becomes primary. Validation failures
		// are swallowed and the scan moves on to the next listener.
		if (list[i].getProtocol().toLowerCase().indexOf("http") == -1) 
		    continue;
		setPrimaryListener(list[i]);
		return true;
	    }catch (Exception e) {}
	} 
	return false;	
    }

    /**
     * Is this the primary listener?
     * @undocumented
     *
     * @param listener the listener to check
     * @return true if it has the primary listener's key and package
     */
    public static boolean isPrimaryListener(ServerListenerIf listener)
    {
	if (listener == null || PrimaryListener == null)
	    return false;

        return (listener.getKey().equals(PrimaryListener.getKey()) &&
		listener.getPackage().equals(PrimaryListener.getPackage()));
    }

    /**
     * Gets the primary listener
     * @undocumented
     *
     * @return pl
     */
    public static ServerListenerIf getPrimaryListener()
    {
        return PrimaryListener;
    }

    /**
     * @undocumented
     * @return the primary listener's key, or the primary listener property value
     */
    public static String getPrimaryListenerKey() {
	if (PrimaryListener != null)
	    return PrimaryListener.getKey();
	else
	    return Config.getProperty("watt.net.primaryListener");
	}


    /**
     * Sets the primary listener for this system.
     * @undocumented
     *
     * @param listener l
     * @throws Exception if there is a problem with the listener
     */
    public static void setPrimaryListener(ServerListenerIf listener) throws Exception {

	// This throws before any state changes, so a rejected listener leaves the current primary
	// untouched.
	validatePortForPrimary(listener);

        PrimaryListener = listener;
        if(AuditLogManager.isSecurityLogEnabled()) {
		String oldValue = Config.getProperty(PRIMARY_LISTENER_PROPERTY);
		String newValue = buildListenerPropertyValue(PrimaryListener);
		// The comparison is case-insensitive. An audit entry is written only when the value
		// actually changes, and it records both the new and old values.
		if(!newValue.equalsIgnoreCase(oldValue)) {
			AuditLogManager.securityLog(PORTS, "68", SUCCESS, new Object[] {newValue, oldValue});
		}
        }
        Config.setProperty(PRIMARY_LISTENER_PROPERTY, buildListenerPropertyValue(PrimaryListener));
        
        // Set the corresponding server http and https property as well
        String protocol           = listener.getProtocol().toLowerCase();
        String port               = Integer.toString(listener.getPort());

        if (protocol.equals("http")) {
            Config.setProperty(PRIMARY_HTTP_LISTENER_PROPERTY, port);
        } else if (protocol.equals("https")) {
            // An HTTPS primary sets both the server port and the secure port properties to the
            // same value.
            Config.setProperty(PRIMARY_HTTP_LISTENER_PROPERTY, port);
            Config.setProperty(PRIMARY_HTTPS_LISTENER_PROPERTY, port);
        }
      
        //save binding address of primary listener in property watt.server.bindingAddress
        String bindAddress = listener.getProperties().getString("bindAddress");
        if (bindAddress != null && bindAddress.trim().length() != 0) {
            Config.setProperty(PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY, bindAddress);
        } else {
            // Clear the binding address property if the bind address is null or ""
            Config.setProperty(PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY, null);
        }

	// Save the updated server configuration
	try {
	  Server.saveConfiguration();
	}catch(IOException e) {}
    }


    /**
     * Checks that the listener can be the primary listener: it must belong to
     * WmRoot, be enabled, use an HTTP protocol and be of type Regular.
     * @undocumented
     * @param listener
     * @return boolean
     * @throws Exception if there is a problem with the listener.
     */
    public static boolean validatePortForPrimary(ServerListenerIf listener) throws Exception{
    	
    	boolean valid=false;
    	String pkgName = listener.getPackage();
    	boolean isEnabled = listener.isEnabled();
    	String protocol = listener.getProtocol();
    	Values listenerProps = listener.getProperties();
   		// If listenerType is missing, this is null and the equals call below throws a
   		// NullPointerException rather than the localized error.
   		String listenerType = listenerProps.getString("listenerType");
    	if(pkgName != null && pkgName.equals("WmRoot")){
    		if(!isEnabled){
    			throw new LocalizedException(ServerExceptionBundle.class, 
			 	    ServerExceptionBundle.PRIMARY_LISTENER_ENABLED, "");
    		}

    		// The check is case-sensitive. "HTTP" and "HTTPS" pass, but a lowercase protocol does
    		// not.
    		if(!protocol.startsWith("HTTP")){
    			throw new LocalizedException(ServerExceptionBundle.class, 
			 	    ServerExceptionBundle.PRIMARY_LISTENER_PROTOCOL, "");
    		}

    		if(!listenerType.equals("Regular")){
    			throw new LocalizedException(ServerExceptionBundle.class, 
			 	    ServerExceptionBundle.PRIMARY_LISTENER_TYPE, "");
    		}
    		valid=true;
    	}else{
    	    throw new LocalizedException(ServerExceptionBundle.class, 
			 ServerExceptionBundle.PRIMARY_LISTENER_PKG_WMROOT, "");	
    	}
    	// This only ever returns true. Every failure throws instead.
    	return valid;
    }
    
    /**
     * Get the primary listener property value
     * @undocumented
     * @return String
     */
    public static String getPrimaryListenerPropertyValue() {
	return Config.getProperty(PRIMARY_LISTENER_PROPERTY);
    }
    
    /**
    * Build the primary listener property with listener key and pkg name.
    * @undocumented
     */
    static String buildListenerPropertyValue(ServerListenerIf listener) {

	if (listener == null) return "";
	// The format is key@package, which isReady parses back by splitting at the last "@".
	return listener.getKey()+"@"+listener.getPackage();
    }


    
    /**
     * @undocumented
     */
    public static void preShutdown()
    {
	JournalLogger.logDebug(29, 70);

    	Enumeration<ListenerManager> e = Managers.elements();
    	
    	while (e.hasMoreElements()) {
		ListenerManager mgr = (ListenerManager)e.nextElement();
	    mgr.preShutdown();
    	}
    }

    /**
     * @undocumented
     */
    public static void shutdown()
    {
	Enumeration<ListenerManager> e = Managers.elements();
	ListenerManager mgr;
    
	while (e.hasMoreElements()) {
	    mgr = (ListenerManager)e.nextElement();
	    mgr.stopListeners();
	}

	PrimaryListener = null;
	// Managers is kept, so the next init() replaces it with an empty table.
	Initialized = false;
	
    }
    /**
     * @undocumented
     */
    static ListenerManager getManagerByFactory(String facKey) {

	if (facKey == null)
	    return null;

    	Enumeration<ListenerManager> e = Managers.elements();
    	
    	while (e.hasMoreElements()) {
    	    ListenerManager mgr = (ListenerManager)e.nextElement();
		if (mgr.getFactory(facKey) != null)
		    return mgr;
	}
		 
	return null;
    }

    /**
     * @undocumented
     */
    public static ListenerManager getManagerByListener(String listenerKey)
    {
	return _getManagerByListener(listenerKey, false);
    }

    /**
     * @undocumented
     */
    public static ListenerManager getManagerByEnabledListener(String listenerKey)
    {
	return _getManagerByListener(listenerKey, true);
    }

    private static ListenerManager _getManagerByListener(String listenerKey, boolean enabledOnly)
    {
	if (listenerKey == null)
	    return null;

    	Enumeration<ListenerManager> e = Managers.elements();
    	ListenerManager mgr = null;
    	
    	while (e.hasMoreElements()) {
	    mgr = (ListenerManager)e.nextElement();
	    ServerListenerIf listener = mgr.getListener(listenerKey);
	    // With enabledOnly set, a manager holding only a disabled listener under this key is
	    // skipped and the search continues with the next manager.
	    if ((listener != null) && (!enabledOnly ||
				       (enabledOnly && listener.isEnabled())))
		return mgr;
	}
		 
	return null;
    }

        
    
    /**
     * @undocumented
     */
    public static boolean isListenerType(ServerListenerIf listener, String type) {
        if(listener == null || type == null)
            return false;
        Values props = listener.getProperties();
        String listenerType = (String)props.get("listenerType");
        if(type.equalsIgnoreCase(listenerType))
            return true;
        else
            return false;
        
    }

    
    /**
     * @undocumented
     */
    private static File getListenerConfigFile(String pkg) {

		File configDir = Server.getResources().getPackageConfigDir(pkg);
		// mkdir creates only the last directory level, and its result is not checked.
		if (!configDir.exists())
	    	configDir.mkdir();
		File cfgFile = new File(configDir, LISTENERS_CNF);
	
		return cfgFile;
    }

    /**
     * @undocumented
     */
    private static void debug(String msg)
    {
        System.err.println("<ListenerAdmin>: "+msg);
    }
    
    /**
     * @undocumented
     */
    private String[] getListnersAsStringArray() 
    {

    	ServerListenerIf[] listeners = listListeners();
    
		if(listeners == null )	 return null;
		
		String[] assetList = new String[listeners.length ];
    
		for(int i = 0; i < listeners.length; i++){			
		    	assetList[i] = getListnerID(listeners[i]);
		}		
		
		return assetList;
    }
    
    /**
     * @undocumented
     */
    private String getListnerPackage(String listener)
    {
		// Returns the text before the first "@", so this expects the package@key form produced by
		// getListnerID.
		return listener.substring(0, listener.indexOf('@'));
    }

    /**
     * @undocumented
     */
    private String getListnerKey(String listener)
    {
    	// Returns the text after the first "@", so a key that itself contains "@" stays whole.
    	return listener.substring(listener.indexOf('@')+1, listener.length());
    }
    
    /**
     * @undocumented
     */
    private  String getListnerID(ServerListenerIf listner)
    {
    	if(null != listner) 
		return listner.getPackage() + '@' + listner.getKey();
    	else 
		return "";
    }

}
