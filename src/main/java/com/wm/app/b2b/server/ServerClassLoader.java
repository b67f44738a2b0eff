/*
 * Loads classes and resources for a server built from packages. One global loader has no package
 * name, and each package gets its own loader, kept in a static map keyed by package name. A
 * package loader first searches its own resource directories, then its jars, then its class
 * directories, optionally through path and entry-name caches filled once per loader. If that
 * fails, it asks the loaders of the packages its manifest requires. The global loader asks every
 * registered package loader, priority packages first, and caches what it gets. Static methods add,
 * reset and delete package loaders and notify listeners before and after each change.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Classloader that looks through the client directories before
 * delegating to the PackageClassLoaders.
 */
public
class ServerClassLoader extends ClassLoader {
    /**
     * Read once at class load through Boolean.getBoolean, so only a system property equal to
     * "true" (any case) turns it on.
     */
    protected static final boolean _debug =
        Boolean.getBoolean("watt.server.serverclassloader.debug");
    /**
     * Implies debug output and also prints a stack for each global class lookup that misses the
     * cache.
     */
    protected static final boolean _trace =
        Boolean.getBoolean("watt.server.serverclassloader.trace");

    /**
     * Gate for all log calls in this class, since trace output is a superset of debug output.
     */
    protected static boolean isDebug() {
        return (_debug || _trace);
    }

    /**
     * Controls whether or not classes should be cached
     */
    private static final boolean cacheClasses =
            Boolean.valueOf(System.getProperty("watt.server.cacheClasses",
                    "true"));
    
    /**
     * Semicolon-terminated list of class names that loadClass and findClass refuse by returning
     * null. Every entry, including the last, needs its trailing ";" because the check is a
     * substring test on name + ";".
     */
    private final String defaultBlackListClasses = "java.lang.ObjectCustomizer;com.talrero.portal.portlet.wm_xt_staticrole.StaticroleThingCustomizer;com.talrero.portal.portlet.wm_xt_userprofileprovider.UserprofileproviderThingCustomizer;com.talrero.portal.service.meta2.storage.impl.FormCustomizer;com.talrero.portal.service.meta2.thing.impl.ThingBasedCustomizer;com.talrero.portal.service.meta2.thing.impl.ThingCustomizer;com.talrero.portal.service.meta2.thing.impl.ThingInfoBaseCustomizer;";

	/**
	 * Passes the default list together with the property key, so an installation can replace the
	 * list. Because the match is a substring test, a requested name that is a dotted suffix of an
	 * entry also matches, e.g. "lang.ObjectCustomizer;" occurs inside the default list.
	 */
	private String blackListClasses = Config.getProperty(defaultBlackListClasses, "watt.server.serverclassloader.ignoreClasses");
	
	/**
	 * cache available package classes.
	 */
   protected boolean cachePackageClasses = Boolean.valueOf(System.getProperty("watt.server.cacheAvailablePackageClasses",
         "true"));

	/**
	 * Set this to true once the package classes are cached, to avoid threads repeating again.
	 */
   protected boolean cachePackageClassesDone = false;
   
    // shared global ServerClassLoader instance
    static ServerClassLoader gLoader; 
    
    // package-deletable ClassLoader instances
    static ConcurrentHashMap pkgs = new ConcurrentHashMap(1); 

    /**
     * Shared by all instances and by the static log method. Each construction of a global loader
     * replaces it with a fresh writer on standard output.
     */
    private static PrintWriter fileWriter = null;

    static {
        // Publishes this class's name through the server configuration as soon as the class is
        // initialised.
        Config.setProperty("watt.server.serverclassloadername",
                           ServerClassLoader.class.getName());
    }
    
    // actual classes loaded
    protected ConcurrentHashMap loaded = new ConcurrentHashMap(); 
    
    /**
     * Used only by the global loader: class name to class, guarded by synchronizing on the loader.
     * Entries whose defining loader has become defunct are dropped on lookup.
     */
    protected HashMap<String,Class> allLoadedClasses = new HashMap<String, Class>();
   
	/**
	 * Vector of class and resource search directories. Search orders are 
	 * resourcedirs --> jars --> classesdirs.
	 */
    protected Vector cldirs = new Vector(1);	// client classes directories
    /**
     * Searched first for both classes and resources; only existing directories are ever added, see
     * addResourceDir.
     */
    protected Vector resdirs = new Vector(1);	// client resources directories
    protected Vector jars = new Vector(1);	// client jars

    /**
     * Caches of the files in the resource directories, the entries of the jars
     * and the files in the class directories.
     */
    protected Set<File> resourcesCache = Collections.synchronizedSet(new HashSet<File>());
    /**
     * Holds entry names from all of this loader's jars together, so a hit says only that some jar
     * has the name, not which one.
     */
    protected Set<String> jarsCache = Collections.synchronizedSet(new HashSet<String>());
    protected Set<File> classesCache = Collections.synchronizedSet(new HashSet<File>());
    
    /**
     * Set when the loader is replaced or its package deleted. The global loader then stops
     * returning classes this loader defined.
     */
    boolean defunct;
    /**
     * Null for the global loader. Local lookups return nothing when it is null, and the dependency
     * search switches to scanning every package.
     */
    String pkg;				// the package name (if any)
    protected ClassLoader myLoader;

	/**
	 * Package names in configured order, without duplicates; null when the property is unset or
	 * blank. Only the global loader fills it.
	 */
	private LinkedHashSet priorityPkgList = null;

	/**
	 * Shared by all loaders. The notify methods prune listeners that report themselves defunct.
	 */
	protected static Vector gLoaderListenerList;
	
	static {
		gLoaderListenerList = new Vector(1);
	}

    /**
     * Builds a global loader, which has no package name. The parent is the loader that loaded this
     * class, so the standard parent-first delegation of ClassLoader tries that loader before
     * findClass runs here.
     */
    public
    ServerClassLoader() {
        super(ServerClassLoader.class.getClassLoader());
        // Replaces the shared log writer for all instances.
        fileWriter = new PrintWriter(System.out);
        this.loaded = new ConcurrentHashMap(101); 
        this.defunct = false;
        this.myLoader = getClass().getClassLoader();

		String pkgList = Config.getProperty("watt.server.classloader.pkgpriority");
		// A blank value counts as unset, so the global search then goes straight to the unordered
		// scan of all packages.
		if((pkgList == null) || (pkgList.trim().length() == 0)) {
			priorityPkgList = null;
		}
		else {
			// tokenize based on "," and add into priorityPkgList
			priorityPkgList = new LinkedHashSet();
			// Example: "PkgA, ,PkgB,PkgA" yields tokens "PkgA", "", "PkgB", "PkgA". The empty
			// token is dropped and the repeat is ignored by the set, giving the order PkgA, PkgB.
			StringTokenizer t = new StringTokenizer(pkgList, ",");
			while(t.hasMoreTokens()) {
				String token = t.nextToken().trim();
				if(token.length()>0)
					priorityPkgList.add(token);
			}
		}
    }

    // for package loaders
    public
    ServerClassLoader(String pkg) {
        // Builds a per-package loader with no code locations. Callers add jars and directories
        // afterwards, and the priority list stays null.
        super(ServerClassLoader.class.getClassLoader());
        this.pkg = pkg;
        this.myLoader = getClass().getClassLoader();
    }

    // check package classloader setting for this package and return instance
    private static 
    ServerClassLoader
    create(String pkg) {
        // Picks the loader type from the package manifest: a "classloader" property equal to
        // "package" (any case) selects PackageClassLoader. A missing manifest or any other value
        // gives a plain ServerClassLoader.
        Manifest m = PackageManager.getManifest(pkg);
        if (m != null) {
            String ctype = (String)m.getProperty("classloader");
            if (ctype != null) {
                if ("package".equalsIgnoreCase(ctype)) {
                    return new PackageClassLoader(pkg);
                }
            }
        }
        return new ServerClassLoader(pkg);
    }

    /**
     * Goes through the current global loader's loadClass, so the blacklist and the global class
     * cache both apply.
     */
    public static  
    Class
    locateClass(String name) throws ClassNotFoundException {
        return gLoader.loadClass(name);
    }

    /**
     * Creates the global loader on first use; later calls return the same instance until reset()
     * replaces it.
     */
    public static  
    ServerClassLoader
    getCurrent() {
        if (gLoader == null) {
            gLoader = new ServerClassLoader();
        }
        return gLoader;
    }

    // not synchronized: several threads may create a loader for the same package,
    // but ConcurrentHashMap.putIfAbsent keeps only the first one and
    // every caller gets that one.
    public static  
    ServerClassLoader
    getPackageLoader(String pkg) {
        // Fast path: an existing loader is returned without calling create, which would read the
        // manifest.
        ServerClassLoader sc = (ServerClassLoader)pkgs.get(pkg);
        if(sc == null) {
            sc = create(pkg);
            
            ServerClassLoader alreadyCached = null;
            // Example: two threads both miss and each create a loader. The first putIfAbsent
            // stores its loader and returns null, the second gets that stored loader back, so both
            // callers end up with the same instance.
            alreadyCached = (ServerClassLoader)pkgs.putIfAbsent(pkg, sc);
            if(alreadyCached != null) {
            	sc = alreadyCached;
            }
        }
        return sc;
    }

	/**
	 * Registers or replaces the loader for a package; a null loader is ignored, so this cannot
	 * remove an entry.
	 */
	public static
    void
    setPackageLoader(String pkg, ServerClassLoader scl) {
		if (scl != null) 
			pkgs.put(pkg, scl);
	}

    // reset all packages
    public static
    void
    reset() {
        // mark current global as defunct
        gLoader.defunct = true;
        // Empties the old loader's directories, caches and class maps before the replacement is
        // made, so classes still held through the old loader are not served from it again.
        gLoader.clean();
        
        // and just get a new one
        gLoader = new ServerClassLoader();
    }

    // reset a package classloader; the loader is only rebuilt
    // when from_resetclasses is true
    public static
    void
    reset(String pkg, boolean from_resetclasses) throws IOException, ZipException {
    	// Listeners hear pre and post events even when nothing is rebuilt, i.e. when
    	// from_resetclasses is false or no loader is registered.
    	notifyPreReset(pkg,from_resetclasses);

    	// Only a package that already has a registered loader is rebuilt; an unknown package
    	// leaves the map unchanged.
    	if (from_resetclasses) {
    		// rebuild the package loader with its code locations
    		ServerClassLoader sc = (ServerClassLoader)pkgs.get(pkg);
    		if (sc != null) {
    			sc.defunct = true;
    			sc.clean();
    			// The replacement starts empty; the following steps add its code locations in
    			// search order before it is put into the map.
    			sc = create(pkg);

				// classes.zip is added as the first jar, so its entries win over any jar in the
				// jars directory.
				Resources res = Server.getResources();
    			// package classes.zip
    			sc.addJar(new File(res.getPackageCodeDir(pkg), 
                                            "classes.zip"));
    			    	
    			Manifest m = PackageManager.getManifest(pkg);    		
    			// load all jars under code/jars if the package is system package or 
    			// loading package jars is allowed by the configuration
    			boolean isSytemPkg = ((pkg.toLowerCase().startsWith("wm")) || (m.isSystemPkg()));
    			// A package counts as a system package when its name begins with "wm" in any case
    			// (e.g. "WMtools") or its manifest says so. Other packages get their jar directory
    			// only when configuration allows package jars.
    			if((isSytemPkg) || Config.isPackageJarLoadAllowed()) {
                    sc.addJarDir(res.getPackageJarsDir(pkg)); // load jars
                }

                // Class and resource directories are added only if they exist as directories; see
                // addClassDir and addResourceDir.
                sc.addClassDir(res.getPackageClassDir(pkg)); // load package classes

                sc.addResourceDir(res.getPackageResourceDir(pkg)); // load package resources
    			// The loader is published only after all locations are added, so other threads
    			// never get a half-built loader from the map.
    			pkgs.put(pkg, sc);        
    		} 	
    	} 
	
		// Sent after the map holds the new loader, so listeners can already look it up.
		notifyPostReset(pkg,from_resetclasses);
    }    

    public static
    void
    reset(String pkg) {
        // Unlike the two-argument reset, this one adds no code locations to the replacement loader
        // it registers.
        notifyPreReset(pkg);

        // mark current as defunct
        ServerClassLoader sc = (ServerClassLoader)pkgs.get(pkg);
        // When no loader is registered, only the listener events happen.
        if (sc != null) {
            sc.defunct = true;
            sc.clean();
            sc = create(pkg);
            pkgs.put(pkg, sc);        
        }

        notifyPostReset(pkg);
    }    

    // add new package resource
    public static
    void
    addPackage(String pkgName) throws IOException, ZipException{
	    
	// Listeners are told before any loader is created. An IOException from the steps below skips
	// the post event, and the map is left unchanged.
	notifyPreAddPackage(pkgName);
    	Resources res = Server.getResources();
		
    	// Any loader already registered under this name is overwritten by the put at the end,
    	// without being marked defunct or cleaned.
    	ServerClassLoader scl  = create(pkgName);
       
		// package classes.zip
        scl.addJar(new File(res.getPackageCodeDir(pkgName), 
                                            "classes.zip"));			
    	
    	Manifest m = PackageManager.getManifest(pkgName);
    	
    	// load all jars under code/jars if the package is system package or 
    	// loading package jars is allowed by the configuration
    	boolean isSytemPkg = ((pkgName.toLowerCase().startsWith("wm")) || 
    	                     (m.isSystemPkg()));
    	// Same rule as in reset: a name starting with "wm" or a system manifest always gets its
    	// jar directory, other packages only when configuration allows.
    	if((isSytemPkg) || Config.isPackageJarLoadAllowed()) {
                scl.addJarDir(res.getPackageJarsDir(pkgName)); // load jars
        }

        scl.addClassDir(res.getPackageClassDir(pkgName)); // load package classes

        scl.addResourceDir(res.getPackageResourceDir(pkgName)); // load package resources

        // also search the deprecated resource directory
        scl.addResourceDir(res.getDeprecatedPackageResourceDir(pkgName)); 
        // The new loader becomes visible only here, after all five locations are added.
        pkgs.put(pkgName, scl);        
	  	notifyPostAddPackage(pkgName);
    }  

    public static
    void
    delPackage(String pkgName) {
	// kill the mapping 
	// over all class and resource directories
	ServerClassLoader scl = (ServerClassLoader)pkgs.get(pkgName);
        // Deleting an unknown package is a silent no-op: no listener hears about it.
        if (scl == null) {
            return;
        }
        // Marking defunct before removal makes the global loader drop classes this loader defined
        // on their next lookup.
        notifyPreDeletePackage(pkgName);
        scl.defunct = true;		
	scl.clean();
        pkgs.remove(pkgName);	
        notifyPostDeletePackage(pkgName);        
    }

    public
    boolean
    isDefunct() {
        return defunct;
    }

    /**
     * Loads and links the class, since it passes resolve as true.
     */
    public 
    Class 
    forName(String name) throws ClassNotFoundException {
        return loadClass(name, true);
    }
    
     /**
      * Finds the resource in this package first and then in the
      * packages it depends on.
      *
      * @param name the resource name relative to package resource directory.
      * @return the resource URL or null otherwise.
      */
    protected
    URL
    findResource(String name) {
        // Called by ClassLoader.getResource after the parent has failed. Local locations are tried
        // before the dependency chain, so a package's own copy shadows one in a required package.
        URL url = null;
        if (isDebug()) {
            log("ServerClassLoader.findResource : "+name);
        }

        // try this package, then packages this one depends on...
        if (url == null) {
            url = findResourceLocally(name);
        }

        if (url == null) {
            url = findResourceInDepChain(name);
        }
        
        return url;
    }
    
    /**
    * Finds the resources with the given name. Returns an 
    * enumeration of URL objects for the resources, or null
    * if no resources could be found.
    */
    protected 
    Enumeration<URL> 
    findResources(String name) throws IOException {
       // A non-null result from the local search ends the call, so matches in dependencies are
       // never merged with local ones.
       if (isDebug()) {
           log("ServerClassLoader.findResources : " + name);
       }

       Enumeration<URL> urls = findResourcesLocally(name);
       if (null == urls) {
           urls = findResourcesInDepChain(name);
       }
       return urls;
    }    
 
    protected
    URL
    findResourceLocally(String name) {
        // Uses the caches when enabled; otherwise each cacheLookup method falls through to a
        // direct disk check.
        File rfile, jarfile, cfile;

        // don't look if no package name set
        if (pkg == null) {
            // The global loader owns no code locations; its resources come only through
            // findResourceInDepChain.
            return null;
        }

        /** We maintain a cache of classes, resources and jar entries 
         * for each of the classloader instance which is specific to package.*/
        if(cachePackageClasses) {
			// The package is scanned into the caches until a scan succeeds. The lookups below only consult the
			// caches while cachePackageClasses is true.
			if(!cachePackageClassesDone) {
				// The done flag turns true only after a scan in which every part succeeds, so a
				// failed scan is retried on the next lookup. Two threads can both start a scan;
				// the second only re-adds the same entries to the synchronized sets.
				if (isDebug()) {
		           log("findResourceLocally:ServerClassLoader ("+pkg+"): Started caching.");
		        }
				cachePackageClasses();
				if (isDebug()) {
		           log("findResourceLocally:ServerClassLoader ("+pkg+"): Completed caching.");
		        }
			}
        } 
        
        // Resource directories first, then jars, then class directories. The first hit returns,
        // and a URL failure returns null without trying the later locations.
        rfile = cacheLookupResourceFile(name);
        if (rfile != null) {
            try {
                return rfile.toURL();
            } catch (MalformedURLException mue) {
                JournalLogger.log(49, 28, name);
                AuditLogManager.errorLog(mue);
                return null;
            }
        } 
        
        // Example: jar /p/code/jars/a.jar holding x/y.properties gives the URL
        // "jar:file:/p/code/jars/a.jar!/x/y.properties".
        jarfile = cacheLookupJarFile(name);
        if (jarfile != null) {
            try {
                return createJarFileUrl(jarfile, name);
            } catch (MalformedURLException mue) {
                JournalLogger.log(49, 28, name);
                AuditLogManager.errorLog(mue);
                return null;
            }
        } 
        
        // Class directories are also searched for resources, so a non-class file placed there can
        // be found.
        cfile = cacheLookupClassFile(name);
        if (cfile != null) {
            try {
                return cfile.toURL();
            } catch (MalformedURLException mue) {
                JournalLogger.log(49, 28, name);
                AuditLogManager.errorLog(mue);
                return null;
            }
        }

        return null;
    }

    protected
    Enumeration<URL>
    findResourcesLocally(String name) {
        // Skips the caches and checks the disk directly. It returns all matches within the first
        // location type that has any, never a mix of types.
        List<File> rfiles;
        List<File> jarfiles;
        List<File> cfiles;

        // don't look if no package name set
        if (pkg == null) {
            return null;
        }
        
        // A null list means no match; the lookup methods never return an empty list.
        rfiles = lookupResourceFiles(name);
        if(null != rfiles) {
            try {
               return convertFilesToURLs(rfiles);
            } catch (MalformedURLException mue) {
               JournalLogger.log(49, 28, name);
               AuditLogManager.errorLog(mue);
               return null;
            } 
        }
        
        // Opens every jar on each call to test for the entry.
        jarfiles = lookupJarFiles(name);
        if(null != jarfiles) {
            try {
               return convertJarFilesToURLs(jarfiles, name);
            } catch (MalformedURLException mue) {
               JournalLogger.log(49, 28, name);
               AuditLogManager.errorLog(mue);
               return null;
            } 
        }
        
        cfiles = lookupClassFiles(name);
        if(null != cfiles) {
           try {
               return convertFilesToURLs(cfiles);
           } catch (MalformedURLException mue) {
               JournalLogger.log(49, 28, name);
               AuditLogManager.errorLog(mue);
               return null;
           }
        }

        return null;       
    }

    /**
     * Builds one "jar:...!/name" URL per jar through createJarFileUrl, keeping the order of the
     * jars vector.
     */
    private Enumeration<URL> convertJarFilesToURLs(List<File> jarFiles, String name) throws MalformedURLException {
       Vector<URL> urls = new Vector<URL>();
       for(File jarFile: jarFiles) {
          urls.add(createJarFileUrl(jarFile, name));
       }
       return urls.elements();
    }

    /**
     * Uses toURI before toURL, unlike the single-resource path, which calls File.toURL directly.
     */
    private Enumeration<URL> convertFilesToURLs(List<File> rfiles) throws MalformedURLException {
       Vector<URL> urls = new Vector<URL>();
       for(File file: rfiles) {
          urls.add(file.toURI().toURL());
       }
       return urls.elements();
    }

    /**
     * Scans the package's resource directories, jars and class directories into the caches.
     */
    protected synchronized void cachePackageClasses() {
    	// The non-short-circuit & makes all three scans run even after one fails, so the caches
    	// hold every part that could be read.
    	final boolean rc = cacheResourceFiles() & cacheJarFiles() & cacheClassFiles();
    	this.cachePackageClassesDone = rc;
    }
    
	/**
	 * Traverse through the package resources and add resource file location into the package cache.
	 * It also traverses recursively into the directories.
	 */
	private boolean cacheResourceFiles() {
		// True only if every resource directory scanned without error.
		boolean rc = true;
		for (Object resDirObj : resdirs) {
			File resDir = (File) resDirObj;
			// Directories are processed in the same order as the lookup uses, though cache
			// membership does not depend on order.
			rc &= cacheResourceDir(resDir);
		}
		return rc;
	}

	/**
	 * Parse into the given directory for resources.
	 * Add any new and modified resources file location to cache.
	 * @param dir
	 */
	private boolean cacheResourceDir(final File dir) {
		try {
			// A path that is not a directory is skipped and counts as success, so a vanished
			// directory does not keep the scan retrying.
			if (dir.isDirectory()) {
				File[] resourceFiles = dir.listFiles();
				for (File resourceFile : resourceFiles) {
					if (resourceFile.isDirectory()) {
						// The boolean from the nested call is not used, so only an error in the
						// listed directory itself decides the result.
						cacheResourceDir(resourceFile);
					} else {
						// resource is not directory and add in cache
						resourcesCache.add(new File(dir, resourceFile.getName()));
					}
				}
			}
		} catch (Throwable t) {
			// Any Throwable, e.g. from a directory that cannot be read, is logged as a warning,
			// and the scan is retried on a later lookup.
			JournalLogger.logWarning(55, 28, dir, t.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Traverse through the package classes directory and add classes file location into the package cache.
	 * It also traverses recursively into the directories.
	 * @return boolean status of caching class dir
	 */
	private boolean cacheClassFiles() {
		// Same pattern as the resource scan, over the class directories.
		boolean rc = true;
		for (int i=0; i < cldirs.size(); i++) {
			File resDir = (File)cldirs.elementAt(i);
			rc &= cacheClassDir(resDir);
		}
		return rc;
	}

	/**
	 * Parse into the given directory for classes.
	 * Add any new and modified classes file location to cache.
	 * @param dir 
	 */
	private boolean cacheClassDir(final File dir) {
		try {
			// Stores full file paths. The lookup rebuilds new File(classDir, "a/b/C.class") and
			// relies on File.equals comparing the normalised paths.
			if (dir.isDirectory()) {
				File[] classFiles = dir.listFiles();
				for (File classFile : classFiles) {
					if (classFile.isDirectory()) {
						cacheClassDir(classFile);
					} else {
						//classefile added locally
						classesCache.add(new File(dir, classFile.getName()));
					}
				}
			}
		} catch (Throwable t) {
			JournalLogger.logWarning(55, 28, dir, t.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Traverse through the package jar files and make cache of files inside jar file.
	 * @return
	 */
	private boolean cacheJarFiles() {
		// Covers classes.zip and every jar found in the jars directory, in the order they were
		// added.
		boolean rc = true;
		for (Object jarObj : jars) {
			File jarDir = (File) jarObj;
			rc &= cacheJarFile(jarDir);
		}
		return rc;
	}

	/**
	 * retrieve the given jar file entries and put into the map for cache.
	 * @param jarDir
	 * @return
	 */
	private boolean cacheJarFile(File jarDir) {
		// Records every non-directory entry name of one jar into the shared entry-name set.
		boolean rc = true;
		ZipFile zFile = null;
		try {
			// Opened as a plain zip, so versioned entries of a multi-release jar are recorded
			// under their full "META-INF/versions/..." names.
			zFile = new ZipFile(jarDir);
			Enumeration<? extends ZipEntry> zipEntry = zFile.entries();
            ZipEntry entry;
            while (zipEntry.hasMoreElements()) {
                entry = (ZipEntry)zipEntry.nextElement();
                if (!entry.isDirectory())
                	jarsCache.add(entry.getName());
            }
		} catch (Throwable t) {
			JournalLogger.logWarning(55, 28, jarDir, t.getMessage());
			rc = false;
		} finally {
            // The zip is closed on every path; a failure to close is ignored.
            try { if (zFile != null) zFile.close(); } catch (Throwable _t) { }
        }
		
		return rc;
	}

	/**
	 * Per-thread record of the name being searched across dependencies and the packages already
	 * entered for it. Lets a cyclic dependency chain stop instead of recursing without end.
	 */
	protected class PackagesTraversedInfo {
		
		private String className;
		private List<String> packages = new ArrayList<String>();
		
		protected boolean hasPackage(String pkg) {
			return packages.contains(pkg);
		}
		
		protected String getClassName() {
			return className;
		}
		
		protected void setClassName(String name) {
			className = name;
		}
		
		protected void addPackage(String pkg) {
			packages.add(pkg);
		}
	}
	
	/**
	 * An instance field, so each loader keeps its own record per thread. A nested call back into
	 * the same loader for the same name sees the packages that loader already entered.
	 */
	private ThreadLocal pkgsTraversed = new ThreadLocal();
	
    /**
     * This is used by both the ServerClassLoader and PackageClassLoader
     * to locate resources in the dependent packages.
     */
    protected
    URL
    findResourceInDepChain(String name) {
        // Example: A requires B and B requires A. A records B and asks B; B records A and asks A;
        // A's record already holds B, so A skips it, and the search unwinds with null.
        URL url = null;
        // Saved so that the finally block can put back whatever record was active when this call
        // began.
        Object prevInfo = pkgsTraversed.get();

		PackagesTraversedInfo pkgInfo = (PackagesTraversedInfo) pkgsTraversed.get();		 
		// A record for a different name is replaced rather than extended, so packages skipped for
		// one name are not skipped for another.
		if (pkgInfo == null) {
			pkgInfo = new PackagesTraversedInfo();
			pkgInfo.setClassName(name);
			pkgsTraversed.set(pkgInfo);
		} else if (!pkgInfo.getClassName().equals(name)) {
			pkgInfo = new PackagesTraversedInfo();
			pkgInfo.setClassName(name);
			pkgsTraversed.set(pkgInfo);
		}
		
        // The finally below restores the thread's previous record only when this call installed a
        // new one.
        ServerClassLoader loader = null;

        try {
        // The package branch follows only required packages in manifest order; the global branch
        // scans every registered package.
        if (pkg != null) {
            // I'm a package that may have dependencies.
            // Use the dependencies to find the correct loader.
            // We could throw an exception if we can't find a
            // a package loader, but to be consistent with old ClassLoader
            // behaviour, we return null and let the ClassLoader generate
            // the exception when appropriate.

            Package p = PackageManager.getPackage(pkg);
            // A missing package or manifest yields null rather than an exception, so
            // ClassLoader.getResource simply reports nothing found.
            if (p == null) {
                return null;
            }
            Manifest m = p.getManifest();
            if (m == null) {
                return null;
            }
            // Each required package must be enabled, have a registered loader and not yet be
            // recorded for this name, or it is passed over.
            String[] depends = m.getRequiredPackageNames();
            if (depends != null) {
				
                for (int i = 0; i < depends.length; i++) {
					// skip missing, disabled and already searched packages
					if(depends[i] == null || !PackageManager.isEnabled(depends[i]) || pkgInfo.hasPackage(depends[i])) {
						if (isDebug())
							log("ServerClassLoader.findResourceInDepChain : skipped package " + depends[i] + " for "+name);
						continue;
					}
                    // A required package without a registered loader is skipped without being
                    // recorded.
                    loader = (ServerClassLoader)pkgs.get(depends[i]);
                    if (loader != null) {
						// A package is recorded before it is searched. A nested lookup for the same
						// name then skips it.
						pkgInfo.addPackage(depends[i]);
                        // Recursion point: the dependency's findResource searches its own
                        // locations and then its own dependencies.
                        url = loader.findResource(name);
                        if (url != null) {
                            return url;
                        }
                    }
                }
            }
        }
        else {
            // must be global resource
            // scan all the packages for the requested resource. Note: this is
            // time consuming
            if (isDebug())  {
                log("ServerClassLoader.findResourceInDepChain : " + name); 
            }

            // Iteration order over the map keys is not specified, so which package wins a name
            // present in several packages is not fixed.
            Enumeration en = pkgs.keys();
                        
            while(en.hasMoreElements()) {
		String pkgName = (String)en.nextElement();
		if(pkgName == null || !PackageManager.isEnabled(pkgName) || pkgInfo.hasPackage(pkgName)) {
			if (isDebug())
				log("ServerClassLoader.findResourceInDepChain : skipped package " + pkgName + " for "+name);
			continue;
		}
                loader = (ServerClassLoader)pkgs.get(pkgName); 
                // The global loader never asks itself, since it is not stored in the map under a
                // key.
                if ((loader != null) && (loader != this)) {
                    url = loader.findResource(name);
                    if (url != null) {
                        return url;
                    }
					// Here a package is recorded only after its search fails, whereas the package
					// branch records before searching.
					pkgInfo.addPackage(pkgName);
                }
            }            
        }
        } finally {
            // Only a record this call created is undone, so an outer search for another name
            // resumes with its own record intact.
            if (pkgInfo != prevInfo) {
                pkgsTraversed.set(prevInfo);
            }
        }
        
        return null;
    }
    
    /**
     * Multi-result counterpart of findResourceInDepChain with the same traversal, skip rules and
     * record restore, returning the first dependency's non-null enumeration.
     */
    protected
    Enumeration<URL>
    findResourcesInDepChain(String name) throws IOException {
       Enumeration<URL> url = null;
       // Shares the per-thread record with findResourceInDepChain, so a single-resource and a
       // multi-resource search for the same name see each other's visited packages.
       Object prevInfo = pkgsTraversed.get();

       PackagesTraversedInfo pkgInfo = (PackagesTraversedInfo) pkgsTraversed.get();		 
       if (pkgInfo == null) {
    	   pkgInfo = new PackagesTraversedInfo();
    	   pkgInfo.setClassName(name);
		   pkgsTraversed.set(pkgInfo);
       } else if (!pkgInfo.getClassName().equals(name)) {
    	   pkgInfo = new PackagesTraversedInfo();
    	   pkgInfo.setClassName(name);
		   pkgsTraversed.set(pkgInfo);
       }
       ServerClassLoader loader = null;

       try {
       if (pkg != null) {
          // I'm a package that may have dependencies.
          Package p = PackageManager.getPackage(pkg);
          if (p == null) {
             return null;
          }
          
          Manifest m = p.getManifest();
          if (m == null) {
              return null;
          }
          
          String[] depends = m.getRequiredPackageNames();
          if (depends != null) {
              for (int i = 0; i < depends.length; i++) {
                 // A null entry in the required list is skipped here, along with disabled and
                 // already visited packages.
                 if(depends[i] == null || !PackageManager.isEnabled(depends[i]) || pkgInfo.hasPackage(depends[i])) {
                	 if (isDebug()) 
                		 log("ServerClassLoader.findResourcesInDepChain : skipped package " + depends[i] + " for "+name);
                	 continue;
                  }

                 loader = (ServerClassLoader)pkgs.get(depends[i]);
                 if (loader != null) {
                    pkgInfo.addPackage(depends[i]);
                    url = loader.findResources(name);
                    if (url != null) {
                       return url;
                    } 
                 } 
              }
          } 
       } else {
          if (isDebug())  {
             log("ServerClassLoader.findResourceInDepChain : " + name); 
          }

          Enumeration en = pkgs.keys();

          while(en.hasMoreElements()) {
	     String pkgName = (String)en.nextElement();
	     if(pkgName == null || !PackageManager.isEnabled(pkgName) || pkgInfo.hasPackage(pkgName)) {
	    	 if (isDebug()) 
	    		 log("ServerClassLoader.findResourcesInDepChain : skipped package " + pkgName + " for "+name);
	    	 continue;
	     }

             loader = (ServerClassLoader)pkgs.get(pkgName); 
             // The first package that returns a non-null enumeration wins; results of several
             // packages are never combined.
             if ((loader != null) && (loader != this)) {
                url = loader.findResources(name);
                if (url != null) {
                   return url;
                }
                // As in the single-resource global scan, a package is recorded only after it
                // returned nothing.
                pkgInfo.addPackage(pkgName);
             }
          }            
       }
       } finally {
          if (pkgInfo != prevInfo) {
             pkgsTraversed.set(prevInfo);
          }
       }

       return null;
    }
    
    /**
     * This is used as requested by JVM to resolve a class. The current
     * class loader should be used to locate the class in the current
     * package context. If not found there, then load it from the
     * dependent (or, for the global loader, all other) package loaders.
     */
    protected
    Class
    findClass(String name) throws ClassNotFoundException {
        // Reached through ClassLoader.loadClass only after the parent loader has failed to find
        // the name.
        if (isDebug()) {
            log("ServerClassLoader ("+pkg+"): looking for class " + name);
        }


		// Returning null instead of throwing means loadClass passes null back to its caller for a
		// blacklisted name.
		if (blackListClasses.contains(name + ";")) {
			return null;
		}
        // first, look in this package's own code locations
        Class clazz = null;
        // A local failure throws, which moves the search on to the dependency chain.
        try {
        	clazz = findClassLocally(name);
        	return clazz;
        } catch (ClassNotFoundException cnfe) { 
        	// ignore
        }
        
        // For the global loader this is the only step that can succeed, since findClassLocally
        // always throws when there is no package.
        try {
        	clazz = findClassInDepChain(name);
        	return clazz;
        } catch (ClassNotFoundException cnfe) { 
        	// ignore
        }
        
        // crypto and security classes are finally loaded by the system class loader
        
        if (name != null && (name.startsWith("com.sun.crypto") || name.startsWith("sun.security") || name.startsWith("sun.uti.resources"))) {
        		// These prefixes get a last try through the system class loader, and that loader's
        		// exception propagates if it also fails.
        		return (ClassLoader.getSystemClassLoader()).loadClass(name);
        }

        // we couldn't find the class anywhere, so we might as well give up
        throw new ClassNotFoundException(name);
    } 

    /**
     * Finds the class file in this package's own locations and defines it with this loader.
     */
    protected
    Class
    findClassLocally(String name) throws ClassNotFoundException {
        if (pkg == null) {
            throw new ClassNotFoundException(name);
        }

        // Example: "a.b.C" becomes the path "a/b/C.class", which is used both as a file path and
        // as a jar entry name.
        String clname = name.replace('.', '/').concat(".class");

        // firstly, let's store classes in package to avoid searching classes every time, idea taken
        // from findResourceLocally
        if(cachePackageClasses) {
			if(!cachePackageClassesDone) {
				if (isDebug()) {
		           log("findClassLocally:ServerClassLoader ("+pkg+"): Started caching.");
		        }
				cachePackageClasses();
				if (isDebug()) {
		           log("findClassLocally:ServerClassLoader ("+pkg+"): Completed caching.");
		        }
			}
        }
       
        // Resource directories are checked first, so a class file placed there shadows the same
        // class in a jar or class directory.
        File rfile = cacheLookupResourceFile(clname);
        if (rfile != null) {
            byte[] classBytes = bytesFromFile(rfile);
            if (classBytes == null) {
                throw new ClassNotFoundException(name);
            } else {
                return classFromBytes(classBytes, name);
            }
        }
       
        // Once a location matches, a read failure throws at once and the later location types are
        // not tried.
        File jarfile = cacheLookupJarFile(clname);
        if (jarfile != null) {
            byte[] classBytes = bytesFromZip(jarfile, clname);
            if (classBytes == null) {
                throw new ClassNotFoundException(name);
            } else {
                return classFromBytes(classBytes, name);
            }
        }
        
        // Class directories are last in the search order.
        File cfile = cacheLookupClassFile(clname);
        if (cfile != null) {
            byte[] classBytes = bytesFromFile(cfile);
            if (classBytes == null) {
                throw new ClassNotFoundException(name);
            } else {
                return classFromBytes(classBytes, name);
            }
        }
       
        throw new ClassNotFoundException(name);
    }

    /**
     * Reads a whole file into memory. Any Throwable is logged and gives null, which the caller
     * turns into ClassNotFoundException.
     */
    private
    byte[]
    bytesFromFile(File inFile) throws ClassNotFoundException {
        byte[] bytes = null;
        InputStream strm = null;
        try {
            // The stream is closed in finally whether or not reading succeeded.
            strm = new FileInputStream(inFile);
            bytes = Streams.readFully(strm);
        } catch (Throwable t) {
            if (isDebug()) {
                Server.logError(t);
            }
            JournalLogger.log(48, 28, inFile.getName());
            AuditLogManager.errorLog(t);

        } finally {
            if (strm != null) {
                try {strm.close();} catch (Throwable _t) {}
            }
        }
        return bytes;
    }

    /**
     * Reads one named entry from a jar or zip. Any exception is logged and gives null.
     */
    private
    byte[]
    bytesFromZip(File inFile, String inName) throws ClassNotFoundException {
        ZipFile zFile = null;
        InputStream strm = null;
        byte[] bytes = null;
        try {
            ZipEntry zEntry = null;
            
            // Multi-release reading is on unless the server configuration sets this property to
            // "false" (any case).
            boolean isMultiReleaseEnabled = true;
			String value = Config.getProperty("jdk.util.jar.enableMultiRelease");
			if ("false".equalsIgnoreCase(value)) {
				isMultiReleaseEnabled = false;
			}
			
            if (isMultiReleaseEnabled) {
            	// Opened with the running JDK's version, so an entry that has a versioned copy
            	// under META-INF/versions is read from the copy for this JDK.
            	zFile = new JarFile(inFile, true, ZipFile.OPEN_READ, Runtime.version());
            	zEntry = ((JarFile)zFile).getJarEntry(inName);
            } else {
            	zFile = new ZipFile(inFile);
            	zEntry = zFile.getEntry(inName);
			}
            
            // The stream and the archive are closed in finally; errors while closing are ignored.
            strm = zFile.getInputStream(zEntry);
            bytes = Streams.readFully(strm);
        } catch (Throwable t) {
            if (isDebug()) {
                Server.logError(t);
            }
            JournalLogger.log(48, 28, inFile.getName());
            AuditLogManager.errorLog(t);

        } finally {
            if (zFile != null) {
                try {if (strm != null) { strm.close(); } zFile.close();} catch (Throwable _t) {}
            }
        }
        return bytes;
    }

    /**
     * Turns class bytes into a Class owned by this loader, and wraps any Throwable in
     * ClassNotFoundException with the original as cause.
     */
    private
    Class
    classFromBytes(byte[] inBytes, String inName) throws ClassNotFoundException {
        try {
            if (isDebug()) {
                log("ServerClassLoader ("+this.pkg+"): defining class " + inName);
            }

            // A name with no dot lives in the unnamed package, so no package is defined for it.
            int pkgIndex = inName.lastIndexOf('.');
            if (pkgIndex != -1) {
                String pkgName = inName.substring(0, pkgIndex);
                java.lang.Package pkg = getPackage(pkgName);
                
                // Defines the Java package with no manifest attributes the first time this loader,
                // or an ancestor it can see, has none for the name.
                if (pkg == null) {
                    definePackage(pkgName, null, null, null, null, null, null, null);
                }
            }
            // A second definition of the same name in this loader fails with a LinkageError, which
            // the catch below reports as ClassNotFoundException.
            Class c = defineClass(inName, inBytes, 0, inBytes.length);
            // Recorded in the per-loader map, which clean empties when the loader is retired.
            loaded.put(inName, c);
            return c;
        } catch (Throwable t) {
            if (isDebug()) {
                t.printStackTrace();
            }
            JournalLogger.log(48, 28, new Object[] { inName });
            AuditLogManager.errorLog(t);
            // Keeping the cause lets callers tell a bad or duplicate class file from a plain miss.
            throw new ClassNotFoundException(inName, t);
        }
    }

    /**
     * This is used by both the ServerClassLoader and PackageClassLoader
     * to load a class using the other class loaders.
     */
    protected
    Class
    findClassInDepChain(String name) throws ClassNotFoundException {
        // Class counterpart of findResourceInDepChain, using the same per-thread record; it throws
        // instead of returning null.
        ServerClassLoader loader = null;
        Object prevInfo = pkgsTraversed.get();

		// Same record handling as the resource search: a new record is installed for a new name
		// and removed again in finally.
		PackagesTraversedInfo pkgInfo = (PackagesTraversedInfo) pkgsTraversed.get();		 
		if (pkgInfo == null) {
			pkgInfo = new PackagesTraversedInfo();
			pkgInfo.setClassName(name);
			pkgsTraversed.set(pkgInfo);
		} else if (!pkgInfo.getClassName().equals(name)) {
			pkgInfo = new PackagesTraversedInfo();
			pkgInfo.setClassName(name);
			pkgsTraversed.set(pkgInfo);
		}
        
        // I'm a package that may have dependencies.
        // Use the dependencies to find the correct loader.

        try {
        if (pkg != null) {
            Package p = PackageManager.getPackage(pkg);
            Manifest m = null;
            if (p != null) {
                m = p.getManifest();
            }
            // A package without a manifest cannot name dependencies, so the lookup fails at once.
            if (m == null) {
                // XXX Shouldn't get this unless package is invalid
                throw new ClassNotFoundException("ServerClassLoader.findClassInDepChain - Manifest for package "+pkg+" not found.");
            }
            String[] depends = m.getRequiredPackageNames();
            if (depends != null) {
                for (int i = 0; i < depends.length; i++) {
					// Disabled packages and packages already tried for this name are skipped; a
					// required package without a loader is skipped silently.
					if (!PackageManager.isEnabled(depends[i]) || pkgInfo.hasPackage(depends[i])) {
						if (isDebug()) 
							log("ServerClassLoader.findClassInDepChain : skipped package " + depends[i] + " for "+name);
						continue;
					}
                    // The recorded entry stops a cycle from re-entering this dependency when the
                    // same name comes back to this loader.
                    loader = (ServerClassLoader)pkgs.get(depends[i]);
                    if (loader != null) {
                        pkgInfo.addPackage(depends[i]);
                        try {
                            // Delegates fully: the dependency's loadClass asks its parent, then
                            // its own locations, then its own dependencies.
                            Class clazz = loader.loadClass(name);
							if (clazz == null) {
								pkgInfo.addPackage(depends[i]);
							}
                            return clazz;
                        } catch (ClassNotFoundException ex) {
							pkgInfo.addPackage(depends[i]);
						}
                    }
                }
            }
        } else { // global loader: try the registered package classloaders, priority packages first
            if (isDebug())  {
                log("Trying to lookup for "+name+" using all package class loaders."); 
            }
            
            long start = 0L;
            if (isDebug()) {
                start = System.currentTimeMillis();
            }

			// Priority packages are tried in configured order before the unordered scan, so they
			// decide which copy of a duplicated class the global loader returns.
			if (priorityPkgList != null) {
				// A priority name with no registered loader is skipped without being recorded.
				Iterator ite = priorityPkgList.iterator();
				while (ite.hasNext())   {
					String pkgName = (String)ite.next();
					if(!PackageManager.isEnabled(pkgName) || pkgInfo.hasPackage(pkgName)){
						if (isDebug()) 
							log("ServerClassLoader.findClassInDepChain : skipped package " + pkgName + " for "+name);
						continue;
					}
					loader = (ServerClassLoader) pkgs.get(pkgName);
					if ((loader != null) && (loader != this)) {
						try {
							Class clz = loader.loadClass(name);
							if (clz == null) {
								pkgInfo.addPackage(pkgName);
							}

							if (isDebug()) {
								log("Loaded "+name+" in "+(System.currentTimeMillis()-start)+" msec using " + pkgName + " priority classloaser");
							}
							return clz;
						} catch (ClassNotFoundException e) {
							pkgInfo.addPackage(pkgName);
						}
					}
				}
			}

			if (isDebug()) {
				log(name + "not found using priority package classloaders.Try lookup using other package classloaders");
			}
            
            // Key iteration order is not specified, so among non-priority packages the first to
            // define a duplicated class is not fixed.
            Enumeration en = pkgs.keys();
            while (en.hasMoreElements()){
                String pkgName = (String)en.nextElement();
				// Priority names are skipped here even if the first pass never tried them, e.g.
				// because they had no loader.
				if (priorityPkgList != null && priorityPkgList.contains(pkgName)) {
					continue; // package already considered priority
				}
				if (!PackageManager.isEnabled(pkgName) || pkgInfo.hasPackage(pkgName)) {
					if (isDebug()) 
						log("ServerClassLoader.findClassInDepChain : skipped package " + pkgName + " for "+name);
					continue;
				}                               
                loader = (ServerClassLoader)pkgs.get(pkgName);
                if ((loader != null) && (loader != this)) {
                    try {
						Class classz = loader.loadClass(name);
						if (classz == null) {
							pkgInfo.addPackage(pkgName);
						}

						if (isDebug()) {
							log("Loaded "+name+" in "+(System.currentTimeMillis()-start)+ " msec  using " + pkgName + " normal classloaser");
						}
						return classz;
                    } catch (ClassNotFoundException cne) {
						pkgInfo.addPackage(pkgName);
					}
                }
            } 
        }
        // Reached when no dependency, or no registered package, could supply the class.
        throw new ClassNotFoundException(name);
        } finally {
            // Restores the caller's record only if this call installed a new one, so nested
            // lookups for other names keep their own state.
            if (pkgInfo != prevInfo) {
                pkgsTraversed.set(prevInfo);
            }
        }
    }
    
    /*
     * Both public loadClass variants go through the three-argument
     * loadClass, which caches classes for the global loader.
     */
    public 
    Class
    loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false, true);
    }

    public 
    Class
    loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return loadClass(name, resolve, true);
    }

    /**
     * Single entry point for both public loadClass variants. The recurse flag is not read here.
     */
    protected
    Class
    loadClass(String name, boolean resolve, boolean recurse) throws ClassNotFoundException {
        Class result = null;
        if (isDebug()) {
            log("ServerClassLoader.loadClass : " + name);
        }
		
		// if black list classes contains requested name, ignore and return null
		if (blackListClasses.contains(name + ";")) {
			// The blacklist is checked before the cache and before delegation, so a listed class
			// cannot come from any loader through this method.
			return null;
		}
        // With class caching disabled, both global and package loaders use plain ClassLoader
        // delegation.
        if (cacheClasses == false) {
            return super.loadClass(name, resolve);
        }

        // The global loader keeps a cache of loaded classes; entries whose
        // defining package loader has become defunct are dropped.
        if (pkg == null) {
            // Serialises global lookups on this loader, protecting the plain HashMap and avoiding
            // two concurrent loads of the same name here.
            synchronized (this) {
                // A cache hit skips parent delegation and findClass entirely.
                result = (Class)allLoadedClasses.get(name);
                if (result != null) {
                    ClassLoader loadedClassLoader = result.getClassLoader();
                    // Example: a class defined by package P's loader is cached here. After P is
                    // reset its old loader is defunct, so the next lookup drops the entry and
                    // loads the class again through P's new loader.
                    if (loadedClassLoader instanceof ServerClassLoader && ((ServerClassLoader)loadedClassLoader).defunct) {
                        allLoadedClasses.remove(name);
                        result = null;
                    }
                    if (result != null) {
                        return result; // the class could have been already found, no need to proceed further
                    }
                }
                if (isDebug() && name.indexOf("Bundle") < 0) {
                    log("ServerClassLoader.loadClass. Not found in cache.");

					if (_trace) {
						log("loadClass call stackstrace : ");
						new Exception().printStackTrace();
					}
                }
                // Parent first, then findClass, which scans the package loaders.
                result = super.loadClass(name, resolve);
                // Only classes defined by one of these loaders or by the parent are cached; a
                // class from any other loader, such as the system loader fallback, is returned but
                // looked up again next time.
                if (result.getClassLoader() instanceof ServerClassLoader || result.getClassLoader() == getParent()){
                    allLoadedClasses.put(name, result);
                }
            }
        } else {
            // Package loaders keep no map of their own here; ClassLoader's record of loaded
            // classes still stops repeat definitions.
            result = super.loadClass(name, resolve);
        }

        return result;
    }

    /**
     * Builds a URL to one entry inside a jar, e.g. "jar:file:/p/x.jar!/a/b.txt".
     */
    protected 
    URL
    createJarFileUrl(File jarfile, String entry) throws MalformedURLException {
        URL result = null;
        result = new URL("jar:"+jarfile.toURL()+"!/"+entry);
        return result;
    }

    /**
     * Non-existent paths and plain files are ignored, so the search vectors only ever hold
     * existing directories.
     */
    protected
    void
    addResourceDir(File dir) {
        if (dir != null) {
            if (dir.isDirectory()) {
                resdirs.addElement(dir);
            }
        }
    }

    /**
     * Same rule as addResourceDir: only existing directories are added.
     */
    protected
    void
    addClassDir(File dir) {
        if (dir != null) {
            if (dir.isDirectory()) {
                cldirs.addElement(dir);
            }
        }
    }

    // adds every .jar and .zip file found in the given directory
    protected
    void
    addJarDir(File jardir) throws IOException, ZipException {
        // A missing jar directory is allowed and adds nothing.
        if ((jardir == null) || !jardir.exists() ) {	
            return;
        }
        // add classes under jars directories
        String l[] = jardir.list();
        for (int i=0; i<l.length; i++) {
            String low = l[i].toLowerCase();
            // Case-insensitive test, so "A.JAR" and "b.Zip" are added too. Their order follows
            // File.list, which is not sorted.
            if (low.endsWith(".jar") || low.endsWith(".zip")) {
                jars.addElement(new File(jardir, l[i]));
            }
        }
    } 

    /**
     * Adds a single archive at the end of the jar search order; missing paths and directories are
     * ignored.
     */
    private
    void
    addJar(File jar) throws IOException, ZipException {
        // The existence check runs when the jar is added, so classes.zip counts only if it is
        // present at that moment.
        if ((jar == null) || !jar.exists() || jar.isDirectory()) {	
            return;
        }		
        jars.addElement(jar);      
    }

    private
    void
    delJar(File jar) {
        jars.removeElement(jar);
    }

    private
    void
    delJarDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }	
        String[] l = dir.list();
        for (int i=0; i<l.length; i++) {
            String low = l[i].toLowerCase();
            if (low.endsWith(".jar") || low.endsWith(".zip")) {
            }
        }
    }

    /**
     * Removes by File.equals, so the argument must name the same path that was added.
     */
    private
    void
    delClassDir(File dir) {
        cldirs.removeElement(dir);
    }

    /**
     * Lists class directories first and jars second, as canonical file URLs; resource directories
     * are not included.
     */
    public
    URL
    [] getURLs() {
        Vector urls = new Vector();
        File f = null;
        int i;
        // A path that cannot be canonicalised is logged as a warning and left out, so the array
        // can hold fewer entries than the vectors.
        for (i = 0; i < cldirs.size(); i++) {
            f  = (File)cldirs.get(i);
            if (f != null) {
                try {
                    urls.add(f.getCanonicalFile().toURL());
                } catch (java.io.IOException ie) {
                    if (isDebug()) 
                        log("ServerClassLoader.getURLs : "+ie);
                    JournalLogger.logWarning(44, 28, f);
                }
            }
        }
        for (i=0; i < jars.size(); i++) {
            f  = (File)jars.get(i);
            if (f != null) {
                try {
                    urls.add(f.getCanonicalFile().toURL());
                } catch (java.io.IOException ie) {
                    if (isDebug()) 
                        log("ServerClassLoader.getURLs : "+ie);
                    JournalLogger.logWarning(44, 28, f);
                }
            }
        }
        // Order in the result: class directories, then jars, each in the order they were added.
        return(URL [])(urls.toArray(new URL [urls.size ()]));        
    }
    
    /**
     * Collects the URLs of this package and, recursively, of the packages it
     * depends on. The global loader collects the URLs of all package loaders.
     *
     * @param visited names of the packages already handled
     * @return array of URL, or null if this package was already visited.
     */
    public  
    URL 
    [] 
    getAllURLs(Vector visited) {
        // visited prevents endless recursion over cyclic dependencies. A package is added before
        // its dependencies are collected.
        if (pkg != null && visited.contains(pkg)) {
            // A null return tells the caller this package is already covered, which ends the walk
            // on cyclic dependencies.
            return null;
        }
        // For a package, the URLs of its dependencies come before its own, depth first in manifest
        // order.
        Vector allUrls = new Vector();
        
        // The package name is recorded before its dependencies are visited, so a dependency that
        // leads back here gets null.
        if (pkg != null) {
            visited.add(pkg);
            Package p = PackageManager.getPackage(pkg);
            Manifest manifest = p.getManifest();
            if(manifest != null) {
                String[] depends = manifest.getRequiredPackageNames();
    			    		  		    	           
                if (depends != null) {
                    for (int i=0; i < depends.length; i++) {
                        	
                        // getPackageLoader registers a new empty loader for a required package
                        // that has none, so this walk can add entries to the shared map.
                        ServerClassLoader scl = getPackageLoader(depends[i]);
                        	
                        if (scl != null) {
                            URL [] urls = scl.getAllURLs(visited);
                            if(urls != null && urls.length > 0) {
                                allUrls.addAll(Arrays.asList(urls));
                            }
                        }
                    }
                }
    			      
            }
            // A package's own URLs come after those of all its dependencies.
            allUrls.addAll(Arrays.asList(getURLs()));
        } else {
            // The global loader collects only each package's own URLs, not recursively, and
            // ignores the visited list.
            Enumeration en = pkgs.keys();
            while(en.hasMoreElements()) {
                ServerClassLoader scl = (ServerClassLoader)pkgs.get(en.nextElement()); 
                if ((scl != null) && (scl != this)) {
                    URL [] urls = scl.getURLs();
                    if(urls != null && urls.length > 0) {
                        allUrls.addAll(Arrays.asList(urls));
                    }                    
                }
            }                            
        }
    		      		    
        return (URL [])(allUrls.toArray(new URL[allUrls.size ()]));    		
    }

    /**
     * Format: the default object string, then "[Old][pkg] jars:<...> classes dirs:<...>"; pkg
     * prints as "null" for the global loader.
     */
    public
    String
    toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(" [Old][");
        sb.append(pkg).append("] jars:<");
        sb.append(this.jars).append("> classes dirs:<");
        sb.append(this.cldirs).append(">");
        return sb.toString();
    }

    /**
     * Returns the file in the first resource directory, in added order, that currently holds the
     * name.
     */
    protected
    File
    lookupResourceFile(String name) {
        File rfile;
        for (int i=0; i < resdirs.size(); i++) {
            rfile = new File((File)resdirs.elementAt(i), name);
            if (rfile.exists()) {
                return rfile;
            }
        }
        return null;
    } 
    
    /**
     * Collects the name from every resource directory that holds it, in added order.
     */
    protected
    List<File>
    lookupResourceFiles(String name) {
        File rfile;
        List<File> resourceFiles = new Vector<File>();
        
        for (int i=0; i < resdirs.size(); i++) {
            rfile = new File((File)resdirs.elementAt(i), name);
            if (rfile.exists()) {
               resourceFiles.add(rfile);
            }
        }
        // An empty result becomes null, which the caller takes as a signal to go on to the next
        // location type.
        return resourceFiles.size() == 0 ? null : resourceFiles;
    } 

    /**
     * With caching on, a name must have been present at scan time. A hit is then re-checked on
     * disk, so a deleted file gives null.
     */
    private
    File
    cacheLookupResourceFile(String name) {
        // With caching off, each lookup goes straight to the disk.
        if (!cachePackageClasses) {
           return lookupResourceFile(name);
        }

        // Membership is tested per directory by path, and any hit falls through to the plain
        // lookup, which picks the first directory where the file exists.
        for (Object resDirObj : resdirs) {
           File rfile = new File((File) resDirObj, name);
           if (resourcesCache.contains(rfile)) {
              if (isDebug()) {
                 log("ServerClassLoader.cacheLookupResourceFile, found in the cache : "+name);
              }
              return lookupResourceFile(name);
           }
        }
        if (isDebug()) {
            log("ServerClassLoader.cacheLookupResourceFile, could not find : "+name);
        }
        return null;
    }	


    // returns the first jar that contains the given entry
    protected
    File
    lookupJarFile(String name) {
        // Opens each jar in turn on every call and returns the first that has the entry.
        File jarfile;
        for (int i=0; i < jars.size(); i++) {
            ZipFile zfile = null;
            try {
                jarfile = (File)jars.elementAt(i);
                // Plain zip access, so a versioned entry of a multi-release jar is not found under
                // its base name.
                zfile = new ZipFile(jarfile);
                if (zfile.getEntry(name) != null) {
                    return jarfile;
                }
            } 
            catch (Exception e) {
                // An unreadable jar is logged and skipped, and the loop goes on to the next jar.
                JournalLogger.log(22, 28, name);
            }
            finally {
                try {zfile.close();} catch (Throwable _t) {}
            }
        }
        return null;
    }	
    
    /**
     * Collects every jar that has the entry, in added order; null when none does.
     */
    protected
    List<File>
    lookupJarFiles(String name) {
       File jarfile;
       List<File> jarFiles = new Vector<File>();
       for (int i=0; i < jars.size(); i++) {
           ZipFile zfile = null;
           try {
               jarfile = (File)jars.elementAt(i);
               zfile = new ZipFile(jarfile);
               if (zfile.getEntry(name) != null) {
                 jarFiles.add(jarfile);
               }
           } 
           catch (Exception e) {
               JournalLogger.log(22, 28, name);
           }
           finally {
               try {zfile.close();} catch (Throwable _t) {}
           }
       }
       return jarFiles.size() == 0 ? null : jarFiles;
    } 

    /**
     * The shared entry-name set can only say that some jar had the name at scan time;
     * lookupJarFile then finds which one, and files added later are missed.
     */
    private
    File
    cacheLookupJarFile(String name) {
        if (!cachePackageClasses) {
            return lookupJarFile(name);    
        }
        // The name must match the stored entry name exactly, e.g. "a/b/C.class".
        if (jarsCache.contains(name)) {
            if (isDebug()) {
                 log("ServerClassLoader.cacheLookupJarFile, found in the cache : "+name);
              }
             return lookupJarFile(name); 
        }
        if (isDebug()) {
            log("ServerClassLoader.cacheLookupJarFile, could not find : "+name);
        }
        return null;
    }	    

    /**
     * Returns the file in the first class directory, in added order, that currently holds the
     * name.
     */
    protected
    File
    lookupClassFile(String name) {
        File cfile;
        for (int i=0; i < cldirs.size(); i++) {
            cfile = new File((File)cldirs.elementAt(i), name);
            if (cfile.exists()) {
                return cfile;
            }
        }
        return null;
    }
    
    /**
     * Collects the file from every class directory that holds it, in added order; null when none
     * does.
     */
    protected
    List<File>
    lookupClassFiles(String name) {
        File cfile;
        List<File> classFiles = new Vector<File>();
        for (int i=0; i < cldirs.size(); i++) {
            cfile = new File((File)cldirs.elementAt(i), name);
            if (cfile.exists()) {
               classFiles.add(cfile);
            }
        }
        return classFiles.size() == 0 ? null : classFiles;
    }

    /**
     * Same cache-then-disk check as the resource lookup, applied to the class directories.
     */
    private
    File
    cacheLookupClassFile(String name) {
        if (!cachePackageClasses) {
          return lookupClassFile(name);
       }

       for (Object dirObj : cldirs) {
          File cfile = new File((File) dirObj, name);
          // A hit is confirmed on disk by lookupClassFile, which picks the first directory that
          // still has the file.
          if (classesCache.contains(cfile)) {
             if (isDebug()) {
                 log("ServerClassLoader.cacheLookupClassFile, found in the cache : "+name);
              }
             return lookupClassFile(name);                   
          }
       }
       if (isDebug()) {
          log("ServerClassLoader.cacheLookupClassFile, could not find : "+name);
       }
       return null;
    }

    /**
     * Duplicates are detected with the Vector's equals-based contains, so adding the same listener
     * twice keeps a single entry.
     */
    public static 
	void
	addLoaderListener(ServerClassLoaderListener l) {
		if (!gLoaderListenerList.contains(l)) {	
			if (isDebug())
				log("ServerClassLoader.addLoaderListener added:"+l);			
			gLoaderListenerList.add(l);
		} else {
			if (isDebug())
				log("ServerClassLoader.addLoaderListener dup call for:"+l);
		}
	}

    /**
     * Removes the first entry equal to the argument; an unknown listener is ignored.
     */
    public static 
	void
	removeLoaderListener(ServerClassLoaderListener l) {			
		gLoaderListenerList.remove(l);
	}

	/**
	 * Calls each live listener's preReset. Defunct listeners are removed during the same pass, and
	 * a failing listener is logged without stopping the others.
	 */
	public static
	void
	notifyPreReset(String pkgName,boolean from_resetclasses) {
		if (isDebug())
			log("ServerClassLoader.notifyPreReset pkg:"+pkgName+" from_resetclasses:"+from_resetclasses);			
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
			try {
				// A listener is checked for being defunct right before its callback, so one that
				// retires itself drops out on the next notification.
				if (!l.isDefunct()) {
					l.preReset(pkgName,from_resetclasses);						
				} else {
					// Removal through the iterator keeps the pass going without a
					// ConcurrentModificationException from this thread.
					it.remove();
				}
			} catch (Throwable tr) {
				// The Throwable is logged and ignored so that one listener cannot block the reset.
				Server.logError(tr);
			}
		}
	}

	/**
	 * Same pass as notifyPreReset, calling postReset; errors are also printed to standard error
	 * before being logged.
	 */
	public static
	void
	notifyPostReset(String pkgName,boolean from_resetclasses) {
		if (isDebug())
			log("ServerClassLoader.notifyPostReset pkg:"+pkgName+" from_resetclasses:"+from_resetclasses);				
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
			try {
				if (!l.isDefunct()) {
					l.postReset(pkgName,from_resetclasses);
				} else {
					it.remove();
				}
			} catch (Throwable tr) {
				tr.printStackTrace();
				Server.logError(tr);
			}
		}		
	}

	/**
	 * One-argument form used by reset(String); same pruning and error handling as the two-argument
	 * form.
	 */
	public static
	void
	notifyPreReset(String pkgName) {
		if (isDebug())
			log("ServerClassLoader.notifyPreReset pkg:"+pkgName);			
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
			try {
				if (!l.isDefunct()) {
					l.preReset(pkgName);						
				} else {
					it.remove();
				}
			} catch (Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	/**
	 * Sent after the replacement loader is in the map; defunct listeners are pruned in the same
	 * pass.
	 */
	public static
	void
	notifyPostReset(String pkgName) {
		if (isDebug())
			log("ServerClassLoader.notifyPostReset pkg:"+pkgName);		
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
			try {
				if (!l.isDefunct()) {
					l.postReset(pkgName);
				} else {
					it.remove();
				}
			} catch (Throwable tr) {
				Server.logError(tr);
			}
		}		
	}

    /**
     * Sent before addPackage creates the loader, so a listener cannot yet look up the new package.
     */
    public static
	void
	notifyPreAddPackage(String pkgName) {
		if (isDebug())
			log("ServerClassLoader.notifyPreAddPackage pkg:"+pkgName);			
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
			try {
				if (!l.isDefunct()) {
					l.preAddPackage(pkgName);						
				} else {				
					it.remove();
				}
			} catch (Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	/**
	 * Sent after the new loader is in the map; not sent if addPackage fails before that point.
	 */
	public static
	void
	notifyPostAddPackage(String pkgName) {
		if (isDebug())
			log("ServerClassLoader.notifyPostAddPackage pkg:"+pkgName);		
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
			try {
				if (!l.isDefunct()) {
					l.postAddPackage(pkgName);					
				} else {
					it.remove();
				}
			} catch (Throwable tr) {
				Server.logError(tr);
			}
		}		
	}   
    /**
     * Sent only for packages that have a registered loader, before the loader is marked defunct.
     */
    public static
	void
	notifyPreDeletePackage(String pkgName) {
		if (isDebug())
			log("ServerClassLoader.notifyPreDeletPackage pkg:"+pkgName);			
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
			try {
				if (!l.isDefunct()) {
					l.preDeletePackage(pkgName);						
				} else {				
					it.remove();
				}
			} catch (Throwable tr) {
				Server.logError(tr);
			}
		}
	}

	/**
	 * Sent after the package's loader has been removed from the map.
	 */
	public static
	void
	notifyPostDeletePackage(String pkgName) {
		if (isDebug())
			log("ServerClassLoader.notifyPostDeletPackage pkg:"+pkgName);		
		Iterator it = gLoaderListenerList.iterator();
		while(it.hasNext()) {
			ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
			try {
				if (!l.isDefunct()) {
					l.postDeletePackage(pkgName);				
				} else {
					it.remove();
				}
			} catch (Throwable tr) {
				Server.logError(tr);
			}
		}		
	}

    /**
     * Joins the paths of getURLs with the platform path separator, which also follows the last
     * entry. Example on Unix: "/p/code/classes/:/p/code/jars/a.jar:".
     */
    public 
	String
	getClasspath() {
		StringBuffer sb = new StringBuffer(4000);
		String path = null;
		// The separator comes from the running JVM, e.g. ":" on Unix and ";" on Windows.
		String separator = System.getProperty("path.separator");		
		
		URL [] urls = getURLs();				
		for(int i=0; i < urls.length; i++) {			
			path = urls[i].getPath();	
			
			sb.append(path);
			sb.append(separator);
		}
		return sb.toString();
	}	
	
	/**
	 * Empties this loader's class maps, search locations and caches, so it finds nothing after
	 * being retired.
	 */
	private void 
	clean() {
		this.loaded.clear();
		this.allLoadedClasses.clear();
		this.cldirs.clear();
		this.resdirs.clear();
		this.jars.clear();
		this.resourcesCache.clear();
		this.jarsCache.clear();
		this.classesCache.clear();
		// ThreadLocal.set affects only the calling thread; records held by other threads stay in
		// place until their lookups finish and restore them.
		this.pkgsTraversed.set(null);
	}
	
    /**
     * Writes one line to the shared writer and flushes it at once, so lines from several threads
     * are not held back in a buffer.
     */
    public static 
	void
	log(String msg) {
        StringBuilder sb = new StringBuilder();
		sb.append("ServerClassLoader> ");
        sb.append((new Timestamp(System.currentTimeMillis())).toString());
        // The tid shown is the Thread object's hashCode, not its thread id.
        sb.append(" (tid=").append(Thread.currentThread().hashCode()).append(") : ");
        sb.append(msg);
		// Depends on a global loader having been constructed, since only that constructor sets the
		// writer.
		fileWriter.println(sb.toString());
        fileWriter.flush();
    }

}
