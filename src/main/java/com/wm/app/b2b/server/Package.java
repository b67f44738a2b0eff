package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.Debug2;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/***************************************************************************
 * Wrapper for package definition and all services in a package
 *
 ***************************************************************************/
public class Package extends NSPackage
{
    /*-----------------------------------------------------*/
    /*                  Data Members                       */
    /*-----------------------------------------------------*/

    /**
     * package state
     */
    PackageState    gState;

    /**
     * local store
     */
    PackageStore    gLocalStore;

    /**
     * name of this package
     */
    String          gName;

    /**
     * cache of service entries for this package
     */
    IData           gServiceEntries = null;

    AtomicInteger       runningServices;


    long            lastGitUpdate = 0;

    /**
     * whether definition of package has been changed
     */
    boolean         gManifestHasChanged = false;

    /**
     * package manifest
     */
    Manifest        gManifest = null;

    /**
     * Hashtable of files that have been marked as public for this package
     */
    Hashtable       gAccessEntries = null;

    public static final String JAV_FILE = "java.frag";
    public static final String FLW_FILE = "flow.xml";
    public static final String NDF_FILE = "node.ndf";
    public static final String IDF_NAME = "_interface";
    public static final String IDF_FILE = "node.idf";
    public static final String _BAK     = ".bak";
    public static final String _VERSION     = "version";
    public static final String JAVA_SUFFIX   = ".java";
    public static final String CLASS_SUFFIX  = ".class";
    public static final String TEMPLATES_DIR = "templates";

    /*-----------------------------------------------------*/
    /*                   Constructors                      */
    /*-----------------------------------------------------*/

    /**
    * Creates a new Package with the given name.
    */
    public Package(String name)
    {
        super(name);
        init(name);
    }

    /**
     * Creates a new Package with the given name and state.
     *
     */
    public Package(String name, PackageState state)
    {
        super(name);
        gState = state;
        init(name);
    }

    /**
     * Initialization for a new package. Registers class loader for this
     * package and creates the service cache.
     */
    private void init(String name)
    {
        // Class loader registration errors are logged, not thrown, so the package object is still
        // built.
        try
        {
            ServerClassLoader.addPackage(name);
        }
        catch (Exception e)
        {
            Server.logError(e);
        }
        gName = name;
        gServiceEntries = IDataFactory.create();
        runningServices = new AtomicInteger();

        // init always replaces any store with a file-system store; setStore can swap it later.
        gLocalStore = new PackageFS(name);
    }

    /**
     * Checks to see if the new package name contains invalid characters.
     *
     * @param pkgName
     *      The name of the package to be checked.
     *
     * @return
     *      Returns true if the name is valid, false otherwise.
     */
    public static boolean validatePackageName(String pkgName)
    {
        // Null and empty names are rejected before the file-name check, which reports other bad
        // names by throwing IllegalArgumentException.
        int nameLength = (pkgName == null) ? 0 : pkgName.length();
        if(pkgName == null || nameLength < 1)
        {
            return false;
        }

        try
        {
            Files.validateFileName(pkgName);
            return true;
        }
        catch(IllegalArgumentException e)
        {
            return false;
        }
    }

    /**
     * Sets the PackageState.
     *
     */
    public void setState(PackageState state)
    {
        gState = state;
    }

    /**
     * Returns the PackageState.
     *
     */
    public PackageState getState()
    {
        return gState;
    }

    /**
     * Set the PackageStore
     *
     */
    public void setStore(PackageStore pstore)
    {
        gLocalStore = pstore;
    }

    /**
     * Get the PackageStore
     *
     */
    public PackageStore getStore()
    {
        return gLocalStore;
    }

    /**
     * Tell classloader to flush classes from this package
    */
    public void resetClasses()
    {
        try
        {
            ServerClassLoader.reset(getName(), true);
        }
        catch (Exception e)
        {
            Server.logError(e);
        }
    }

    /**
    * Sets the package's manifest.
    *
    * @param manifest Package's manifest.
    */
    public void setManifest(Manifest manifest)
    {
        gManifest = manifest;
    }

    /**
     * Returns the Manifest object for the package
     *
     */
    public Manifest getManifest()
    {
        return gManifest;
    }

    /**
     * Sets the package's version.
     *
     * @param id the new version string
     */
    public void setVersion(String id)
    {
        // The version, startup, shutdown and replication methods assume a manifest has been set
        // and throw otherwise.
        gManifest.setVersion(id);
    }

    /**
     * Returns the version of the package in the form of a string.
     * @return Package version.
     */
    public String getVersion()
    {
        return gManifest.getVersion();
    }


    /**
     * Return name of this object.
     */
    public String getName()
    {
        return gName;
    }


    /**
     * Set the value for a particular property.
     *
     */
    public synchronized void setProperty(String key, Object value)
    {
        // Setting a property creates a manifest if none exists and saves the configuration right
        // away, so every call writes to disk.
        if (gManifest == null)
        {
            gManifest = new Manifest();
        }
        gManifest.setProperty(key, value);
        setChanged(true);
        PackageManager.savePackageConfiguration(this);
    }

    /**
     * Return value for given property name.
     *
     */
    public Object getProperty(String key)
    {
        return (gManifest == null) ? null : gManifest.getProperty(key);
    }

    /**
     * Return the set of properties defined for this package.
     *
     */
    public IData getProperties()
    {
        return gManifest.getProperties();
    }

    /**
     * Add the specified file path to the ACL mapping for this package
     * @param filePath the path to a file in the package that will become public
     * @param acl the name of the acl to associate with this file
     */
    public void addPublicACLFile( String filePath, String acl )
    {
        if(gAccessEntries == null)
        {
            gAccessEntries = new Hashtable();
        }
        gAccessEntries.put( filePath, acl );
    }

    /**
     * Return a Hashtable containing the files and acl's that have been marked as public for this package
     * @return Hashtable of file to acl mappings.  If no ACL mappings, a Hashtable with size 0 is returned.
     */
    public Hashtable getPublicACLMapping()
    {
        if (gAccessEntries == null)
        {
            gAccessEntries = new Hashtable();
        }
        return gAccessEntries;
    }


    /**
    * Returns whether the package manifest has been changed.
    */
    public boolean isChanged()
    {
        return gManifestHasChanged;
    }


    /**
    * Sets whether the package manifest has been changed.
    */
    public void setChanged(boolean b)
    {
        gManifestHasChanged = b;
    }

    /**
    * Adds the given service to the list of services to include when the package
    * is started.
    *
    * @param name Name of the service.
    */
    public void addStartupService(String name)
    {
        addStartupService(NSName.create(name));
    }

    /**
    * Adds the given service to the list of services to include when the package
    * is started.
    *
    * @param name Name of the service.
    */
    public void addStartupService(NSName name)
    {
        gManifest.addStartupService(name);
        PackageManager.savePackageConfiguration(gName);
    }

    /**
    * Removes the given service from the list of startup services.
    *
    * @param name Name of the service.
    */
    public void removeStartupService(String name)
    {
        removeStartupService(NSName.create(name));
    }

    /**
    * Removes the given service from the list of startup services.
    *
    * @param name Name of the service.
    */
    public void removeStartupService(NSName name)
    {
        gManifest.removeStartupService(name);
        PackageManager.savePackageConfiguration(gName);
    }

    /**
    * Returns list of startup services.
    *
    * @return List of startup services.
    */
    public Vector getStartupServices()
    {
        return gManifest.getStartupServices();
    }

    /**
    * Adds the given service to the list of services to include when the package
    * is stopped.
    *
    * @param name Name of the service.
    */
    public void addShutdownService(String name)
    {
        addShutdownService(NSName.create(name));
    }

    /**
    * Adds the given service to the list of services to include when the package
    * is stopped.
    *
    * @param name Name of the service.
    */
    public void addShutdownService(NSName name)
    {
        gManifest.addShutdownService(name);
        PackageManager.savePackageConfiguration(gName);
    }

    /**
    * Removes the given service from the list of shutdown servies.
    *
    * @param name Name of the service.
    */
    public void removeShutdownService(String name)
    {
        removeShutdownService(NSName.create(name));
    }

    /**
    * Removes the given service from the list of shutdown servies.
    *
    * @param name Name of the service.
    */
    public void removeShutdownService(NSName name)
    {
        gManifest.removeShutdownService(name);
        PackageManager.savePackageConfiguration(gName);
    }

    /**
    * Returns list of shutdown services.
    *
    * @return List of shutdown services.
    */
    public Vector getShutdownServices()
    {
        return gManifest.getShutdownServices();
    }

    /**
    * Adds the given service to the list of package replication services.
    *
    * @param name Name of the service.
    */
    public void addReplicationService(String name)
    {
        addReplicationService(NSName.create(name));
    }

    /**
    * Adds the given service to the list of package replication services.
    *
    * @param name Name of the service.
    */
    public void addReplicationService(NSName name)
    {
        gManifest.addReplicationService(name);
        PackageManager.savePackageConfiguration(gName);
    }

    /**
    * Removes the given service from the list of replication services.
    *
    * @param name Name of the service.
    */
    public void removeReplicationService(String name)
    {
        removeReplicationService(NSName.create(name));
    }

    /**
    * Removes the given service from the list of replication services.
    *
    * @param name Name of the service.
    */
    public void removeReplicationService(NSName name)
    {
        gManifest.removeReplicationService(name);
        PackageManager.savePackageConfiguration(gName);
    }

    /**
    * Returns list of replication services.
    *
    * @return List of replication services.
    */
    public Vector getReplicationServices()
    {
        return gManifest.getReplicationServices();
    }


    /**
     * Return cached service info for given service.
     *
     */
    public NSService getServiceInfo(String name)
    {
        return getServiceInfo(NSName.create(name));
    }

    /**
     * Return cached service info for given service.
     *
     */
    public NSService getServiceInfo(NSName name)
    {
        NSService ns = null;
        IDataCursor ptr = gServiceEntries.getCursor();
        if (ptr.first(name.getFullName()))
        {
            ns = (NSService)ptr.getValue();
        }
        ptr.destroy();
        return ns;
    }

    /**
    * Sets the given services info into the services cache.  
    *    
    * @param name Name of service.
    * @param ns Service info, or null to remove it.
    */
    public void setServiceInfo(String name, com.wm.app.b2b.server.BaseService ns)
    {
        setServiceInfo(NSName.create(name), ns);
    }

    /**
     * Sets the given services info into the services cache.  
     *  
     */
    public void setServiceInfo(NSName name, com.wm.app.b2b.server.BaseService ns)
    {
        // A null cache or name makes this a no-op. An existing entry under the same key is
        // replaced, and a failed description update is ignored.
        if (gServiceEntries == null || name == null)
        {
            return;
        }
        IDataCursor ptr = gServiceEntries.getCursor();
        if (ns != null)
        {
            if (ptr.first(name.getFullName()))
            {
                ptr.setValue(ns);
            }
            else
            {
                ptr.insertAfter(name.getFullName(), ns);
            }
            
            try
            {
                getStore().updateDescription(name, ns.getNodeValues());
            }
            catch (IOException e)
            {
                /* ignore */
            }
            
        }
        else
        {
            // Removing deletes the first matching cached entry and always deletes the stored
            // description, even when nothing was cached.
            if (ptr.first(name.getFullName()))
            {
                ptr.delete();
            }
            getStore().deleteDescription(name);
        }
        ptr.destroy();
    }


    /**
     * Whether package allows writes.
     *  
     */
    public boolean canWrite(NSName name)
    {
        return getStore().canWrite(name);
    }

    /**
     * Adds an entry into an existing node definition.
     *
     */
    public void addToNode(NSName name, String fname, Values data) throws IOException
    {
        gLocalStore.addToNode(name, fname, data);
    }

    /**
     * Whether a description file already exists.
     */
    public boolean existsDF(NSName name)
    {
        return gLocalStore.descriptionExists(name);
    }

    /**
     * Return directory where this package resides.
     *
     */
    public File getPackageDir()
    {
        return gLocalStore.getPackageDir();
    }

    /**
     * Whether this package is enabled.
     */
    public boolean isEnabled()
    {
        return gState.isEnabled();
    }

    /**
     * Return enumeration of loaded node names.
     */
    public Enumeration getLoaded()
    {
        return gState.getLoaded();
    }

    /**
     * The counter is atomic, so many service threads may change it at once without locking;
     * callers must pair each increment with a decrement.
     */
    public int incrementRunningSvcCount()
    {
        return runningServices.incrementAndGet();
    }

    public int decrementRunningSvcCount()
    {
        return runningServices.decrementAndGet();
    }

    public boolean hasRunningServices()
    {
        return runningServices.get() > 0;
    }


    public long getLastGitUpdate()
    {
        return lastGitUpdate;
    }

    public void setLastGitUpdate(long lastUpdate)
    {
        this.lastGitUpdate = lastUpdate;
    }

    static Coder                                gDFCoder = new XMLCoder(true);

    /**
     * Return directory where this package public files reside.
     *
     */
    public File getPubDir()
    {
        return gLocalStore.getPubDir();
    }

    /**
     * Return directory where this package template files reside.
     *
     */
    public File getTemplateDir()
    {
        return gLocalStore.getTemplateDir(null);
    }

    /**
    * Return the directory path that corresponds to package where this node
    * belongs.  The path for the node is returned.  <B>note:</B>
    * the interface is a special case in which the path returned is NOT the
    * path, but the parent of the path.
    */
    public File getNodeSubDir(NSName name)
    {
        File subdir = null;

        File f = PackageManager.getNSPath(gLocalStore.getNSDir(),
                                          name);
        if (f != null)
        {
            Name node = name.getNodeName();
            if (name.isInterface())
            {
                subdir = f;
            }
            else
            {
                subdir = new File(f, node.toString());
            }
        }
        return subdir;
    }

    /**
     * Adds a definition a node description to a package.
     *
     */
    public void updateDF(NSName name, Values definition)
    {
        IDataBinCoder           rcoder;
        File                    binFile = null;
        File                    subdir = getNodeSubDir(name);

        // For an interface the subdirectory is the parent path itself, so this may create a shared
        // folder rather than a node folder.
        if (subdir != null && !subdir.exists())
        {
            subdir.mkdirs();
        }
        name.getNodeName();
        File df;
        if (name.isInterface())
        {
            df = new File(subdir, IDF_FILE);
        }
        else
        {
            df = new File(subdir, NDF_FILE);
            binFile = new File(subdir, "node.bin");
        }

        try
        {
            // A node.bin file beside the node chooses the binary coder, yet the description is
            // still written to node.ndf; interfaces always use the XML coder.
            if(binFile != null && binFile.exists())
            {
                rcoder = new IDataBinCoder();    
                rcoder.writeToFile(df, definition);
            }
            else
            {
                gDFCoder.writeToFile(df, definition);
            }
        }
        catch (Exception e)
        {
            Debug2.log(18, 28);
            Debug2.log(19, 28, e.getMessage());
            Server.logError(e);
        }
    }

    /**
     * Remove a definition from a package.
     *
     */
    public void deleteDF(NSName name)
    {
        File f = null;
        File nf = null;
        File subdir = getNodeSubDir(name);
        if (subdir != null)
        {
            name.getNodeName();

            // The folder is removed outright only when it does not also hold the other kind of
            // description, because an interface and a node can share one folder.
            boolean canDeleteSubdir = true;
            if (name.isInterface())
            {
                f = new File(subdir, IDF_FILE);
                nf = new File(subdir, Strings.cat(IDF_FILE, _BAK));

                File test = new File(subdir, NDF_FILE);
                if (test.exists())
                {
                    canDeleteSubdir = false;
                }
            }
            else
            {
                f = new File(subdir, NDF_FILE);
                nf = new File(subdir, Strings.cat(NDF_FILE, _BAK));

                File test = new File(subdir, IDF_FILE);
                if (test.exists())
                {
                    canDeleteSubdir = false;
                }
            }
            // An older backup is cleared first, since renameTo onto an existing file can fail on
            // some platforms.
            if (nf.exists())
            {
                nf.delete();
            }
            // With backups on, the description is renamed to the .bak name and the folder is kept,
            // whatever canDeleteSubdir says.
            if (PackageManager.backupNodes())
            {
                f.renameTo(nf);
            }
            else
            {
                if (canDeleteSubdir)
                {
                    com.wm.util.Files.rmrf(subdir);
                }
                else
                {
                    f.delete();
                }
            }
        }

        f = null;
        nf = null;
    }

    /**
     * Whether a directory containing a df for package interface exists.
     *
     * @return True if the directory exists and matches the interface path.
     *
     * @see getNodeSubDir
     */
    public boolean existsDFDir(NSName name)
    {
        boolean exists = false;
        File subdir = getNodeSubDir(name);
        if (subdir != null)
        {
            try
            {
                // Dots in the interface name become path separators, so "a.b" must end the
                // canonical path as "a/b" on Unix; a symlinked or differently cased folder can
                // fail this test.
                String rpath = name.getInterfaceName().toString().replace('.',File.separatorChar);
                String cpath = subdir.getCanonicalPath();
                exists = subdir.exists() && cpath.endsWith(rpath);
            }
            catch (Exception e)
            {
                exists = false;
            }
        }
        return(exists);
    }

    /**
     * Return the description values for the given node.
     *
     */
    public Values getDF(NSName name)
    {
        File f = null;
        File binNode = null;
        Values rvals = null;
        File subdir = getNodeSubDir(name);
        if (subdir != null)
        {
            name.getNodeName();
            if (name.isInterface())
            {
                f = new File(subdir, IDF_FILE);
            }
            else
            {
                f = new File(subdir, NDF_FILE);
                binNode = new File(subdir, "node.bin");
            }
            if (f.exists())
            {
                try
                {
                    IDataBinCoder binCoder = null;
                    // Must choose the same coder that updateDF used, or a binary file would be
                    // read as XML; a read failure is logged and null is returned.
                    if(binNode != null && binNode.exists())
                    {
                        binCoder = new IDataBinCoder();
                        rvals = Values.use(binCoder.readFromFile(f));
                    }
                    else
                    {
                        rvals = gDFCoder.readFromFile(f);
                    }
                }
                catch (Exception e)
                {
                    Debug2.log(20, 28);
                    Debug2.log(19, 28, e.getMessage());
                    Server.logError(e);
                }
            }
        }
        return rvals;
    }

    /**
     * Collects the names of every package reachable through required-package links, not counting
     * the starting package unless a cycle leads back to it. The set argument is shared across the
     * whole walk and is filled in as packages are entered.
     */
    private Set<String> findNestedRequiredPackageNames(Package pkg, Set<String> visitedPackages)
    {
        Set<String> result = new HashSet<String>();

        if (pkg==null)
        {
            return result;
        }

        String[] reqPkgNames = pkg.getManifest().getRequiredPackageNames();
        // The visited check sits inside the non-empty branch and the package is marked visited
        // before its requirements are walked, so a cycle between packages is cut off when it
        // returns to a package already entered. Names of required packages that
        // are not loaded are still added; their lookup returns null and the recursion stops there.
        if (reqPkgNames != null && reqPkgNames.length > 0)
        {
            if (visitedPackages.add(pkg.getName()))
            {
                for (String reqPkgName : reqPkgNames)
                {
                    Package reqPkg = PackageManager.getPackage(reqPkgName);
                    result.add(reqPkgName);

                    Set<String> deeperList = findNestedRequiredPackageNames(reqPkg, visitedPackages);
                    result.addAll(deeperList);
                }
            }
        }

        visitedPackages.add(pkg.getName());

        return result;
    }

    /**
     * Same walk as the general version, but the descent stops at any package whose system_package
     * property is "yes".
     */
    private Set<String> findNestedRequiredNonWmPackageNames(Package pkg, Set<String> visitedPackages)
    {
        Set<String> result = new HashSet<String>();

        if (pkg==null)
        {
            return result;
        }

        // A system package contributes nothing, neither its own requirements nor its name through
        // this call; its name can still appear when a non-system package lists it directly.
        if (pkg.isSystemPackage())
        {
            return result;
        }

        String[] reqPkgNames = pkg.getManifest().getRequiredPackageNames();
        if (reqPkgNames != null && reqPkgNames.length > 0)
        {
            if (visitedPackages.add(pkg.getName()))
            {
                for (String reqPkgName : reqPkgNames)
                {
                    Package reqPkg = PackageManager.getPackage(reqPkgName);
                    result.add(reqPkgName);

                    Set<String> deeperList = findNestedRequiredNonWmPackageNames(reqPkg, visitedPackages);
                    result.addAll(deeperList);
                }
            }
        }

        visitedPackages.add(pkg.getName());

        return result;
    }

    /**
     * Get all required packages for a package, noting that required packages may themselves have
     * required packages
     * This does not include the package itself
     * @return List of nested required packages
     */
    public String[] getNestedRequiredPackageNames()
    {
        Set<String> nestedReqPkgNames = findNestedRequiredPackageNames(this, new HashSet<String>());

        return nestedReqPkgNames.toArray(new String[nestedReqPkgNames.size()]);
    }

    /**
     * Get all required packages for a package, noting that required packages may themselves have
     * required packages.  Excludes out anything which is system package
     *
     * This does not include the package itself
     * @return List of nested required packages
     */
    public String[] getNestedRequiredNonWmPackageNames()
    {
        Set<String> nestedReqPkgNames = findNestedRequiredNonWmPackageNames(this, new HashSet<String>());

        return nestedReqPkgNames.toArray(new String[nestedReqPkgNames.size()]);
    }


    /**
     * See if there is a nested required package; NOTE you should be using this call on the "parent"
     * package you are worried about, since it handles the package dependency hierarchy recursively.
     *
     * @param findPkgName The package to look for
     * @return true if the package is in dependent package chain.
     */
    public boolean findRequiredNestedPackage(String findPkgName)
    {
        // Recomputes the whole dependency set on every call, so cost grows with the size of the
        // dependency graph.
        Set<String> nestedReqPkgNames = findNestedRequiredPackageNames(this, new HashSet<String>());

        return (findPkgName != null && nestedReqPkgNames.contains(findPkgName));
    }

    /**
     * Is this a system package?
     * @return true iff the system_package property is set to "yes".
     */
    public boolean isSystemPackage()
    {
        Manifest manifest = this.getManifest();
        // Only the exact value "yes" counts; a missing property, any other string or a different
        // case yields false. The manifest must be set, or this throws.
        if (manifest.getProperties().getValue("system_package") == null)
        {
            return false;
        }
        else
        {
            return manifest.getProperties().getValue("system_package").equals("yes");
        }
    }

    public static final int    PCKGES0018 = 18;
    public static final int    PCKGES0019 = 19;
    public static final int    PCKGES0020 = 20;
    public static final int    PCKGES0021 = 21;

}
